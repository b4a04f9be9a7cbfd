/*
 * Handles a tap on the fourth string button, using index 3 of the fragment's voices and note
 * images. It leaves only that button selected and updates the engine's voice and meter bitmap. It
 * plays the reference sample keyed by the voice name; other names stay silent. Then toggleTuner
 * starts or resumes the engine.
 */
package com.zalbenor.violintuner;

import android.graphics.BitmapFactory;
import android.view.View;

class FourthStringListener implements View.OnClickListener {

	final MainActivity.TunerFragment fragment;

	FourthStringListener(MainActivity.TunerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.firstStringButton.setSelected(false);
		fragment.secondStringButton.setSelected(false);
		fragment.thirdStringButton.setSelected(false);
		fragment.fourthStringButton.setSelected(true);
		fragment.engine.setCurrentVoice(fragment.tuningConfig.getVoices()[3]);
		fragment.engine.setMeterBitmap(
			BitmapFactory.decodeResource(fragment.getResources(), fragment
			.tuningConfig.getNoteImageIds()[3]));
		if (MainActivity.soundIds.containsKey(fragment.tuningConfig.getVoices()[3].name)) {
			MainActivity.soundPool.play(MainActivity.soundIds.get(fragment.tuningConfig.getVoices()[3].name), 1, 1, 0, 0, 1);
		}
		fragment.toggleTuner();
	}
}
