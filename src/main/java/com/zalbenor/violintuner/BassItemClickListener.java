/*
 * Moves the bass grid's selection to the clicked cell: the item at the clicked position becomes
 * the adapter's selected item, and then the grid is redrawn.
 */
package com.zalbenor.violintuner;

import android.view.View;
import android.widget.AdapterView;

import com.zalbenor.violintuner.item.TuningItem;

/**
 * Handles the bass grid only. notifyDataSetChanged redraws the grid, so the tick moves to the
 * clicked item.
 */
class BassItemClickListener implements AdapterView.OnItemClickListener {

	final SettingActivity activity;

	BassItemClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes that the bass adapter holds only TuningItem entries.
		TuningItem item = (TuningItem)activity.bassAdapter.getItem(position);
		activity.bassAdapter.setSelectedItem(item);
		activity.bassAdapter.notifyDataSetChanged();
	}
}
