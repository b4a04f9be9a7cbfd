/*
 * Keeps a TunerFragment's engine bound to the meter surface. A created or resized surface is
 * handed to the engine and drawn at once. When the surface is destroyed, the engine's holder is
 * set to null.
 */
package com.zalbenor.violintuner;

import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {

	final MainActivity.TunerFragment fragment;

	SurfaceCallback(MainActivity.TunerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		fragment.engine.setSurfaceHolder(holder);
		fragment.engine.redraw();
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		fragment.engine.setSurfaceHolder(holder);
		fragment.engine.redraw();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		fragment.engine.setSurfaceHolder(null);
	}
}
