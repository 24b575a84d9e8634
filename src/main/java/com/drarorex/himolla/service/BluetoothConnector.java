/*
 * Sits between the BLE service and the app's screens: it starts the service, connects to a chair,
 * and passes GATT and firmware-update broadcasts to whichever screen listeners are set, skipping
 * any that are null. When services are discovered, it stores four characteristics in static
 * fields. The write and read methods then use those fields, so they do nothing until discovery has
 * found them. Expected order: bindService and registerReceiver, then connectToChair, then writes
 * and reads after discovery. Connection state is not held here; it is read from the static
 * BluetoothLeService.mConnectionState.
 */
package com.drarorex.himolla.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.chair_rename.RenameChairListener;
import com.drarorex.himolla.gui.homemenu.chairsmanagement.ChairViewListener;
import com.drarorex.himolla.gui.homemenu.chairsmanagement.ChairsManagementFragment;
import com.drarorex.himolla.gui.homemenu.firmwareupdate.FirmwareUpdateFragment;
import com.drarorex.himolla.gui.homemenu.firmwareupdate.FirmwareUpdateViewListener;
import com.drarorex.himolla.gui.homemenu.remote.RemoteViewListener;
import com.drarorex.himolla.gui.homemenu.settings.SettingsListener;
import com.drarorex.himolla.gui.homemenu.settings.referencedrive.ReferenceListener;
import com.drarorex.himolla.gui.pairing.namechair.NameChairListener;
import com.drarorex.himolla.gui.pairing.selectdevices.SelectDevicesViewListener;
import com.drarorex.himolla.model.ControlUnit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

/**
 * Connects to the device via ble gatt interface
 * Handles data and actions from the Remote service.
 */
public class BluetoothConnector implements BluetoothConnectorListener
        , BluetoothLeService.ViewEvents {

    /**
     * Static, so every instance sees the address of the chair most recently passed to
     * connectToChair; it is set before the service is asked to connect.
     */
    public static String mDeviceAddress;
    /**
     * Passed upward when the service reports that a characteristic write finished; see
     * onDataWriteCompleted at the end.
     */
    public interface ViewEvents {
        public void onDataWriteCompleted();
    }

    /**
     * Only one notifier is held; each setNotifier call replaces the previous one.
     */
    private ViewEvents notifier;
    /**
     * Gets one inner list per GATT service, in the order the service reports them, each time
     * discovery is handled.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<>();

    private final static String TAG = "Bluetooth Connector";
    /**
     * These are static, so they outlive a connection and stay shared across instances until the
     * next discovery overwrites them. While one is null, the method that uses it returns without
     * doing anything.
     */
    private static BluetoothGattCharacteristic mWriteCharacteristic;
    private static BluetoothGattCharacteristic mDeviceNameCharacteristic;
    private static BluetoothGattCharacteristic mReadFirmwareCharacteristic;
    private static BluetoothGattCharacteristic mReadModelNumberCharacteristic;

    /**
     * Created directly in the constructor rather than taken from the binder, and set to null when
     * the service disconnects. disconnect() and the discovery branch check for null before using
     * it.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Every screen listener is optional; while one is null, its screen simply gets no events.
     */
    private SelectDevicesViewListener listener;
    private RemoteViewListener connectionListener;
    private ChairViewListener chairViewListener;
    private FirmwareUpdateViewListener firmwareUpdateViewListener;
    private ReferenceListener referenceListener;
    private NameChairListener nameChairListener;
    private RenameChairListener renameChairListener;
    private SettingsListener settingsListener;

    private BluetoothDevice bluetoothDevice;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this connector, so
     * that thread must have one; every delayed UI update below runs there.
     */
    private final Handler handler = new Handler();


    /**
     * Builds a local service instance; it is not usable for connecting until bindService has
     * called initialize on it.
     */
    public BluetoothConnector() {
        super();
        mBluetoothLeService = new BluetoothLeService();

    }

    // Callback to pass the device search event to the Select Device screen
    public void setListener(SelectDevicesViewListener listener) {
        this.listener = listener;
    }

    // Callback to pass the device search event to the New Chair Detected screen
    public void setNameChairListener(NameChairListener listener) {
        this.nameChairListener = listener;
    }

    // Callback to pass the device search event to the Re-Name Chair screen
    public void setRenameChairListener(RenameChairListener listener) {
        this.renameChairListener = listener;
    }

    // Callback to pass the device connection event to the remote screen
    public void setConnectionListener(RemoteViewListener listener) {
        this.connectionListener = listener;
    }

    public void setChairManagementListener(ChairViewListener listener) {
        this.chairViewListener = listener;
    }

    public void setFirmwareUpdateViewListener(FirmwareUpdateViewListener listener) {
        this.firmwareUpdateViewListener = listener;
    }

    public void setReferenceListener(ReferenceListener listener) {
        this.referenceListener = listener;
    }

    public void setSettingsListener(SettingsListener settings) {
        this.settingsListener = settings;
    }

    // Drops the service reference when the BLE service gets disconnected
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };


    /**
     * Registers on the application context, so the registration is not tied to the caller's
     * activity. It must be undone through unregisterReceiver. The action strings must match,
     * character for character, those the BLE service broadcasts.
     */
    public void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        // The three firmware-update actions are only logged in onReceive; no screen is notified
        // about them.
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        context.getApplicationContext().registerReceiver(mGattUpdateReceiver, intentFilter);
    }

    /**
     * Listen to parameters received from the device and pass on the necessary
     * fields to the screens to initialize and display it.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // GATT actions go through one if/else chain, and the firmware-update actions are
            // checked by separate ifs afterwards; each action string matches at most one branch.
            final String action = intent.getAction();
            // A connect event only clears error messages; the remote controls are enabled later,
            // when services are discovered.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.i(TAG, "Device Connected");
                // Hide the connection error in the firmware update screen
                if (firmwareUpdateViewListener != null) {
                    // Clearing isStopped lets a later disconnect show the no-connection error
                    // again, because that check requires isStopped to be false.
                    FirmwareUpdateFragment.isStopped = false;
                    firmwareUpdateViewListener.hideErrorMessage();
                }

                if (referenceListener != null) {
                    referenceListener.hideConnectionErrorMessage();
                }

                if (nameChairListener != null) {
                    nameChairListener.hideConnectionErrorMessage();
                }

                if (renameChairListener != null) {
                    renameChairListener.hideConnectionErrorMessage();
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.i(TAG, "Device Disconnected");
                // Update the connection status to Disconnected in the remote screen
                if (connectionListener != null) {
                    // The state is checked again after 1500 ms, so the remote UI is grayed out
                    // only if the link is still down; a reconnect within that window leaves the UI
                    // as it is.
                    handler.postDelayed(() -> {
                        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            connectionListener.grayOutRemoteUI();
                            connectionListener.showFailIcon();
                        }
                    }, 1500);

                }

                if (firmwareUpdateViewListener != null) {

                    handler.postDelayed(() ->
                    {
                        // The error is suppressed while an update is running or after the update
                        // screen was stopped, and only shown if the state is still disconnected
                        // after 200 ms.
                        if (BluetoothLeService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED && !FirmwareUpdateFragment.isUpdating && !FirmwareUpdateFragment.isStopped) {
                            firmwareUpdateViewListener.showErrorMessage(R.string.no_connection);
                        }
                    }, 200);

                }

                // Unlike the remote and firmware screens, these three show their error at once,
                // without a delay or a second state check.
                if (referenceListener != null) {
                    referenceListener.showConnectionErrorMessage();
                }

                if (nameChairListener != null) {
                    nameChairListener.showConnectionErrorMessage();
                }

                if (renameChairListener != null) {
                    renameChairListener.showConnectionErrorMessage();
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // The remote UI is enabled here rather than on connect. This happens before the
                // characteristics are collected below, so a write made right away can still find
                // mWriteCharacteristic null and be skipped.
                if (connectionListener != null) {
                    connectionListener.showConnectedIcon();
                    connectionListener.showRemoteUI(true);
                    connectionListener.setEnabledRemoteUI();
                    connectionListener.displaySecurityMessage();
                }

                Log.i(TAG, "GATT_SERVICES_DISCOVERED");
                // If the service list changes while it is being walked, the exception is only
                // logged. Characteristics may then be only partly stored, and the connector
                // listener is not registered for this discovery.
                try {
                    if (mBluetoothLeService != null) {
                        displayGattServices(mBluetoothLeService.getSupportedGattServices());
                        // Registering here routes the service's write-complete callbacks to
                        // onDataWriteCompleted.
                        mBluetoothLeService.setConnectorListener(BluetoothConnector.this);
                    }
                }catch (ConcurrentModificationException e){
                    Log.i(TAG, "ConcurrentModificationException");
                }

                // This must follow displayGattServices, which sets the model-number
                // characteristic. The read completes asynchronously, so the log below prints
                // ControlUnit.modelNumber as it was before this read returns.
                readModelNumber();
                if (listener != null) {

                    // Displaying the connected status for a second and navigating to the remote screen
                    handler.postDelayed(() -> {
                        // Updating the connected device details
                        listener.saveBluetoothDevice();

                        // Routing to the remote fragment
                        listener.navigateToFragment();
                    }, 1000);
                }

                Log.i(TAG, "Model " + ControlUnit.modelNumber);
                if (chairViewListener != null) {
                    Log.i(TAG, "ChairsManagementFragment.isPressed" + ChairsManagementFragment.isPressed);
                    // Navigation happens only when the chair-management screen has set isPressed;
                    // a discovery without that flag leaves the screen in place.
                    if (ChairsManagementFragment.isPressed) {
                        chairViewListener.navigateToRemoteScreen();
                    }
                }

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.i(TAG, "DATA_AVAILABLE");
                // The payload string is only logged by displayData.
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                displayData(data);

                if (settingsListener != null) {
                    // On every data broadcast, the settings screen re-checks the reference layout
                    // visibility 200 ms later.
                    handler.postDelayed(() -> settingsListener.setVisibilityOfReferenceLayout(), 200);
                }

            }

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                // If the extra is missing, progress reads as 1000; the value is only logged.
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 1000);
                Log.i(TAG, "DFU progress: " + progress);
            }

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG".equals(action)) {
                // If the level is missing it defaults to LOG_LEVEL_ERROR, which maps to Log.ERROR.
                final int currentLogLevel = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_LEVEL", DfuService.LOG_LEVEL_ERROR);
                final String message = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
                int logLevel;
                // Maps the DFU log level to the android.util.Log priority
                switch (currentLogLevel) {
                    case DfuService.LOG_LEVEL_DEBUG:
                        logLevel = Log.DEBUG;
                        break;
                    case DfuService.LOG_LEVEL_VERBOSE:
                    case DfuService.LOG_LEVEL_APPLICATION:
                        logLevel = Log.VERBOSE;
                        break;
                    case DfuService.LOG_LEVEL_INFO:
                        logLevel = Log.INFO;
                        break;
                    case DfuService.LOG_LEVEL_WARNING:
                        logLevel = Log.WARN;
                        break;
                    case DfuService.LOG_LEVEL_ERROR:
                        logLevel = Log.ERROR;
                        break;
                    default:
                        // Any level not listed maps to Log.ASSERT.
                        logLevel = Log.ASSERT;
                        break;
                }
                // The mapped level only appears in the message text; the line itself is always
                // logged at info priority.
                Log.i(TAG, "DFU logMsg: " + logLevel + message);
            }

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                // A missing error code reads as 0.
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                Log.i(TAG, "DFU - MAC: " + intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS") + " - Error: " + error);

            }
        }
    };

    /**
     * Must follow registerReceiver on the same application context; Android throws
     * IllegalArgumentException when asked to unregister a receiver that is not registered.
     */
    public void unregisterReceiver(Context context) {
        context.getApplicationContext().unregisterReceiver(mGattUpdateReceiver);

    }

    // Binds the BLE service and initializes mBluetoothLeService with the context
    public void bindService(Context context) {
        // Binding completes asynchronously and onServiceConnected leaves the field unchanged, so
        // initialize runs right away on the instance created in the constructor.
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mBluetoothLeService.initialize(context);
    }

    /**
     * Remembers the device and its address, starts bonding if needed, then asks the service to
     * connect by address.
     */
    public void connectToChair(BluetoothDevice device) {
        // Does nothing while STATE_CONNECTED is reported, so an active link is never replaced.
        if (!isDeviceConnected()) {
            String address = device.getAddress();
            Log.i(TAG, "ConnectToChair");
            bluetoothDevice = device;
            mDeviceAddress = address;
            // createBond returns at once, so the connect request below goes out without waiting
            // for bonding to finish.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                pairWithDevice(device);
            mBluetoothLeService.connect(mDeviceAddress);

        }
    }

    /**
     * Only STATE_CONNECTED counts; connecting or disconnecting states return false.
     */
    public boolean isDeviceConnected() {
        return BluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Does nothing once the service reference has been dropped by onServiceDisconnected.
     */
    public void disconnect() {
        if (mBluetoothLeService != null)
            mBluetoothLeService.disconnect();
    }

    /**
     * Starts bonding with createBond, which returns at once; the bonding result is not tracked
     * here.
     */
    public void pairWithDevice(BluetoothDevice device) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED || device.getBondState() != BluetoothDevice.BOND_BONDING)
            device.createBond();
    }

    /**
     * removeBond is not part of the public BluetoothDevice API, so it is found and called through
     * reflection. Any failure, including the method being absent, is logged and swallowed.
     */
    public void unPairWithDevice(BluetoothDevice device) {
        try {
            if (device.getBondState() != BluetoothDevice.BOND_BONDED || device.getBondState() != BluetoothDevice.BOND_BONDING) {
                Method m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            }
        } catch (Exception e) {
            Log.e(TAG, "removeBond failed", e);
        }
    }

    /**
     * Returns the device last passed to connectToChair, or null if none has been passed yet.
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    // Picks the needed characteristics out of the supported GATT services
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        String LIST_NAME = "NAME";
        String LIST_UUID = "UUID";
        String uuid;
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<>();
        if (gattServices == null) {
            Log.i(TAG, "gattServices = null");
            return;
        }
        Log.i(TAG, "gattServices " + gattServices);
        String unknownServiceString = "unknown_device";
        String unknownCharaString = "unknown_characteristic";

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            Log.i(TAG, "uuid " + uuid);
            currentServiceData.put(LIST_NAME, SampleGattAttributes.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();

            // Get characteristic when UUID matches one of the known UUIDs
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

            for (final BluetoothGattCharacteristic characteristic : characteristics) {
                charas.add(characteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = characteristic.getUuid().toString();
                Log.i(TAG, " Characteristic uuid " + uuid);
                // UUID.toString() produces lowercase hex, so these literals must stay lowercase
                // for equals to match.
                if (uuid.equals("62741525-52f9-8864-b1ab-3b3a8d65950b")) {
                    Log.i(TAG, "mWriteCharacteristic uuid " + uuid);
                    mWriteCharacteristic = characteristic;
                    // Notifications are turned on for all four matched characteristics, including
                    // the ones that are only read.
                    mBluetoothLeService.setCharacteristicNotification(mWriteCharacteristic, true);
                }
                if (uuid.equals("00002a00-0000-1000-8000-00805f9b34fb")) {
                    Log.i(TAG, "DEVICE_NAME_CHARACTERISTIC uuid " + uuid);
                    mDeviceNameCharacteristic = characteristic;
                    mBluetoothLeService.setCharacteristicNotification(mDeviceNameCharacteristic, true);
                }

                if (uuid.equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                    Log.i(TAG, "mReadFirmwareCharacteristic uuid " + uuid);
                    mReadFirmwareCharacteristic = characteristic;
                    mBluetoothLeService.setCharacteristicNotification(mReadFirmwareCharacteristic, true);
                }

                if (uuid.equals("00002a24-0000-1000-8000-00805f9b34fb")) {
                    Log.i(TAG, "mReadModelNumberCharacteristic uuid " + uuid);
                    mReadModelNumberCharacteristic = characteristic;
                    mBluetoothLeService.setCharacteristicNotification(mReadModelNumberCharacteristic, true);
                }

                currentCharaData.put(LIST_NAME, SampleGattAttributes.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
            }

            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Data from the device is logged and not passed to any screen here.
     */
    private void displayData(String data) {
        Log.i(TAG, "DATA: " + data);
    }

    /**
     * Does nothing until a write characteristic has been found. If the service has no GATT,
     * HomeActivity.bluetoothGatt is copied into the service and kept for later calls. If neither
     * exists, the value is set but never written. isNewUpdated is cleared only when a write is
     * actually issued.
     */
    public void sendDataToDevice(byte[] input) {
        if (mWriteCharacteristic != null) {
            Log.i(TAG, "mWriteCharacteristic UUID: " + mWriteCharacteristic.getUuid().toString());
            BluetoothLeService.massageMode = false;
            mWriteCharacteristic.setValue(input);
            if (mBluetoothLeService.mBluetoothGatt != null) {
                mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                BluetoothLeService.isNewUpdated = false;
            } else {
                if (HomeActivity.bluetoothGatt != null) {
                    mBluetoothLeService.mBluetoothGatt = HomeActivity.bluetoothGatt;
                    mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                    BluetoothLeService.isNewUpdated = false;
                }
            }
        }
    }

    /**
     * Sets the same massageMode flag that sendDataToDevice clears and renameBleDevice sets.
     */
    public void stopDataTransfer() {
        BluetoothLeService.massageMode = true;
    }

    /**
     * Passes straight to the service; unlike disconnect(), it does not check the service for null.
     */
    public void close() {
        mBluetoothLeService.close();
    }

    /**
     * Unlike the write methods, it has no HomeActivity fallback, so it needs the service's own
     * GATT; the value arrives later through the service's read callback.
     */
    @Override
    public void readFirmwareVersion() {

        if (mReadFirmwareCharacteristic != null && mBluetoothLeService.mBluetoothGatt != null) {
            mBluetoothLeService.mBluetoothGatt.readCharacteristic(mReadFirmwareCharacteristic);
            Log.i(TAG, "mReadFirmwareCharacteristic UUID: " + mReadFirmwareCharacteristic.getUuid().toString());

        }
    }

    /**
     * Same conditions as readFirmwareVersion: it does nothing unless discovery found the
     * characteristic and the service holds a GATT.
     */
    public void readModelNumber() {
        if (mReadModelNumberCharacteristic != null && mBluetoothLeService.mBluetoothGatt != null) {
            mBluetoothLeService.mBluetoothGatt.readCharacteristic(mReadModelNumberCharacteristic);
            Log.i(TAG, "mReadModelNumberCharacteristic UUID: " + mReadModelNumberCharacteristic.getUuid().toString());

        }
    }

    /**
     * Does nothing until discovery has found the device-name characteristic. Unlike
     * sendDataToDevice, it sets massageMode to true before writing. setValue(String) stores the
     * name as the characteristic's bytes.
     */
    public void renameBleDevice(String name) {

        if (mDeviceNameCharacteristic != null) {
            Log.i(TAG, "mDeviceNameCharacteristic UUID: " + mDeviceNameCharacteristic.getUuid().toString());
            BluetoothLeService.massageMode = true;
            // The connector that writes the name is the one told when the write completes.
            mBluetoothLeService.setConnectorListener(this);
            mDeviceNameCharacteristic.setValue(name);

            if (mBluetoothLeService.mBluetoothGatt != null) {
                mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mDeviceNameCharacteristic);
            } else if (HomeActivity.bluetoothGatt != null) {
                // As in sendDataToDevice, falls back to the activity's shared GATT; if neither
                // exists, the write is dropped.
                mBluetoothLeService.mBluetoothGatt = HomeActivity.bluetoothGatt;
                mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mDeviceNameCharacteristic);

            }
        }
    }

    /**
     * A null notifier turns off forwarding of write completions.
     */
    public void setNotifier(ViewEvents notifier) {
        this.notifier = notifier;
    }

    /**
     * Called by the service once it has been given this connector through setConnectorListener;
     * forwarded only when a notifier is set.
     */
    @Override
    public void onDataWriteCompleted() {
        if (notifier != null)
            notifier.onDataWriteCompleted();
    }
}
