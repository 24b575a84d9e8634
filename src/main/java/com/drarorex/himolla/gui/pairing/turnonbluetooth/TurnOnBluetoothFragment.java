/*
 * Shows the second pairing step. Its button goes straight to SelectDevicesFragment when the
 * default adapter is on; otherwise it asks the system to enable Bluetooth and continues from
 * onActivityResult. Both paths share navigateToFragment. The host PairingActivity, captured in
 * onAttach, provides the fragment manager and the action bar.
 */
package com.drarorex.himolla.gui.pairing.turnonbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.PairingProcess;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.selectdevices.SelectDevicesFragment;

/**
 * Second pairing step: asks for Bluetooth when it is off, then goes on to the device list.
 */
public class TurnOnBluetoothFragment extends Fragment {

    private PairingActivity activity;
    private PairingProcess pairingProcess;

    public void setPairingProcess(PairingProcess pairingProcess) {
        this.pairingProcess = pairingProcess;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.turn_on_bluetooth, container, false);

        // Arguments are optional; when present, only the remote id under the key "Remote ID:" is
        // logged.
        if (getArguments() != null) {
            Log.i("TurnOnBluetooth", "Remote ID:" + getArguments().getString("Remote ID:"));
        }

        SeekBar seekBar = view.findViewById(R.id.seekbar);
        seekBar.setEnabled(false);
        seekBar.setMax(4);
        // Progress 1 of max 4 marks the second of five steps, following SelectRemoteFragment's 0.
        seekBar.setProgress(1);

        Button turnOnButton = view.findViewById(R.id.turn_on_bluetooth_button);
        turnOnButton.setOnClickListener(v -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                navigateToFragment();
            } else {
                // Request code 1: onActivityResult goes on once Bluetooth is on.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            }
        });

        setActionBar();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter's actual state is checked instead of resultCode, so a refused request leaves
        // the user on this step to tap again.
        if (requestCode == 1 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            navigateToFragment();
        }
    }

    private void navigateToFragment() {
        // Replaces this step in the activity's fragment container and adds the change to the back
        // stack, so Back returns here.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_activity, new SelectDevicesFragment())
                .addToBackStack(null)
                .commit();
    }

    public void setActionBar() {
        // When the first chair is being paired, the cancel button is hidden, as on the remote
        // step.
        if (activity.isFirstChair()) activity.hideCancelButton();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Unlike the remote step, this step shows the up arrow.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_background_bar));
            actionBar.setTitle(R.string.title_turn_on_bluetooth);
            actionBar.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) activity = (PairingActivity) context;
    }
}
