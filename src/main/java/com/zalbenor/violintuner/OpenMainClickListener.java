/*
 * Starts MainActivity from its IntroduceActivity on click; the intro activity is not finished, so
 * it stays on the back stack.
 */
package com.zalbenor.violintuner;

import android.content.Intent;
import android.view.View;

class OpenMainClickListener implements View.OnClickListener {

	final IntroduceActivity activity;

	OpenMainClickListener(IntroduceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
	}
}
