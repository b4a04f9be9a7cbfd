// Stand-in for the ad service's listener (com.google.android.gms.ads), which can't be had here:
// the two outcomes of a load, which do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
