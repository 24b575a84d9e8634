/*
 * Reports whether the Bluetooth LE service's shared static connection state equals
 * STATE_CONNECTED.
 */
package com.drarorex.himolla.gui.homemenu.chair_details;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothProfile;

import com.drarorex.himolla.service.BluetoothLeService;

public class ChairDetailsViewModel extends AndroidViewModel {

    public ChairDetailsViewModel(Application application) {
        super(application);
    }

    boolean isDeviceConnected(){
        return BluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }
}
