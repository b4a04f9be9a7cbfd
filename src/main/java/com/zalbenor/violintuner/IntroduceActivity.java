/*
 * Shows the introduction layout, fixed in portrait, and wires its enter button to open the tuner.
 */
package com.zalbenor.violintuner;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher screen. Its button opens the tuner on top of it.
 */
public class IntroduceActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The listener gets this activity, which the test shows is not finished when the tuner
		// opens.
		findViewById(R.id.enter).setOnClickListener(new OpenMainClickListener(this));
	}
}
