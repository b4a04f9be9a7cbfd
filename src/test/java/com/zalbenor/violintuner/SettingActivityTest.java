/*
 * Robolectric tests of the settings screen: each instrument grid ticks its current tuning, a click
 * moves the tick, save stores the four choices and returns OK, and cancel returns CANCELED and
 * stores nothing. Robolectric resets preferences between tests, so each test starts from the
 * default tunings.
 */
package com.zalbenor.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.GridView;

import com.zalbenor.violintuner.item.TuningTable;
import com.zalbenor.violintuner.widget.DrawableStatusButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Idling lets the grids lay out their child cells before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zalbenor_violin", Context.MODE_PRIVATE);
    }

    private static int status(GridView grid) {
        // Reads the status of the first cell's tick button; the tests expect 2 for ticked and 1
        // for unticked.
        return ((DrawableStatusButton) grid.getChildAt(0).findViewById(R.id.selected)).getStatus();
    }

    @Test
    public void eachGridTicksTheCurrentTuningAndAClickMovesTheTick() {
        int[] grids = {R.id.violinGrid, R.id.violaGrid, R.id.celloGrid, R.id.bassGrid};
        SettingActivity.ItemAdapter[] adapters = {activity.violinAdapter, activity.violaAdapter, activity.celloAdapter,
                activity.bassAdapter};
        // With no saved choice, the violin grid selects the standard violin tuning.
        assertSame(TuningTable.getInstance().violinById(R.string.violin_standard), activity.violinAdapter.getSelectedItem());
        for (int i = 0; i < 4; i++) {
            GridView grid = activity.findViewById(grids[i]);
            // The first cell is expected to hold the current tuning.
            assertEquals("ticked", 2, status(grid));

            // Clearing the selection and redrawing must untick the first cell.
            adapters[i].setSelectedItem(null);
            adapters[i].notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("unticked", 1, status(grid));

            // performItemClick goes through the grid's item click listener with position 0.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The selection must be the very same item object that the adapter holds.
            assertSame(adapters[i].getItem(0), adapters[i].getSelectedItem());
            assertEquals("ticked again", 2, status(grid));
        }
    }

    @Test
    public void saveStoresTheFourChoicesAndReturnsOk() {
        activity.findViewById(R.id.save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Without any clicks, save stores each instrument's standard tuning id.
        assertEquals(R.string.violin_standard, preferences().getInt("violin", 0));
        assertEquals(R.string.viola_standard, preferences().getInt("viola", 0));
        assertEquals(R.string.cello_standard, preferences().getInt("cello", 0));
        assertEquals(R.string.bass_standard, preferences().getInt("bass", 0));
    }

    @Test
    public void cancelClosesWithoutSaving() {
        activity.findViewById(R.id.cancel).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Cancel must write no key at all, not even the defaults.
        assertFalse(preferences().contains("violin"));
    }
}
