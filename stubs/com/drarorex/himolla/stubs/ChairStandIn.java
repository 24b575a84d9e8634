// A plain stand-in for the chair's control unit (a device), used by the start command and the
// tests, never by the app's code. It works through Robolectric's Bluetooth shadows: it advertises
// to running LE scans, accepts GATT connections with the chair's service, and records what the
// app writes.
package com.drarorex.himolla.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChairStandIn {
    public static final UUID SERVICE_UUID = UUID.fromString("62741523-52f9-8864-b1ab-3b3a8d65950b");
    public static final UUID WRITE_UUID = UUID.fromString("62741525-52f9-8864-b1ab-3b3a8d65950b");
    public static final UUID DEVICE_NAME_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    private static final long ADVERTISING_INTERVAL_MS = 500;

    private final String address;
    private final String name;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, List<byte[]>> written = new HashMap<>();
    private final Runnable advertise = this::advertise;
    private boolean on;

    public ChairStandIn(String address, String name, String modelNumber, String firmwareRevision) {
        this.address = address;
        this.name = name;
        addCharacteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(DEVICE_NAME_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, name);
        addCharacteristic(FIRMWARE_UUID, BluetoothGattCharacteristic.PROPERTY_READ, firmwareRevision);
        addCharacteristic(MODEL_NUMBER_UUID, BluetoothGattCharacteristic.PROPERTY_READ, modelNumber);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice device() {
        return device;
    }

    public void switchOn() {
        if (!on) {
            on = true;
            handler.post(advertise);
        }
    }

    public void switchOff() {
        on = false;
        handler.removeCallbacks(advertise);
        dropConnection();
    }

    public void dropConnection() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(address);
            }
        }
    }

    public List<byte[]> writes(UUID characteristic) {
        return new ArrayList<>(written.getOrDefault(characteristic, new ArrayList<>()));
    }

    private void addCharacteristic(UUID uuid, int properties, String value) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if (value != null) {
            characteristic.setValue(value);
        }
        service.addCharacteristic(characteristic);
    }

    /**
     * Sends one advertisement to every running scan, and again after the interval while on. A
     * phone whose Bluetooth is off hears nothing (Robolectric keeps its scans registered).
     */
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (adapter.isEnabled() && scanner != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingBytes()), -60, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        handler.postDelayed(advertise, ADVERTISING_INTERVAL_MS);
    }

    /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
    private byte[] advertisingBytes() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer bytes = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        bytes.put((byte) 17).put((byte) 0x07);
        bytes.putLong(SERVICE_UUID.getLeastSignificantBits()).putLong(SERVICE_UUID.getMostSignificantBits());
        bytes.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return bytes.array();
    }

    /**
     * Called by Robolectric for each connectGatt on this device. Out of range, or with the phone's
     * Bluetooth off, nothing answers and the app's callback hears nothing.
     */
    private void accept(BluetoothGatt gatt) {
        if (!on || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new Recorder(shadowOf(gatt).getGattCallback()));
        handler.post(() -> {
            if (on && !shadowOf(gatt).isClosed()) {
                shadowOf(gatt).notifyConnection(address);
            }
        });
    }

    /**
     * Passes the callbacks the app takes on to its own one. A write reaching the chair over a live link
     * is recorded first; over a dropped link, writes and reads reach nothing and get no answer.
     */
    private final class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        private boolean linked(BluetoothGatt gatt) {
            return shadowOf(gatt).isConnected();
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (linked(gatt)) {
                byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
                written.computeIfAbsent(c.getUuid(), k -> new ArrayList<>()).add(value);
                app.onCharacteristicWrite(gatt, c, status);
            }
        }
        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (linked(gatt)) app.onCharacteristicRead(gatt, c, status);
        }
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { app.onConnectionStateChange(gatt, status, newState); }
        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) { app.onServicesDiscovered(gatt, status); }
    }
}
