/*
 * Binds MenuItem rows into a RecyclerView list: each row shows the item's icon, text and version
 * text, is dimmed when inactive, and passes taps to the OnClickListener by position only when the
 * item is active. The constructor stores the caller's list itself, so later changes to that list
 * show up on the next bind.
 */
package com.drarorex.himolla.gui.homemenu.chair_details;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.himolla.R;

import java.util.ArrayList;

public class ChairDetailsMenuItemsAdapter extends RecyclerView.Adapter {

    private ArrayList<MenuItem> mDataSet;
    private OnClickListener listener;

    ChairDetailsMenuItemsAdapter(ArrayList<MenuItem> mDataSet, OnClickListener listener){
        this.mDataSet = mDataSet;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chair_management_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuItem item = mDataSet.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.menuIcon.setImageResource(item.getIconId());
        viewHolder.menuText.setText(item.getMenuText());
        viewHolder.firmwareVersion.setText(mDataSet.get(position).getVersionNumber());

        // Inactive rows drop to 40 percent opacity on the text, icon, version and arrow.
        if(!item.isActive()){
            viewHolder.menuText.setAlpha(0.4f);
            viewHolder.menuIcon.setAlpha(0.4f);
            viewHolder.firmwareVersion.setAlpha(0.4f);
            viewHolder.iconNext.setAlpha(0.4f);
        }

        // The position is captured when the row is bound, and the listener receives that index
        // into the data set.
        viewHolder.itemView.setOnClickListener(view -> {
            if(item.isActive()){
                listener.OnItemClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public interface OnClickListener {
        /**
         * Called with the row's position, only for taps on active rows.
         */
        void OnItemClick(int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        final TextView menuText;
        final ImageView menuIcon;
        final TextView firmwareVersion;
        final ImageView iconNext;

        ViewHolder(View itemView) {
            super(itemView);
            menuText = itemView.findViewById(R.id.menu_text);
            menuIcon = itemView.findViewById(R.id.menu_icon);
            firmwareVersion = itemView.findViewById(R.id.firmware_version);
            iconNext = itemView.findViewById(R.id.icon_next);
        }
    }
}
