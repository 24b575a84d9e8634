package com.drarorex.himolla.gui.homemenu.chair_details;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothProfile;

import com.drarorex.himolla.service.BluetoothLeService;

/**
 * Reports the Bluetooth link state from BluetoothLeService's static field.
 */
public class ChairDetailsViewModel extends AndroidViewModel {

    public ChairDetailsViewModel(Application application) {
        super(application);
    }

    boolean isDeviceConnected(){
        int connectionState = BluetoothLeService.mConnectionState;
        // Disconnected and connecting return false; any other value is true only when it is
        // STATE_CONNECTED.
        if (connectionState != BluetoothProfile.STATE_DISCONNECTED
                && connectionState != BluetoothProfile.STATE_CONNECTING) {
            return connectionState == BluetoothProfile.STATE_CONNECTED;
        }
        return false;
    }
}
