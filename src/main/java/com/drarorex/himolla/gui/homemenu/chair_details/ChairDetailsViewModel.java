package com.drarorex.himolla.gui.homemenu.chair_details;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import com.drarorex.himolla.service.BluetoothLeService;

/**
 * Reports the Bluetooth link state from BluetoothLeService's static field.
 */
public class ChairDetailsViewModel extends AndroidViewModel {

    public ChairDetailsViewModel(Application application) {
        super(application);
    }

    boolean isDeviceConnected(){
        int mConnectionState = BluetoothLeService.mConnectionState;
        // 0 and 1 return false; any other value is true only when it is 2.
        if (mConnectionState != 0 && mConnectionState != 1) {
            // 2 means connected
            return mConnectionState == 2;
        }
        return false;
    }
}
