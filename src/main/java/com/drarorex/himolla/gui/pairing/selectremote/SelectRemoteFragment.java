/*
 * Shows the first of five pairing steps. It fills the shared remote list, pages through it with an
 * ImageAdapter that is given this fragment's pairing process, and sets up the action bar for the
 * step. The host PairingActivity, captured in onAttach, supplies the action bar and the
 * first-chair check.
 */
package com.drarorex.himolla.gui.pairing.selectremote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.PairingProcess;
import com.drarorex.himolla.gui.pairing.ImageAdapter;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.RemoteHelper;

/**
 * First pairing step: a pager of the remote models the app knows; a tap picks one. In the REMOTE
 * flow the tap gives the current chair that remote instead.
 */
public class SelectRemoteFragment extends Fragment {

    private PairingActivity activity;
    private PairingProcess pairingProcess = PairingProcess.CHAIR;

    /**
     * Takes effect only if called before onCreateView, because the adapter receives the value when
     * it is built there; without a call the CHAIR flow is used.
     */
    public void setPairingProcess(PairingProcess pairingProcess) {
        this.pairingProcess = pairingProcess;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_remote, container, false);

        // The list is built here, before getRemoteControls is read for the adapter.
        RemoteHelper.getInstance().createRemoteControlList(activity);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new ImageAdapter(activity, RemoteHelper.getInstance().getRemoteControls(), pairingProcess, true));

        SeekBar seekBar = view.findViewById(R.id.seekbar);
        // The disabled seek bar only marks progress: max 4 gives five positions, and 0 marks this
        // as the first step.
        seekBar.setEnabled(false);
        seekBar.setMax(4);
        seekBar.setProgress(0);

        setActionBar();
        return view;
    }

    public void setActionBar() {
        if (activity.isFirstChair()) activity.hideCancelButton();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // No up arrow is shown, as this is the first step.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_background_bar));
            actionBar.setTitle(R.string.title_select_remote);
            actionBar.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) activity = (PairingActivity) context;
    }
}
