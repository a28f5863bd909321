/*
 * Checks the two screens through their views under the plain Robolectric runner, with no lookup
 * server and no ringing calls. Recent-call tests seed the store, open RecentsActivity and inspect
 * rows through their view holders. Flipping a settings switch must store only its own key. A long
 * press must enter selection mode, with checkboxes and the Delete item appearing. Delete must
 * remove the checked entry from both the store and the list, then leave selection mode.
 */
package com.calrevex.callerid;

import static com.calrevex.callerid.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen and the recent calls, opened as the launcher and the settings open them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static RecyclerViewRecentsCallsAdapter.ViewHolder row(RecentsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewRecents);
        // Null for a position with no laid-out row, so callers use only positions that fit on
        // screen.
        return (RecyclerViewRecentsCallsAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Seeds the store before the activity is built, because RecentsActivity reads it only in
     * onCreate.
     */
    private static RecentsActivity openRecents(RecentCall... calls) {
        new SharedPreferencesRecentsCalls(app()).saveSharedPreferences(new ArrayList<>(Arrays.asList(calls)));
        RecentsActivity activity = Robolectric.buildActivity(RecentsActivity.class).setup().get();
        // Runs pending main-thread work so the RecyclerView has laid out its rows before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void settingsSwitchWritesItsKey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Finds the switch by its preference key rather than its index, then clicks its list
            // row as a user would.
            if ("KEY_BLOCK_THE_WORST".equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("KEY_BLOCK_THE_WORST", false));
        // Another switch's key stays unset, so the click touched only its own preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("KEY_ALL_BLOCK", false));
    }

    @Test
    public void recentsListEntriesWithTheIconOfTheirRating() {
        RecentsActivity activity = openRecents(
                new RecentCall("1", "Anna", "17-12-2026", "Number is safe", "09:30", "+447700900010"),
                new RecentCall("2", "+447700900001", "18-12-2026", "Very dangerous number", "10:15", "+447700900001"));
        RecyclerViewRecentsCallsAdapter.ViewHolder second = row(activity, 1);
        assertEquals("+447700900001", second.textViewNumer.getText().toString());
        assertEquals("18-12-2026", second.textViewData.getText().toString());
        assertEquals("10:15", second.textViewGodzina.getText().toString());
        assertEquals("Very dangerous number", second.textViewOpis.getText().toString());
        // The icon follows the rating text: "Very dangerous number" gets ic_call_four and "Number
        // is safe" gets ic_call_thrd.
        assertEquals(R.drawable.ic_call_four, shadowOf(second.imageViewPh.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_call_thrd, shadowOf(row(activity, 0).imageViewPh.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressThenDeleteRemovesTheCheckedEntry() {
        RecentsActivity activity = openRecents(
                new RecentCall("1", "Anna", "17-12-2026", "Number is safe", "09:30", "+447700900010"),
                new RecentCall("2", "+447700900001", "18-12-2026", "Very dangerous number", "10:15", "+447700900001"));
        // Item id 1 is RecentsActivity's MENU_DELETE, hidden until a selection starts.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(1).isVisible());

        // Long-pressing the second row turns on selection with that position checked. Every row
        // shows its checkbox, but only the pressed one is ticked.
        row(activity, 1).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(activity, 0).checkBoxDelete.getVisibility());
        assertFalse(row(activity, 0).checkBoxDelete.isChecked());
        assertTrue(row(activity, 1).checkBoxDelete.isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(1).isVisible());

        // True comes from onOptionsItemSelected handling the Delete item.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        List<RecentCall> stored = new SharedPreferencesRecentsCalls(app()).loadSharedPreferences();
        assertEquals(1, stored.size());
        assertEquals("Anna", stored.get(0).getNumer());
        // The adapter count drops too, showing the adapter shares the list that Delete edits.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerViewRecents)).getAdapter().getItemCount());
        // Selection mode has ended, so the remaining row hides its checkbox again.
        assertEquals(View.GONE, row(activity, 0).checkBoxDelete.getVisibility());
    }
}
