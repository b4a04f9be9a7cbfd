/*
 * Lets the user choose one tuning per instrument from four grids, each backed by an ItemAdapter
 * over TuningTable's items for that instrument. onCreate marks the tuning saved in the preferences
 * as selected in each adapter. The per-grid item click listeners and the Save button work with
 * those adapters. Save writes the selections and returns RESULT_OK, while Cancel only finishes.
 */
package com.zalbenor.violintuner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalbenor.violintuner.item.TuningItem;
import com.zalbenor.violintuner.item.TuningTable;
import com.zalbenor.violintuner.widget.DrawableButton;
import com.zalbenor.violintuner.widget.DrawableStatusButton;
import com.zalbenor.violintuner.widget.GridViewForScrollView;

public class SettingActivity extends AppCompatActivity {

	/**
	 * Shows TuningItems as rows, each a label with the tuning name and note names plus a status
	 * button marking the selected item. The context must be a SettingActivity, since the
	 * constructor casts it. The grid's height is fixed once, at construction, to fit every row.
	 */
	public static class ItemAdapter extends BaseAdapter {
		/**
		 * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
		 */
		static class ViewHolder {
			TextView label = null;
			DrawableStatusButton statusButton = null;
		}

		private Context context = null;
		private GridView gridView = null;
		private SettingActivity activity = null;
		private TuningItem[] items = null;
		/**
		 * Compared by reference in getView, so only the identical TuningItem instance shows as
		 * selected.
		 */
		private TuningItem selectedItem = null;
		private boolean measured = false;

		public ItemAdapter(Context context, TuningItem[] items, GridView gridView) {
			super();
			this.context = context;
			this.gridView = gridView;
			this.items = items;
			activity = (SettingActivity)context;
			fitHeightToContent();
		}

		public TuningItem getSelectedItem() {
			return selectedItem;
		}

		/**
		 * Only stores the item; rows show the new state the next time the grid calls getView.
		 */
		public void setSelectedItem(TuningItem item) {
			selectedItem = item;
		}

		// Sizes the grid so that all of its rows show without scrolling.
		public void fitHeightToContent() {
			// Inflates a fresh row for each item, measures it with spec 0 (UNSPECIFIED, no limit)
			// and adds up the heights, then adds one pixel per gap between rows. For example,
			// three rows of 48 px give 144 + 2 = 146. With no items the height becomes 0 - 1 = -1,
			// the value of MATCH_PARENT.
			int height = 0;
			for (int i = 0; i < getCount(); i++) {
				View view = getView(i, null, gridView);
				view.measure(0, 0);
				height += view.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			params.height = height + (getCount() - 1);
			gridView.setLayoutParams(params);
		}

		@Override
		public int getCount() {
			// A null array counts as zero rows.
			if (items == null) {
				return 0;
			} else {
				return items.length;
			}
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			// Negative positions and a null array give null; positions 0 to getCount() - 1 index
			// the array directly.
			if (position < 0) {
				return null;
			}
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				// Inflated with no parent, so the row's own layout_ attributes are dropped and the
				// grid supplies its layout params.
				convertView = LayoutInflater.from(context).inflate(R.layout.item_setting, null);
				viewHolder = new ViewHolder();
				viewHolder.label = convertView.findViewById(R.id.name_text);
				viewHolder.statusButton = convertView.findViewById(R.id.selected);
				// Statuses 0 and 1 both show the unchecked drawable and status 2 the selected one;
				// getView only ever sets 1 or 2.
				viewHolder.statusButton.setDrawable(0, context.getResources()
						.getDrawable(R.drawable.status_unchecked));
				viewHolder.statusButton.setDrawable(1, context.getResources()
						.getDrawable(R.drawable.status_unchecked));
				viewHolder.statusButton.setDrawable(2, context.getResources()
						.getDrawable(R.drawable.status_selected));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			// The label is the item's name plus each note name after two spaces. For example, name
			// N with notes G3 and D4 gives "N:  G3  D4".
			String label = context.getString(items[position].getNameResId()) + ":";
			for (int i = 0; i < items[position].getNotes().length; i++) {
				label += "  " + items[position].getNotes()[i].name;
			}
			viewHolder.label.setText(label);

			// Set on every call, because a recycled row may still show another item's status.
			if (items[position] == selectedItem) {
				viewHolder.statusButton.setStatus(2);
			} else {
				viewHolder.statusButton.setStatus(1);
			}
			return convertView;
		}
	}

	/**
	 * Package-private so SaveSettingsClickListener can read each grid's selection.
	 */
	ItemAdapter violinAdapter = null;
	ItemAdapter violaAdapter = null;
	ItemAdapter celloAdapter = null;
	ItemAdapter bassAdapter = null;

	/**
	 * The adapters are built before the preferences are read, so each grid's height is fitted with
	 * nothing selected. The saved tuning is marked afterwards, and a missing key means the
	 * instrument's standard tuning.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_violin);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		DrawableButton dbCancel = super.findViewById(R.id.cancel);
		dbCancel.setDrawables(getResources().getDrawable(R.drawable.setting_title_background), null);

		DrawableButton dbSave = super.findViewById(R.id.save);
		dbSave.setDrawables(getResources().getDrawable(R.drawable.ratio_background), null);

		// Cancel only finishes, while Save stores the four selections and returns RESULT_OK to
		// MainActivity.
		dbCancel.setOnClickListener(new FinishClickListener(this));

		dbSave.setOnClickListener(new SaveSettingsClickListener(this));

		GridView violinGrid = (GridViewForScrollView)findViewById(R.id.violinGrid);
		GridView violaGrid = (GridViewForScrollView)findViewById(R.id.violaGrid);
		GridView celloGrid = (GridViewForScrollView)findViewById(R.id.celloGrid);
		GridView bassGrid = (GridViewForScrollView)findViewById(R.id.bassGrid);

		violinAdapter = new ItemAdapter(this, TuningTable.getInstance().getViolinItems(), violinGrid);
		violinGrid.setAdapter(violinAdapter);

		violaAdapter = new ItemAdapter(this, TuningTable.getInstance().getViolaItems(), violaGrid);
		violaGrid.setAdapter(violaAdapter);

		celloAdapter = new ItemAdapter(this, TuningTable.getInstance().getCelloItems(), celloGrid);
		celloGrid.setAdapter(celloAdapter);

		bassAdapter = new ItemAdapter(this, TuningTable.getInstance().getBassItems(), bassGrid);
		bassGrid.setAdapter(bassAdapter);

		SharedPreferences preferences = getSharedPreferences("zalbenor_violin", MODE_PRIVATE);

		int violinId = preferences.getInt("violin", R.string.violin_standard);
		int violaId = preferences.getInt("viola", R.string.viola_standard);
		int celloId = preferences.getInt("cello", R.string.cello_standard);
		int bassId = preferences.getInt("bass", R.string.bass_standard);
		TuningItem violinItem = TuningTable.getInstance().violinById(violinId);
		TuningItem violaItem = TuningTable.getInstance().violaById(violaId);
		TuningItem celloItem = TuningTable.getInstance().celloById(celloId);
		TuningItem bassItem = TuningTable.getInstance().bassById(bassId);

		violinAdapter.setSelectedItem(violinItem);
		violaAdapter.setSelectedItem(violaItem);
		celloAdapter.setSelectedItem(celloItem);
		bassAdapter.setSelectedItem(bassItem);

		violinGrid.setOnItemClickListener(new ViolinItemClickListener(this));

		violaGrid.setOnItemClickListener(new ViolaItemClickListener(this));

		celloGrid.setOnItemClickListener(new CelloItemClickListener(this));

		bassGrid.setOnItemClickListener(new BassItemClickListener(this));
	}
}
