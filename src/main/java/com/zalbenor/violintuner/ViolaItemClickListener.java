/*
 * Moves the viola grid's selection to the clicked cell: the item at the clicked position becomes
 * the adapter's selected item, and then the grid is redrawn.
 */
package com.zalbenor.violintuner;

import android.view.View;
import android.widget.AdapterView;

import com.zalbenor.violintuner.item.TuningItem;

/**
 * Handles the viola grid only. notifyDataSetChanged redraws the grid, so the tick moves to the
 * clicked item.
 */
class ViolaItemClickListener implements AdapterView.OnItemClickListener {

	final SettingActivity activity;

	ViolaItemClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes that the viola adapter holds only TuningItem entries.
		TuningItem item = (TuningItem)activity.violaAdapter.getItem(position);
		activity.violaAdapter.setSelectedItem(item);
		activity.violaAdapter.notifyDataSetChanged();
	}
}
