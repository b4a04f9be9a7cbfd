/*
 * Saves the tuning selected in each of the four setting grids as its name resource id under the
 * instrument keys. It then finishes with RESULT_OK, so MainActivity.onActivityResult reloads the
 * settings into its pages.
 */
package com.zalbenor.violintuner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.zalbenor.violintuner.item.TuningItem;

class SaveSettingsClickListener implements View.OnClickListener {

	final SettingActivity activity;

	SaveSettingsClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		TuningItem violinItem = activity.violinAdapter.getSelectedItem();
		TuningItem violaItem = activity.violaAdapter.getSelectedItem();
		TuningItem celloItem = activity.celloAdapter.getSelectedItem();
		TuningItem bassItem = activity.bassAdapter.getSelectedItem();

		SharedPreferences preferences = activity.getSharedPreferences("zalbenor_violin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("violin", violinItem.getNameResId());
		editor.putInt("viola", violaItem.getNameResId());
		editor.putInt("cello", celloItem.getNameResId());
		editor.putInt("bass", bassItem.getNameResId());
		// commit writes synchronously before finish, so MainActivity reads the new values when it
		// reloads them.
		editor.commit();

		Intent intent = new Intent();
		activity.setResult(Activity.RESULT_OK, intent);

		activity.finish();
	}
}
