/*
 * Drives the activity's banner from the ad load outcome: the listener holds the activity and sets
 * the visibility of its adView in each callback.
 */
package com.zalbenor.violintuner;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the banner when an ad loaded and hides it when none did.
 */
class AdLoadListener extends AdListener {

	final MainActivity activity;

	AdLoadListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		activity.adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		// GONE, not INVISIBLE, so the missing banner takes no space in the layout.
		activity.adView.setVisibility(View.GONE);
	}
}
