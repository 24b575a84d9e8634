/*
 * Sits between the reference screen and the Bluetooth layer. It owns one BluetoothScanner and one
 * BluetoothConnector and forwards the listener and receiver registration to both, using the
 * application context. It also turns button presses into sending or stopping the reference
 * command. Connecting looks up the current chair's saved MAC address, asks the scanner for the
 * matching device and hands that device to the connector.
 */
package com.drarorex.himolla.gui.homemenu.settings.referencedrive;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.KeyCodes;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothScanner;

public class ReferenceDriveViewModel extends AndroidViewModel {

    private BluetoothScanner bluetoothScanner;
    private BluetoothConnector bluetoothConnector;

    public ReferenceDriveViewModel(@NonNull Application application) {
        super(application);

        bluetoothScanner = new BluetoothScanner();
        bluetoothConnector = new BluetoothConnector();
    }

    public void setListener(ReferenceListener listener) {

        bluetoothScanner.setReferenceListener(listener);
        bluetoothConnector.setReferenceListener(listener);
    }

    public void registerReceiver() {

        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    /**
     * Must mirror registerReceiver, unregistering both objects with the same application context
     * they were registered with.
     */
    void unregisterReceiver() {

        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    public void bindService() {

        bluetoothConnector.bindService(getApplication());
    }

    void connectToDevice() {

        // Needs a current chair to be saved; its MAC address is the key the scanner resolves to a
        // device.
        Chair currentChair = SharedPreference.getInstance().getCurrentChair(getApplication());
        BluetoothDevice device = bluetoothScanner.getDevice(currentChair.getBluetoothMacAddress());
        bluetoothConnector.connectToChair(device);
    }

    void sendDataToDevice() {

        // KeyCodes.referenceRun is the only command this screen sends, and it keeps running until
        // stopDataTransfer.
        bluetoothConnector.sendDataToDevice(KeyCodes.referenceRun);
    }

    void stopDataTransfer() {

        bluetoothConnector.stopDataTransfer();
    }

    public boolean isBluetoothEnabled() {

         return bluetoothScanner.isBluetoothEnabled();
    }
}
