/*
 * Handles a tap on a tuner page's first string. It selects only that button and gives the engine
 * voice 0 of the page's tuning config, with note image 0 as the meter bitmap. If loadSounds
 * registered a sample under that voice's name, it plays it. Last, it starts or resumes the tuner
 * through toggleTuner.
 */
package com.zalbenor.violintuner;

import android.graphics.BitmapFactory;
import android.view.View;

class FirstStringListener implements View.OnClickListener {

	final MainActivity.TunerFragment fragment;

	FirstStringListener(MainActivity.TunerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.firstStringButton.setSelected(true);
		fragment.secondStringButton.setSelected(false);
		fragment.thirdStringButton.setSelected(false);
		fragment.fourthStringButton.setSelected(false);
		fragment.engine.setCurrentVoice(fragment.tuningConfig.getVoices()[0]);
		fragment.engine.setMeterBitmap(
			BitmapFactory.decodeResource(fragment.getResources(), fragment
			.tuningConfig.getNoteImageIds()[0]));
		if (MainActivity.soundIds.containsKey(fragment.tuningConfig.getVoices()[0].name)) {
			MainActivity.soundPool.play(MainActivity.soundIds.get(fragment.tuningConfig.getVoices()[0].name), 1, 1, 0, 0, 1);
		}
		fragment.toggleTuner();
	}
}
