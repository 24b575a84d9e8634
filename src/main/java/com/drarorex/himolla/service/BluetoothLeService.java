package com.drarorex.himolla.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.model.ControlUnit;

import java.util.List;

/**
 * Holds the GATT link to the chair and reports it through broadcasts. The link, its state and the
 * connector listening to it are static, so every connector reaches the same chair whichever
 * instance it created.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Milliseconds from one completed key-code write to the next.
     */
    private final static long REPEAT_INTERVAL = 100;
    /**
     * Tags queued repeats so they can all be dropped at once.
     */
    private final static Object REPEAT = new Object();

    private final static String DEVICE_NAME_UUID = "00002a00-0000-1000-8000-00805f9b34fb";
    private final static String MODEL_NUMBER_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private final static String FIRMWARE_REVISION_UUID = "00002a26-0000-1000-8000-00805f9b34fb";

    /**
     * BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED.
     */
    public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Set when a firmware update has just completed; cleared by the next write.
     */
    public static boolean isNewUpdated;
    /**
     * False while a held button's key code is to be written again; true once it is released.
     */
    public static boolean massageMode = true;
    public static BluetoothGatt mBluetoothGatt;

    private static Context context;
    private static BluetoothConnector connectorListener;
    /**
     * Main-looper handler. The GATT callbacks run on a Bluetooth thread, so work for the connector
     * is posted here.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface ViewEvents {
        void onDataWriteCompleted();
    }

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only connected and disconnected change the state; intermediate states are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Services are discovered on every connect; the result arrives in
                // onServicesDiscovered.
                Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            String value = characteristic.getStringValue(0);
            String uuid = characteristic.getUuid().toString();
            if (MODEL_NUMBER_UUID.equals(uuid)) {
                ControlUnit.modelNumber = value;
            } else if (FIRMWARE_REVISION_UUID.equals(uuid)) {
                try {
                    // Trimmed before parsing, so " 12" reads as 12. Any non-number gives -1, which
                    // makes an update required.
                    ControlUnit.firmwareVersion = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    ControlUnit.firmwareVersion = -1;
                }
            }
            // Sent for every successful read, whichever characteristic it is, with the value's
            // text as EXTRA_DATA.
            broadcastUpdate(ACTION_DATA_AVAILABLE, value);
            // One read at a time: the firmware revision is read once the model number is in.
            if (MODEL_NUMBER_UUID.equals(uuid) && connectorListener != null) {
                // Posted so the connector issues the next read on the main thread.
                handler.post(() -> connectorListener.readFirmwareVersion());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A device name write finishes a rename: it is reported and never repeated.
            if (DEVICE_NAME_UUID.equals(characteristic.getUuid().toString())) {
                if (connectorListener != null) {
                    handler.post(() -> connectorListener.onDataWriteCompleted());
                }
                return;
            }
            // A held button writes its key code again each time the previous write is done, one
            // repeat interval later, until the button is released. A repeat still queued from an
            // earlier press is dropped, so one held button runs one loop.
            handler.removeCallbacksAndMessages(REPEAT);
            // Released is checked when the repeat fires, so a release during the 100 ms wait stops
            // it without another write. A held button thus writes about once per write time plus
            // 100 ms.
            handler.postAtTime(() -> {
                if (!massageMode) {
                    gatt.writeCharacteristic(characteristic);
                }
            }, REPEAT, SystemClock.uptimeMillis() + REPEAT_INTERVAL);
        }
    };

    private void broadcastUpdate(String action, String data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        // context comes from initialize, which must have run before the first callback.
        context.sendBroadcast(intent);
    }

    public boolean initialize(Context context) {
        // The application context is kept, so the static field holds no activity.
        BluetoothLeService.context = context.getApplicationContext();
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        // Set before any link exists, so listeners see connecting at once; the callback moves it
        // on.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // The link to the same chair is connected again; another chair gets a link of its own.
        if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
            return mBluetoothGatt.connect();
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false makes a direct attempt to the address now.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        // HomeActivity's copy follows each newly made link.
        HomeActivity.bluetoothGatt = mBluetoothGatt;
        // True means a connection was requested. The outcome comes as ACTION_GATT_CONNECTED or
        // ACTION_GATT_DISCONNECTED.
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The link is kept, so a later connect to the same chair reuses it.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the link; no state change is reported after this, so the state is reset here.
     */
    public void close() {
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Cleared so the next connect builds a new link, even for the same address.
            mBluetoothGatt = null;
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null while there is no link.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void setConnectorListener(BluetoothConnector connector) {
        // One listener at a time. A later call replaces it for every instance.
        connectorListener = connector;
    }
}
