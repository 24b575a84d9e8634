/*
 * Wraps one BluetoothScanner and one BluetoothConnector for the selection screen. It registers
 * receivers and binds the service with the application context. It hands the view listener to both
 * and gives the scanner the MAC addresses of chairs saved in SharedPreference. It also owns a
 * Handler that the fragment uses for its connect timeout. setListener must be called before
 * stopScan, setVisibility or listDevices, because each of them calls the listener.
 */
package com.drarorex.himolla.gui.pairing.selectdevices;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothScanner;

import java.util.ArrayList;

public class SelectDevicesViewModel extends AndroidViewModel
{
    private SelectDevicesViewListener listener;
    private BluetoothScanner bluetoothScanner = new BluetoothScanner();
    private BluetoothConnector bluetoothConnector = new BluetoothConnector();
    private Handler mHandler;

    public SelectDevicesViewModel(@NonNull Application application)
    {
        super(application);
        bluetoothScanner.setViewModel(this);
        // Handler() binds to the looper of the thread that builds the view model.
        mHandler = new Handler();
    }

    /**
     * Registers this model with the scanner again after BluetoothScanner.detachViewModel has been
     * called.
     */
    void setViewModel ()
    {
        bluetoothScanner.setViewModel(this);
    }

    void setListener(SelectDevicesViewListener listener)
    {
        this.listener = listener;
        // The scanner and the connector receive the listener directly, so they can call the view
        // without going through this class.
        bluetoothScanner.setListener(listener);
        bluetoothConnector.setListener(listener);
    }

    Handler getHandler()
    {
        return mHandler;
    }

    void registerReceiver()
    {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver()
    {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    boolean isBluetoothEnabled()
    {
        return bluetoothScanner.isBluetoothEnabled();
    }

    void scanDevices()
    {
        bluetoothScanner.scanDevices();
    }

    public void setVisibility(boolean showsUi)
    {
        listener.setUiVisibility(showsUi);
    }

    void stopScan()
    {
        bluetoothScanner.stopScan();
        // Stopping always hides the progress bar, whether or not a scan was running.
        listener.showProgressBar(false);
    }

    public void listDevices()
    {
        // With an empty device list no callback is made, so the view keeps its current rows.
        if(!bluetoothScanner.getDeviceList().isEmpty())
        {
           listener.onListReady(bluetoothScanner.getDeviceList());
        }
    }

    boolean isScanning()
    {
        return bluetoothScanner.isScanning();
    }

    BluetoothScanner getBluetoothScanner()
    {
        return bluetoothScanner;
    }

    BluetoothConnector getBluetoothConnector()
    {
        return bluetoothConnector;
    }

    void setMacAddressList()
    {
        ArrayList<String> chairMacList = new ArrayList<>();
        ArrayList<Chair> chairList = SharedPreference.getInstance().loadChairs(getApplication());

        // A null result leaves the scanner's list untouched; an empty non-null result sets an
        // empty list.
        if(chairList != null)
        {
            for (Chair chair : chairList)
            {
                chairMacList.add(chair.getBluetoothMacAddress());
            }
            bluetoothScanner.setMacAddressList(chairMacList);
        }
    }

    void bindService()
    {
        bluetoothConnector.bindService(getApplication());
    }

    boolean isUpdateRequired()
    {
        // Reads static ControlUnit state, not anything held by this view model.
        return ControlUnit.isUpdateRequired();
    }

    public void disconnect()
    {
        bluetoothConnector.disconnect();
    }
}
