/*
 * Owns the Bluetooth scanner and connector for the paired-chairs screen and forwards the
 * fragment's calls to them using the application context. It also exposes both objects directly,
 * so the fragment can look up a device by MAC address and connect to it.
 */
package com.drarorex.himolla.gui.homemenu.chairsmanagement;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Intent;

import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothScanner;

public class ChairsManagementViewModel extends AndroidViewModel {
    private BluetoothScanner bluetoothScanner;
    private BluetoothConnector bluetoothConnector;

    public ChairsManagementViewModel(Application application) {
        super(application);
        bluetoothScanner = new BluetoothScanner();
        bluetoothConnector = new BluetoothConnector();
    }

    /**
     * The same listener goes to both objects, so scanner and connector events both reach the
     * chairs screen.
     */
    void setListener(ChairViewListener listener) {
        bluetoothScanner.setChairManagementListener(listener);
        bluetoothConnector.setChairManagementListener(listener);
    }

    void registerReceiver() {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver() {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    /**
     * Starts pairing with the "New Chair" extra and finishes the host activity, so pressing back
     * in pairing does not return to this screen.
     */
    void addNewChair(HomeActivity activity) {
        Intent i = new Intent(activity, PairingActivity.class);
        i.putExtra("New Chair", "Add New Chair");
        activity.startActivity(i);
        activity.finish();
    }

    boolean isBluetoothEnabled() {
        return bluetoothScanner.isBluetoothEnabled();
    }

    /**
     * Returned as-is, so the fragment's `connectToChair` call goes to the same connector that
     * reports back through the listener.
     */
    BluetoothConnector getBluetoothConnector() {
        return bluetoothConnector;
    }

    BluetoothScanner getBluetoothScanner() {
        return bluetoothScanner;
    }

    /**
     * The fragment calls this and then `close` before each new attempt and on timeout.
     */
    void disconnect() {
        bluetoothConnector.disconnect();
    }

    void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    void close() {
        bluetoothConnector.close();
    }
}
