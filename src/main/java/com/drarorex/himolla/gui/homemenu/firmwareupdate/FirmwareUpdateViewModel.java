/*
 * Holds a BluetoothScanner and a BluetoothConnector made with the view model, so they live as long
 * as the fragment's view model, and starts or aborts the Nordic DFU service. Devices are looked up
 * by MAC address through the scanner, and connections go through the connector. updateFirmware
 * targets whatever address the connector holds in its static mDeviceAddress, so a connection must
 * have set it first. Receivers are registered on the application context and are removed only
 * through unregisterReceiver.
 */
package com.drarorex.himolla.gui.homemenu.firmwareupdate;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothScanner;
import com.drarorex.himolla.service.DfuService;

public class FirmwareUpdateViewModel extends AndroidViewModel {
    private BluetoothConnector bluetoothConnector;
    private BluetoothScanner bluetoothScanner;

    public FirmwareUpdateViewModel(Application application) {
        super(application);

        bluetoothConnector = new BluetoothConnector();
        bluetoothScanner = new BluetoothScanner();
    }

    /**
     * Both helpers register on the application context, so registration does not depend on the
     * fragment's context.
     */
    void registerReceiver() {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver() {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    /**
     * The same view listener goes to both helpers, so either can switch the screen's error view.
     */
    public void setListener(FirmwareUpdateViewListener listener) {
        bluetoothScanner.setFirmwareUpdateViewListener(listener);
        bluetoothConnector.setFirmwareUpdateViewListener(listener);
    }

    boolean isBluetoothEnabled() {
        return bluetoothScanner.isBluetoothEnabled();
    }

    boolean isDeviceConnected() {
        return bluetoothConnector.isDeviceConnected();
    }

    /**
     * currentChair must not be null here, since its MAC address is read directly; the fragment
     * calls this only when it has a chair.
     */
    void connectToDevice(Chair currentChair) {
        BluetoothDevice bluetoothDevice = bluetoothScanner.getDevice(currentChair.getBluetoothMacAddress());
        bluetoothConnector.connectToChair(bluetoothDevice);
    }

    void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    /**
     * Builds an android.resource URI from the package name and ControlUnit.getUpdateFile(), then
     * starts the DFU service for the connector's current address. The zip MIME type with TYPE_AUTO
     * leaves the library to work out what the archive contains. The device name is read from the
     * scanner's lookup, so that lookup must return a device. It returns true once the service is
     * started, and the fragment stores that as isUpdated.
     */
    boolean updateFirmware() {
        BluetoothDevice bleDevice = bluetoothScanner.getDevice(BluetoothConnector.mDeviceAddress);
        final Uri fileUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplication().getPackageName() + "/" + ControlUnit.getUpdateFile());

        final Intent service = new Intent(getApplication(), DfuService.class);
        service.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, BluetoothConnector.mDeviceAddress);
        service.putExtra(DfuService.EXTRA_DEVICE_NAME, bleDevice.getName());
        service.putExtra(DfuService.EXTRA_FILE_MIME_TYPE, DfuService.MIME_TYPE_ZIP);
        service.putExtra(DfuService.EXTRA_FILE_TYPE, DfuService.TYPE_AUTO);
        service.putExtra(DfuService.EXTRA_FILE_URI, fileUri);
        getApplication().startService(service);
        return true;
    }

    void connectUsingMacAddress(String macAddressOfDevice) {
        BluetoothDevice bluetoothDevice = bluetoothScanner.getDevice(macAddressOfDevice);
        bluetoothConnector.connectToChair(bluetoothDevice);
    }

    /**
     * Sends the abort whether or not an update is running; the fragment calls it only while its
     * isUpdating flag is set.
     */
    void abortUpdate() {
        Intent abortAction = new Intent(DfuService.BROADCAST_ACTION);
        // The running update listens for the abort on the library's local broadcast.
        abortAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_ABORT);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(abortAction);
    }

    /**
     * Does nothing when there is no chair or the chair has no MAC address, so callers may pass
     * null.
     */
    void unPairWithDevice(Chair currentChair) {
        if (currentChair != null && currentChair.getBluetoothMacAddress() != null) {
            BluetoothDevice bluetoothDevice = bluetoothScanner.getDevice(currentChair.getBluetoothMacAddress());
            bluetoothConnector.unPairWithDevice(bluetoothDevice);
        }
    }

    /**
     * Same guard as unPairWithDevice: a null chair or missing MAC address skips pairing.
     */
    void pairWithDevice(Chair currentChair) {
        if (currentChair != null && currentChair.getBluetoothMacAddress() != null) {
            BluetoothDevice bluetoothDevice = bluetoothScanner.getDevice(currentChair.getBluetoothMacAddress());
            bluetoothConnector.pairWithDevice(bluetoothDevice);
        }
    }

    /**
     * Clears the helpers' general listeners, which are separate from the view listener set by
     * setListener; the fragment calls this right after binding the service.
     */
    void cancelListener() {
        bluetoothScanner.setListener(null);
        bluetoothConnector.setListener(null);
    }
}
