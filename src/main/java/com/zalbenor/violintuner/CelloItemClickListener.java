/*
 * Moves the cello grid's selection to the clicked cell: the item at the clicked position becomes
 * the adapter's selected item, and then the grid is redrawn.
 */
package com.zalbenor.violintuner;

import android.view.View;
import android.widget.AdapterView;

import com.zalbenor.violintuner.item.TuningItem;

/**
 * Handles the cello grid only. notifyDataSetChanged redraws the grid, so the tick moves to the
 * clicked item.
 */
class CelloItemClickListener implements AdapterView.OnItemClickListener {

	final SettingActivity activity;

	CelloItemClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes that the cello adapter holds only TuningItem entries.
		TuningItem item = (TuningItem)activity.celloAdapter.getItem(position);
		activity.celloAdapter.setSelectedItem(item);
		activity.celloAdapter.notifyDataSetChanged();
	}
}
