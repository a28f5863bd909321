/*
 * Shows the stored recent calls in a RecyclerView and lets entries be selected and deleted. The
 * list is loaded once in onCreate and handed to the adapter. Deletion removes entries from that
 * same list, saves it and refreshes the adapter. Selection state is shared between the long-press
 * callback, each row's checkbox and the options menu, which is rebuilt whenever selection mode
 * changes.
 */
package com.calrevex.callerid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the stored recent calls. A tap opens the number's details; a long press starts a
 * selection whose checked entries the Delete menu item removes.
 */
public class RecentsActivity extends Activity {

    private static final int MENU_DELETE = 1;
    private List<RecentCall> recentCallList;
    private RecyclerView recyclerView;
    /**
     * True while selection mode is on; it controls checkbox visibility and whether Delete is
     * shown.
     */
    private boolean areChecked = false;
    /**
     * Adapter positions of the checked rows; they are indexes into recentCallList at the moment
     * Delete is pressed.
     */
    private Set<Integer> checkedPositions = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recents);

        recentCallList = new SharedPreferencesRecentsCalls(this).loadSharedPreferences();
        recyclerView = findViewById(R.id.recyclerViewRecents);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this same list and activity, so later removals from recentCallList show
        // up after notifyDataSetChanged.
        recyclerView.setAdapter(new RecyclerViewRecentsCallsAdapter(recentCallList, this, this));
        // Rows bound while scrolling take the selection's state as they appear.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                showCheckbox(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Opens MainActivity with the number as its extra. The row-tap test expects numer_sec, the raw
     * number, rather than the shown name.
     */
    public void loadNumberDetails(String numer) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(InterceptCall.PRZEKAZ_NUMER, numer);
        startActivity(intent);
    }

    /**
     * Turning selection on checks only the given position; turning it off clears everything and
     * ignores position, so NO_POSITION is fine. Only attached rows are refreshed here, and rows
     * attached later are handled by the attach listener. invalidateOptionsMenu reruns
     * onPrepareOptionsMenu so Delete appears or disappears.
     */
    public void setAreChecked(boolean areChecked, int position) {
        this.areChecked = areChecked;
        checkedPositions.clear();
        if (areChecked) checkedPositions.add(position);
        for (int i = 0; i < recyclerView.getChildCount(); i++) showCheckbox(recyclerView.getChildAt(i));
        invalidateOptionsMenu();
    }

    private void showCheckbox(View row) {
        final RecyclerViewRecentsCallsAdapter.ViewHolder viewHolder = (RecyclerViewRecentsCallsAdapter.ViewHolder) recyclerView.getChildViewHolder(row);
        // The old listener is removed first, so the setChecked below cannot add or remove a
        // position in checkedPositions for a recycled row.
        viewHolder.checkBoxDelete.setOnCheckedChangeListener(null);
        viewHolder.checkBoxDelete.setVisibility(areChecked ? View.VISIBLE : View.GONE);
        viewHolder.checkBoxDelete.setChecked(checkedPositions.contains(viewHolder.getAdapterPosition()));
        viewHolder.checkBoxDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The position is read when the box changes, not when the listener was made, so it
                // follows the row's current binding.
                if (isChecked) checkedPositions.add(viewHolder.getAdapterPosition());
                else checkedPositions.remove(viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "Delete");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is hidden until a long press turns selection mode on.
        menu.findItem(MENU_DELETE).setVisible(areChecked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_DELETE) return super.onOptionsItemSelected(item);
        // Removing from the end keeps the lower indexes valid. With checked {0, 2} in three
        // entries, index 2 goes first and then 0; in ascending order, removing 0 would shift the
        // old entry 2 down to index 1.
        for (int i = recentCallList.size() - 1; i >= 0; i--) {
            if (checkedPositions.contains(i)) recentCallList.remove(i);
        }
        new SharedPreferencesRecentsCalls(this).saveSharedPreferences(recentCallList);
        // Called after saving, so the positions are cleared only once the removal is stored. Its
        // loop also hides checkboxes on the rows still attached.
        setAreChecked(false, RecyclerView.NO_POSITION);
        recyclerView.getAdapter().notifyDataSetChanged();
        return true;
    }
}
