/*
 * Closes its SettingActivity without calling setResult, so MainActivity receives the default
 * cancelled result and changes nothing.
 */
package com.zalbenor.violintuner;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

	final SettingActivity activity;

	FinishClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
