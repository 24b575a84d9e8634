/*
 * Backs the naming screen. It owns a Bluetooth scanner and connector, hands both the fragment's
 * listener, and uses the application context for their receivers and service binding.
 * validateChairName checks a name's format and whether it clashes with the stored chairs, then
 * builds chairList with the new chair at index 0. When the device name is kept it saves at once;
 * otherwise saving waits for addChairToDatabase. Because chairList is shared, validation must run
 * before addChairToDatabase. Write completions from the connector are passed on through
 * ViewEvents.
 */
package com.drarorex.himolla.gui.pairing.namechair;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.util.Log;

import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.RemoteControl;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothScanner;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class NameChairViewModel extends AndroidViewModel implements BluetoothConnector.ViewEvents {

    private BluetoothConnector bluetoothConnector;
    private BluetoothScanner bluetoothScanner;
    private ArrayList<Chair> chairList;
    /**
     * onDataWriteCompleted dereferences this, so setViewEvents must be called before the connector
     * can report a write.
     */
    private ViewEvents viewEvents;

    public interface ViewEvents {
        void onDataWriteCompleted();
    }

    public NameChairViewModel(Application application) {
        super(application);
        this.bluetoothScanner = new BluetoothScanner();
        this.bluetoothConnector = new BluetoothConnector();
        // Makes this object receive the connector's write-completion callback.
        this.bluetoothConnector.setNotifier(this);
    }

    void setListener(NameChairListener listener) {
        this.bluetoothScanner.setNameChairListener(listener);
        this.bluetoothConnector.setNameChairListener(listener);
    }

    public void registerReceiver() {
        this.bluetoothScanner.registerReceiver(getApplication());
        this.bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver() {
        this.bluetoothScanner.unregisterReceiver(getApplication());
        this.bluetoothConnector.unregisterReceiver(getApplication());
    }

    boolean isDeviceConnected(){
        return bluetoothConnector.isDeviceConnected();
    }

    public void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    InputTextValidationType validateChairName(Context context, String name, RemoteControl remoteControl, String address, String bleDeviceName) {
        // An empty name skips the format check; it stands for keeping the device name.
        if (!name.isEmpty()) {
            // input validation for chair name
            if (name.length() > 25 || !Pattern.matches("[a-zA-Z0-9 ]*[A-Za-z][a-zA-Z0-9 ]*", name)) {
                return InputTextValidationType.TEXT_INVALID;
            }
        }

        chairList = SharedPreference.getInstance().loadChairs(context);
        // No saved chairs yet, so a new list is started.
        if (chairList == null) {
            chairList = new ArrayList<>();
            Log.i("Name Chair:", "Bluetooth device address: " + address);
            // This comparison is case-sensitive. Keeping the device name needs no rename, so the
            // chair is saved here and the screen moves on.
            if (name.equals(bleDeviceName) || name.isEmpty()) {
                chairList.add(new Chair(bleDeviceName, remoteControl, address));
                addChairToDatabase();
                return InputTextValidationType.TEXT_UNCHANGED;
            } else {
                // The list is only built here; saving waits until the rename completes.
                chairList.add(new Chair(name, remoteControl, address));
            }
        } else {
            int i = 0;
            // Case-insensitive match; "chair" clashes with a stored "Chair". An empty name stands
            // for the device name it keeps.
            while (i < chairList.size() && !chairList.get(i).getName().equalsIgnoreCase(name.isEmpty() ? bleDeviceName : name)) {
                i++;
            }

            // Reaching the end means no stored chair has this name.
            if (i == chairList.size()) {
                Log.i("Name Chair:", "Bluetooth device address: " + address);
                if (name.equals(bleDeviceName) || name.isEmpty()) {
                    // The new chair takes index 0, which addChairToDatabase makes current, and the
                    // old first chair moves to the end: [A, B] becomes [New, B, A].
                    Chair backup = chairList.get(0);
                    chairList.set(0, new Chair(bleDeviceName, remoteControl, address));
                    chairList.add(backup);
                    addChairToDatabase();
                    return InputTextValidationType.TEXT_UNCHANGED;
                } else {
                    Chair backup = chairList.get(0);
                    chairList.set(0, new Chair(name, remoteControl, address));
                    chairList.add(backup);
                }
            } else {
                // Nothing is saved. With an empty input and a device already stored under its own
                // name, the result is also TEXT_TAKEN.
                return InputTextValidationType.TEXT_TAKEN;
            }
        }
        return InputTextValidationType.TEXT_VALID;
    }

    void addChairToDatabase() {
        // Uses the chairList from the last validation: its index 0 becomes the current chair, then
        // the whole list is saved.
        SharedPreference.getInstance().setCurrentChair(getApplication(), chairList.get(0));
        SharedPreference.getInstance().saveChairs(getApplication(), chairList);
    }

    void renameBleDevice(String name) {
        bluetoothConnector.renameBleDevice(name);
    }

    void setViewEvents(ViewEvents events) {
        viewEvents = events;
    }

    @Override
    public void onDataWriteCompleted() {
        viewEvents.onDataWriteCompleted();
    }
}
