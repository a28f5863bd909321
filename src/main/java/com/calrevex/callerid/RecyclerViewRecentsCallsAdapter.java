/*
 * Shows RecentCall entries in a RecyclerView, one list_item row each, and sends taps back to the
 * owning RecentsActivity. onCreateViewHolder inflates a row, and ViewHolder looks up its child
 * views once. onBindViewHolder then fills those views from the entry at the given position and
 * picks an icon from the row's description text. A tap passes the entry's getNumer_sec value to
 * loadNumberDetails, and a long press passes the row position to setAreChecked. The list is stored
 * as passed, not copied, so getItemCount and binding read its current contents.
 */
package com.calrevex.callerid;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecyclerViewRecentsCallsAdapter extends RecyclerView.Adapter<RecyclerViewRecentsCallsAdapter.ViewHolder> {

    private List<RecentCall> recentCallList;
    private Context context;
    private RecentsActivity recentsActivity;

    public RecyclerViewRecentsCallsAdapter(List<RecentCall> recentCallList, Context context, RecentsActivity recentsActivity) {
        this.recentCallList = recentCallList;
        this.context = context;
        this.recentsActivity = recentsActivity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false resolves the row's layout params against the
        // RecyclerView but leaves attaching the row to the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        RecentCall recentCall = recentCallList.get(i);
        viewHolder.textViewNumer.setText(recentCall.getNumer());
        viewHolder.textViewData.setText(recentCall.getData());
        viewHolder.textViewOpis.setText(recentCall.getOpis());
        // Rows are recycled, so visibility is set again on every bind instead of keeping the state
        // from an earlier entry.
        viewHolder.textViewOpis.setVisibility(View.VISIBLE);

        // The icon follows from comparing the shown text with fixed phrases, so getOpis must
        // return one of them exactly. For example, "Number is safe" selects ic_call_thrd and "Very
        // dangerous number" selects ic_call_four.
        if (viewHolder.textViewOpis.getText().equals("Positive number") ||
                viewHolder.textViewOpis.getText().equals("Very positive number") ||
                viewHolder.textViewOpis.getText().equals("Number is safe")) {
            viewHolder.imageViewPh.setImageResource(R.drawable.ic_call_thrd);
            viewHolder.imageViewPh.setVisibility(View.VISIBLE);
        }
        if (viewHolder.textViewOpis.getText().equals("No rating for that number")
                || viewHolder.textViewOpis.getText().equals("The number is neutral")) {
            viewHolder.imageViewPh.setImageResource(R.drawable.ic_call_sec);
            viewHolder.imageViewPh.setVisibility(View.VISIBLE);
        }

        if (viewHolder.textViewOpis.getText().equals("Medium dangerous number")) {
            viewHolder.imageViewPh.setImageResource(R.drawable.ic_call_five);
            viewHolder.imageViewPh.setVisibility(View.VISIBLE);
        }

        if (viewHolder.textViewOpis.getText().equals("Danger number") ||
                viewHolder.textViewOpis.getText().equals("Very dangerous number")) {
            viewHolder.imageViewPh.setImageResource(R.drawable.ic_call_four);
            viewHolder.imageViewPh.setVisibility(View.VISIBLE);
        }

        if (viewHolder.textViewOpis.getText().equals("Check phone number in the database")) {
            viewHolder.imageViewPh.setImageResource(R.drawable.ic_call);
            viewHolder.imageViewPh.setVisibility(View.VISIBLE);
        }

        viewHolder.textViewGodzina.setText(recentCall.getGodzina());


        // Both listeners are replaced on every bind, so a recycled row never keeps the callback of
        // the entry it showed before. The tap sends getNumer_sec, not the displayed getNumer
        // value.
        viewHolder.constraintLayoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recentsActivity.loadNumberDetails(recentCall.getNumer_sec());
            }
        });

        viewHolder.constraintLayoutItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // i is the position captured at bind time. Returning true consumes the long press,
                // so no ordinary click follows it.
                recentsActivity.setAreChecked(true, i);
                return true;
            }
        });

    }



    @Override
    public int getItemCount() {
        return recentCallList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewNumer;
        public TextView textViewData;
        public ImageView imageViewPh;
        public TextView textViewOpis;
        public TextView textViewGodzina;
        public CheckBox checkBoxDelete;
        public ConstraintLayout constraintLayoutItem;

        public ViewHolder(View itemView) {
            super(itemView);

            constraintLayoutItem = itemView.findViewById(R.id.recentCallItem);
            textViewNumer = itemView.findViewById(R.id.textViewNumer);
            textViewData = itemView.findViewById(R.id.textViewData);
            imageViewPh = itemView.findViewById(R.id.imageViewPh);
            textViewOpis = itemView.findViewById(R.id.textViewOpis);
            textViewGodzina = itemView.findViewById(R.id.textViewGodzina);
            checkBoxDelete = itemView.findViewById(R.id.checkboxDelete);

        }

    }

}
