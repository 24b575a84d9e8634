/*
 * Owns the Bluetooth scanner and connector for the rename screen. Because they are created in the
 * view model, they outlive configuration changes of the fragment. The fragment's calls are
 * forwarded to them using the application context.
 */
package com.drarorex.himolla.gui.homemenu.chair_rename;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothScanner;

public class ChairRenameViewModel extends AndroidViewModel {
    private BluetoothScanner bluetoothScanner;
    private BluetoothConnector bluetoothConnector;

    public ChairRenameViewModel(Application application) {
        super(application);
        bluetoothScanner = new BluetoothScanner();
        bluetoothConnector = new BluetoothConnector();
    }

    /**
     * The same listener goes to both objects, so either the scanner or the connector can toggle
     * the rename screen's banner.
     */
    void setListener(RenameChairListener listener) {
        bluetoothScanner.setRenameChairListener(listener);
        bluetoothConnector.setRenameChairListener(listener);
    }

    /**
     * Each registration here must be matched by `unregisterReceiver`, which the fragment calls in
     * `onDestroy`.
     */
    public void registerReceiver() {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver() {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    public void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    void renameBleDevice(String newChairName) {
        bluetoothConnector.renameBleDevice(newChairName);
    }

    /**
     * Whether Bluetooth is enabled is answered by the scanner; the connection state is read
     * elsewhere.
     */
    boolean isBleEnabled() {
        return bluetoothScanner.isBluetoothEnabled();
    }
}
