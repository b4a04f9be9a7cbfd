/*
 * Moves the violin grid's selection to the clicked cell: the item at the clicked position becomes
 * the adapter's selected item, and then the grid is redrawn.
 */
package com.zalbenor.violintuner;

import android.view.View;
import android.widget.AdapterView;

import com.zalbenor.violintuner.item.TuningItem;

/**
 * Handles the violin grid only. notifyDataSetChanged redraws the grid, so the tick moves to the
 * clicked item.
 */
class ViolinItemClickListener implements AdapterView.OnItemClickListener {

	final SettingActivity activity;

	ViolinItemClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes that the violin adapter holds only TuningItem entries.
		TuningItem item = (TuningItem)activity.violinAdapter.getItem(position);
		activity.violinAdapter.setSelectedItem(item);
		activity.violinAdapter.notifyDataSetChanged();
	}
}
