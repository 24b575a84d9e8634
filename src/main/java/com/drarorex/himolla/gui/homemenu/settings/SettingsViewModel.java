/*
 * Wraps a single BluetoothConnector created with the view model, so registration, service binding
 * and the model-number read all act on the same connector and use the application context.
 */
package com.drarorex.himolla.gui.homemenu.settings;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import com.drarorex.himolla.service.BluetoothConnector;

/***
 * This class is used as the middle man between SettingsFragment and BluetoothConnector
 * used to provide interaction between them
 */
public class SettingsViewModel extends AndroidViewModel {
    private BluetoothConnector bluetoothConnector;


    public SettingsViewModel(Application application) {
        super(application);
        bluetoothConnector = new BluetoothConnector();
    }


    public void setListener(SettingsListener settingsListener){
        // Only the connector holds the listener; this class keeps no reference of its own.
        bluetoothConnector.setSettingsListener(settingsListener);
    }

    public void registerReceiver(){
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver(){
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    public void bindService(){
        bluetoothConnector.bindService(getApplication());
    }

    void readModelNumber(){
        bluetoothConnector.readModelNumber();
    }
}
