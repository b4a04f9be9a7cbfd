/*
 * Handles a tap on the second string button. It leaves only that button selected and sets voice 1
 * and note image 1 of the fragment's config on the engine. It plays the sample whose key equals
 * the voice name, when soundIds holds one. Then toggleTuner starts or resumes detection.
 */
package com.zalbenor.violintuner;

import android.graphics.BitmapFactory;
import android.view.View;

class SecondStringListener implements View.OnClickListener {

	final MainActivity.TunerFragment fragment;

	SecondStringListener(MainActivity.TunerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.firstStringButton.setSelected(false);
		fragment.secondStringButton.setSelected(true);
		fragment.thirdStringButton.setSelected(false);
		fragment.fourthStringButton.setSelected(false);
		fragment.engine.setCurrentVoice(fragment.tuningConfig.getVoices()[1]);
		fragment.engine.setMeterBitmap(
			BitmapFactory.decodeResource(fragment.getResources(), fragment
			.tuningConfig.getNoteImageIds()[1]));
		if (MainActivity.soundIds.containsKey(fragment.tuningConfig.getVoices()[1].name)) {
			MainActivity.soundPool.play(MainActivity.soundIds.get(fragment.tuningConfig.getVoices()[1].name), 1, 1, 0, 0, 1);
		}
		fragment.toggleTuner();
	}
}
