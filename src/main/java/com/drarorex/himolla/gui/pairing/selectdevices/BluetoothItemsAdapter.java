/*
 * Shows a list of DeviceItem entries as rows inflated from device_item, displaying each device
 * name. A row tap is passed on as its position to the OnClickListener given at construction. One
 * isClickable flag, shared by all rows, lets the first tap through and blocks later ones until
 * setClickable() sets it again, so only one selection is handled at a time. The adapter holds the
 * caller's list itself rather than a copy, so the caller's edits appear after a notify call.
 */
package com.drarorex.himolla.gui.pairing.selectdevices;

import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.model.DeviceItem;

import java.util.ArrayList;

public class BluetoothItemsAdapter extends RecyclerView.Adapter
{
    private OnClickListener listener;
    private ArrayList<DeviceItem> mDataSet;
    /**
     * Starts true, is cleared by the first accepted tap, and is set again only by setClickable().
     */
    private boolean isClickable = true;

    BluetoothItemsAdapter(ArrayList<DeviceItem> mDataSet, OnClickListener listener)
    {
        this.mDataSet = mDataSet;
        this.listener = listener;
    }

    void setClickable()
    {
        isClickable = true;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        DeviceItem deviceItem = mDataSet.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.itemName.setText(deviceItem.getDeviceName());
        // The position is captured when the row is bound and is what the listener receives.
        viewHolder.parentLayout.setOnClickListener(view -> {
            if(isClickable)
            {
                isClickable = false;
                // The flag is cleared before the callback runs, so a second tap during the
                // callback is ignored.
                listener.OnItemClick(position);
            }
        });
    }

    void clear()
    {
        // The size is read before clearing, because clear() leaves it at 0; with 3 items this
        // notifies removal of the range 0 to 3.
        int size = mDataSet.size();
        mDataSet.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public int getItemCount()
    {
        return mDataSet.size();
    }

    public interface OnClickListener
    {
        void OnItemClick(int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView itemName;
        /**
         * SelectDevicesFragment shows, animates and hides this view while a connection attempt is
         * in progress.
         */
        final Button connectingBar;
        final ConstraintLayout parentLayout;

        ViewHolder(View view)
        {
            super(view);
            itemName = view.findViewById(R.id.item_name);
            connectingBar = view.findViewById(R.id.connecting_bar);
            parentLayout = view.findViewById(R.id.parent_layout);
        }
    }
}
