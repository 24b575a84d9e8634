/*
 * Shows the saved chairs as rows with a name, a connecting indicator and an info button. Tapping a
 * name calls the connection listener, then ignores name taps on every row until `setClickable` is
 * called. The info button is never blocked. The list is the same one the fragment owns, so
 * `getItemCount` follows the fragment's edits.
 */
package com.drarorex.himolla.gui.homemenu.chairsmanagement;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.model.Chair;

import java.util.ArrayList;

public class PairedChairsAdapter extends RecyclerView.Adapter {

    private ArrayList<Chair> mDataSet;
    private OnClickListener connectionListener;
    private OnClickListener infoButtonListener;
    /**
     * A single gate shared by all rows. It is cleared on the first name tap and set again only by
     * `setClickable` or a new adapter.
     */
    private boolean isClickable = true;

    PairedChairsAdapter(ArrayList<Chair> dataSet, OnClickListener connectionListener,
                        OnClickListener infoButtonListener) {
        mDataSet = dataSet;
        this.connectionListener = connectionListener;
        this.infoButtonListener = infoButtonListener;
    }

    void setClickable() {
        isClickable = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.paired_chair_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Chair currentItem = mDataSet.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.chairName.setText(currentItem.getName());
        // The position is read when the click happens, so it reflects later moves of the row.
        // `getAdapterPosition` can be `NO_POSITION` (-1) for a row being removed.
        viewHolder.chairName.setOnClickListener(v -> {
            if(isClickable) {
                isClickable = false;
                connectionListener.OnItemClick(viewHolder.getAdapterPosition());
            }
        });
        // Not gated by `isClickable`, so details can be opened while a connection is pending.
        viewHolder.infoButton.setOnClickListener(v -> infoButtonListener.OnItemClick(viewHolder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView chairName;
        /**
         * A Button used as the connecting indicator. The fragment shows, animates and changes its
         * background.
         */
        final Button connectingBar;
        final Button infoButton;

        ViewHolder(View itemView) {
            super(itemView);
            chairName = itemView.findViewById(R.id.chair_name);
            connectingBar = itemView.findViewById(R.id.connecting_bar);
            infoButton = itemView.findViewById(R.id.chair_info);
        }
    }

    /**
     * A single-method interface, so the fragment passes lambdas.
     */
    public interface OnClickListener {
        void OnItemClick(int position);
    }
}
