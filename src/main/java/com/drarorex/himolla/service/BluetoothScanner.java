/*
 * Scans for Bluetooth LE devices that advertise service UUIDs and tracks the adapter turning off
 * or on for several screens. scanDevices clears the results, starts a low-latency scan and posts a
 * timed stop on mHandler. onScanResult in mScanCallback appends each new address to the parallel
 * lists mDevices and deviceItemList and asks the view model to redraw. mReceiver, once registered,
 * tells whichever listeners are set about adapter changes and, while a view model is attached,
 * restarts the scan when the adapter comes on. isBluetoothEnabled must run before checkDeviceList
 * or getDevice because it loads bluetoothAdapter.
 */
package com.drarorex.himolla.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.chair_rename.RenameChairListener;
import com.drarorex.himolla.gui.homemenu.chairsmanagement.ChairViewListener;
import com.drarorex.himolla.gui.homemenu.firmwareupdate.FirmwareUpdateViewListener;
import com.drarorex.himolla.gui.homemenu.remote.RemoteViewListener;
import com.drarorex.himolla.gui.homemenu.settings.referencedrive.ReferenceListener;
import com.drarorex.himolla.gui.pairing.namechair.NameChairListener;
import com.drarorex.himolla.gui.pairing.selectdevices.SelectDevicesViewListener;
import com.drarorex.himolla.gui.pairing.selectdevices.SelectDevicesViewModel;
import com.drarorex.himolla.model.DeviceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BluetoothScanner {

    /**
     * Scan length in milliseconds: the stop posted in scanDevices fires 10000 ms, that is 10
     * seconds, after the scan starts.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Receives progress-bar and restart-button updates from scanDevices; it must be set before
     * scanDevices runs, since its methods are called without a null check.
     */
    private SelectDevicesViewListener listener;

    /**
     * Each screen listener below is optional; mReceiver skips any that is null.
     */
    private NameChairListener nameChairListener;
    private RenameChairListener renameChairListener;
    private RemoteViewListener bluetoothListener;
    private ChairViewListener chairManagementListener;
    private FirmwareUpdateViewListener firmwareUpdateViewListener;
    private ReferenceListener referenceListener;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from just before startScan until the timed stop, stopScan, or a scanDevices call made
     * while Bluetooth is off.
     */
    private boolean mScanning;
    private BluetoothLeScanner mLEScanner;
    /**
     * Addresses that onScanResult never adds, matched by exact string equality; when null, no
     * address is excluded.
     */
    private ArrayList<String> macAddressList;
    /**
     * Set by stopScan and not cleared in this class; once true, neither scanDevices nor its timed
     * stop shows the restart button.
     */
    private boolean isStopped = false;

    public void setListener(final SelectDevicesViewListener listener) {
        this.listener = listener;
    }

    public void setNameChairListener(NameChairListener nameChairListener) {
        this.nameChairListener = nameChairListener;
    }

    public void setRenameChairListener(RenameChairListener renameChairListener) {
        this.renameChairListener = renameChairListener;
    }

    public void setBluetoothListener(RemoteViewListener remoteViewListener){
        this.bluetoothListener = remoteViewListener;
    }
    public void setChairManagementListener(ChairViewListener chairManagementListener) {
        this.chairManagementListener = chairManagementListener;
    }
    public void setFirmwareUpdateViewListener(FirmwareUpdateViewListener firmwareUpdateViewListener) {
        this.firmwareUpdateViewListener = firmwareUpdateViewListener;
    }

    public void setReferenceListener(ReferenceListener referenceListener) {
        this.referenceListener = referenceListener;
    }

    /**
     * Handles only ACTION_STATE_CHANGED; other actions are logged and ignored, and a null action
     * throws from requireNonNull.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            Log.d("LOG", action);

            if (Objects.requireNonNull(action).equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing; it matches no case below, so
                // nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // STATE_OFF and STATE_TURNING_ON match no case, so screens are told about the
                    // change while the adapter is still turning off.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("STATE_TURNING_OFF", "--");
                        // Sets the static connection state in BluetoothLeService to disconnected,
                        // so code reading that field sees the link as gone.
                        BluetoothLeService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                        if (firmwareUpdateViewListener != null) {
                            firmwareUpdateViewListener.showErrorMessage(R.string.turn_on_bluetooth_message);
                        }
                        if (selectDevicesViewModel != null) {
                            selectDevicesViewModel.setVisibility(false);
                            // Drops the pending timed stop posted by scanDevices, together with
                            // any other callbacks queued on mHandler.
                            mHandler.removeCallbacksAndMessages(null);
                        }

                        if (nameChairListener != null) {
                            nameChairListener.showBleErrorMessage();
                        }
                        if (renameChairListener != null) {
                            renameChairListener.showBleErrorMessage();
                        }
                        if (bluetoothListener != null) {
                            bluetoothListener.showRemoteUI(false);
                        }
                        if (chairManagementListener != null) {
                            chairManagementListener.showErrorMessage();
                        }
                        if (referenceListener != null) {
                            referenceListener.showBleErrorMessage();
                        }
                        break;
                    // The scan is restarted here only while a select-devices view model is
                    // attached.
                    case BluetoothAdapter.STATE_ON:
                        Log.d("STATE_TURNING_ON", "--");
                        if (selectDevicesViewModel != null) {
                            selectDevicesViewModel.setVisibility(true);
                            // scanDevices clears both result lists, so the listDevices call right
                            // after shows an empty list until results arrive.
                            scanDevices();
                            selectDevicesViewModel.listDevices();
                        }
                        if (nameChairListener != null) {
                            nameChairListener.hideErrorMessage();
                        }
                        if (renameChairListener != null) {
                            renameChairListener.hideErrorMessage();
                        }
                        if (bluetoothListener != null) {
                            bluetoothListener.showRemoteUI(true);
                            bluetoothListener.grayOutRemoteUI();
                            bluetoothListener.newConnection();
                        }
                        if (chairManagementListener != null) {
                            chairManagementListener.hideErrorMessage();
                        }
                        if (firmwareUpdateViewListener != null) {
                            firmwareUpdateViewListener.hideErrorMessage();
                        }
                        if (referenceListener != null) {
                            referenceListener.hideBleErrorMessage();
                        }
                        break;
                }
            }
        }
    };

    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {
        // Runs for each advertisement received; the same device can report many times, so the
        // checks below drop repeats by address.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            Log.i("result", result.toString());

            BluetoothDevice btDevice = result.getDevice();
            String deviceName;
            // getName may return null when no name is known; a fixed placeholder is listed
            // instead.
            if (btDevice.getName() == null) {
                deviceName = "Unknown Device Name";
            }  else {
                deviceName = btDevice.getName();
            }

            Log.i("Device Bluetooth Adress", btDevice.getAddress());
            // getScanRecord is required to be non-null here; a result without a record throws
            // before any device is added.
            Log.i("Service UUID:", String.valueOf(Objects.requireNonNull(result.getScanRecord()).getServiceUuids()));
            Log.i("ManufacturerSpecData:", result.getScanRecord().getManufacturerSpecificData().toString());

            // Only devices advertising a service UUID list are kept; the scan itself has no
            // filters, so this is the only filter on what appears.
            if (result.getScanRecord().getServiceUuids() != null) {
                // Four branches split on whether deviceItemList is empty and whether
                // macAddressList is set; each adds a device only if its address is absent from
                // both lists, e.g. with macAddressList ["A"] and "B" already listed, a result from
                // "C" is added but one from "A" or "B" is not.
                if (!deviceItemList.isEmpty()) {
                    if (macAddressList != null) {
                        int i;
                        // The loop leaves i equal to the size only when no entry matched; that
                        // value is the not-found signal tested next.
                        for (i = 0; i < macAddressList.size(); i++) {
                            if (macAddressList.get(i).equals(btDevice.getAddress())) {
                                break;
                            }
                        }
                        if (i == macAddressList.size()) {
                            int j;
                            for (j = 0; j < deviceItemList.size(); j++) {
                                if (deviceItemList.get(j).getAddress().equals(btDevice.getAddress())) {
                                    break;
                                }
                            }
                            if (j == deviceItemList.size()) {
                                // mDevices and deviceItemList are appended together so the same
                                // index refers to the same device in both.
                                mDevices.add(btDevice);
                                deviceItemList.add(new DeviceItem(deviceName, btDevice.getAddress()));
                                if (selectDevicesViewModel != null) {
                                    selectDevicesViewModel.listDevices();
                                }
                            }
                        }
                    } else {
                        int j;
                        for (j = 0; j < deviceItemList.size(); j++) {
                            if (deviceItemList.get(j).getAddress().equals(btDevice.getAddress())) {
                                break;
                            }
                        }
                        if (j == deviceItemList.size()) {
                            mDevices.add(btDevice);
                            deviceItemList.add(new DeviceItem(deviceName, btDevice.getAddress()));
                            if (selectDevicesViewModel != null) {
                                selectDevicesViewModel.listDevices();
                            }
                        }
                    }
                } else {
                    if (macAddressList != null) {
                        int i;
                        for (i = 0; i < macAddressList.size(); i++) {
                            if (macAddressList.get(i).equals(btDevice.getAddress())){
                                break;
                            }
                        }
                        // deviceItemList is already known to be empty in this branch, so only the
                        // exclusion check decides.
                        if (i == macAddressList.size() && deviceItemList.size() == 0) {
                            mDevices.add(btDevice);
                            deviceItemList.add(new DeviceItem(deviceName, btDevice.getAddress()));
                            if (selectDevicesViewModel != null) {
                                selectDevicesViewModel.listDevices();
                            }
                        }
                    } else {
                        // With no exclusion list and nothing listed yet, the result is added
                        // without further checks.
                        mDevices.add(btDevice);
                        deviceItemList.add(new DeviceItem(deviceName, btDevice.getAddress()));
                        if (selectDevicesViewModel != null) {
                            selectDevicesViewModel.listDevices();
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged, so mScanning stays true and the progress bar shows
            // until the timed stop.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * Display entries for found devices, index-aligned with mDevices; getDeviceList returns this
     * same list rather than a copy.
     */
    private ArrayList<DeviceItem> deviceItemList = new ArrayList<>();

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this scanner.
     */
    private Handler mHandler = new Handler();

    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();

    private SelectDevicesViewModel selectDevicesViewModel;

    /**
     * Registers on the application context, so unregisterReceiver must also go through
     * getApplicationContext to remove the same registration.
     */
    public void registerReceiver(Context context) {
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    public void unregisterReceiver(Context context) {
        context.getApplicationContext().unregisterReceiver(mReceiver);
    }

    /**
     * True only when no device has been found and the adapter is not running classic discovery; it
     * decides whether the restart button appears.
     */
    private boolean checkDeviceList(){
        if (deviceItemList.isEmpty() && !bluetoothAdapter.isDiscovering()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Also refreshes bluetoothAdapter, which checkDeviceList and getDevice need; call this before
     * them.
     */
    public boolean isBluetoothEnabled() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // The message uses selectDevicesViewModel, so a view model must be set before calling
            // this on a device without Bluetooth. Only the application context is at hand, and a
            // dialog needs an activity's window, so a toast tells the user.
            Toast.makeText(selectDevicesViewModel.getApplication(), "Your phone does not support Bluetooth", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }


    /**
     * Restarts a full scan: results are cleared, any running scan and pending timeout are
     * cancelled, then a new scan and a fresh 10-second stop begin.
     */
    public void scanDevices() {

        if(isBluetoothEnabled()) {

            //Clear arrayLists before scan
            mDevices.clear();
            deviceItemList.clear();

            mLEScanner = bluetoothAdapter.getBluetoothLeScanner();

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // An empty filter list reports every advertiser; the service-UUID check happens in
            // onScanResult.
            List<ScanFilter> filters = new ArrayList<ScanFilter>();

            // Stopping first and clearing the handler keeps an older timeout from ending this new
            // scan early.
            mLEScanner.stopScan(mScanCallback);
            mHandler.removeCallbacksAndMessages(null);

            mScanning = true;
            // After SCAN_PERIOD the scan stops, the progress bar hides, and the restart button
            // appears if nothing was found and stopScan has not been called.
            mHandler.postDelayed(() -> {
                mLEScanner.stopScan(mScanCallback);
                mScanning = false;
                listener.showProgressBar(false);
                if (checkDeviceList() && !isStopped) {
                    listener.showRestartButton(true);
                }
            }, SCAN_PERIOD);

            mLEScanner.startScan(filters, settings, mScanCallback);
            mScanning = true;
            listener.showProgressBar(true);
            listener.showRestartButton(false);
        } else {
            // Bluetooth is off or missing: marks the scan as not running and updates the UI as if
            // it had ended.
            mScanning = false;
            if (mLEScanner != null && isBluetoothEnabled()) mLEScanner.stopScan(mScanCallback);
            listener.showProgressBar(false);
            if (checkDeviceList() && !isStopped) {
                listener.showRestartButton(true);
            }
        }
    }

    /**
     * Exposes the handler holding the timed stop; anything posted or cleared through it shares the
     * queue with scanDevices and mReceiver.
     */
    public Handler getHandler() {
        return mHandler;
    }

    public void setViewModel(SelectDevicesViewModel selectDevicesViewModel) {
        this.selectDevicesViewModel = selectDevicesViewModel;
    }

    /**
     * Does not cancel the pending timed stop; that stop still hides the progress bar, but
     * isStopped keeps it from showing the restart button.
     */
    public void stopScan() {
        if (mLEScanner != null) mLEScanner.stopScan(mScanCallback);
        mScanning = false;
        isStopped = true;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Returns the live list that onScanResult and scanDevices modify.
     */
    public ArrayList<DeviceItem> getDeviceList() {
        return deviceItemList;
    }

    public ArrayList<BluetoothDevice> getDevices() {
        return mDevices;
    }

    public BluetoothDevice getDevice(String address) {
        // Requires isBluetoothEnabled() to have run once so bluetoothAdapter is set.
        return bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Kept by reference, so later changes the caller makes to the list change which addresses are
     * skipped.
     */
    public void setMacAddressList(ArrayList<String> macAddressList) {
        this.macAddressList = macAddressList;
    }

    /**
     * Afterwards onScanResult and mReceiver skip view-model updates, and STATE_ON no longer
     * restarts the scan.
     */
    public void detachViewModel(){
        this.selectDevicesViewModel = null;
    }
}
