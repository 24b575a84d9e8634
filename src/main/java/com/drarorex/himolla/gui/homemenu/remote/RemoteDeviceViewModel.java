/*
 * Sits between the remote-control screen and the Bluetooth layer, and also holds camera helpers
 * for the phone's flashlight. setListener must run first: it stores the RemoteViewListener and
 * hands it to both the scanner and the connector, so scan and connection events reach the same
 * screen that loadUI and connectToDevice update. connectToDevice looks up the chair's device by
 * MAC address, then arms a five-second timeout on the shared Handler before asking the connector
 * to connect. removeHandler cancels that timeout along with any delayed sends, and most other
 * methods forward directly to the connector.
 */
package com.drarorex.himolla.gui.homemenu.remote;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.bluetooth.BluetoothDevice;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Size;

import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothLeService;
import com.drarorex.himolla.service.BluetoothScanner;

/***
 * This class is used as the middle man between RemoteDeviceFragment and BluetoothConnector
 * used to provide interaction between them
 */
public class RemoteDeviceViewModel extends AndroidViewModel {
    private static final String TAG = RemoteDeviceViewModel.class.getSimpleName();
    /**
     * Set only through setListener. loadUI and connectToDevice call it without a null check, so
     * setListener must run before them.
     */
    private RemoteViewListener listener;
    private BluetoothScanner bluetoothScanner = new BluetoothScanner();
    private BluetoothConnector bluetoothConnector = new BluetoothConnector();
    /**
     * Created on the thread that builds this view model. It is shared by the connection timeout
     * and the delayed sends, so removeHandler clears both.
     */
    private Handler mHandler = new Handler();

    public RemoteDeviceViewModel(Application application) {
        super(application);
    }

    /**
     * Reads camera "0" and reports whether it has a flash unit; camera access failures propagate
     * to the caller.
     */
    boolean init(CameraManager manager) throws CameraAccessException {
        CameraCharacteristics chars = manager.getCameraCharacteristics("0");
        boolean available = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        Log.d(TAG, "is flash available ? " + available);
        return available;
    }

    void turnOnOrOffFlashLight(CameraManager manager, CaptureRequest.Builder builder, String cameraId, CameraCaptureSession captureSession, boolean switchFlashlightOn) {
        try {
            // From API 23 the torch is switched directly by camera id, and the builder and session
            // go unused. On older releases the flash mode is set on the builder and pushed as a
            // repeating request on the open session, so both must be live. Any failure is printed
            // and swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setTorchMode(cameraId, switchFlashlightOn);
            } else {
                if (switchFlashlightOn) {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    captureSession.setRepeatingRequest(builder.build(), null, null);
                } else {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    captureSession.setRepeatingRequest(builder.build(), null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Size getSmallestSize(String cameraId, CameraManager manager) throws CameraAccessException {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
        if ((outputSizes == null) || (outputSizes.length == 0)) {
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }
        // Starts from the first size and replaces it with any size that is no wider and no taller.
        // For 1920x1080, 640x480 and 800x400 the result is 640x480, because 800 is wider than 640.
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    void loadUI(Chair chair) {
        Log.i("TEST:", "Remote ID:" + chair.getRemoteControl().getId());
        // Each function flagged true in the remote's function map enables the matching control
        // through the listener; a false flag leaves that control as it is.
        Boolean hasBackFunction = chair.getRemoteControl().getFunctions().get("Back");
        if (hasBackFunction) {
            listener.setBack();
        }

        Boolean hasLegFunction = chair.getRemoteControl().getFunctions().get("Leg");
        if (hasLegFunction) {
            listener.setLeg();
        }

        Boolean hasLiftFunction = chair.getRemoteControl().getFunctions().get("Lift");
        if (hasLiftFunction) {
            listener.setLift();
        }

        Boolean hasNeckFunction = chair.getRemoteControl().getFunctions().get("Neck");
        if (hasNeckFunction) {
            listener.setNeck();
        }

        Boolean hasRelaxFunction = chair.getRemoteControl().getFunctions().get("Relax");
        if (hasRelaxFunction) {
            listener.setRelax();
        }
    }

    /**
     * Registers the scanner and connector receivers against the application context;
     * unregisterReceiver undoes both in the same order.
     */
    void registerReceiver() {
        bluetoothScanner.registerReceiver(getApplication());
        bluetoothConnector.registerReceiver(getApplication());
    }

    void unregisterReceiver() {
        bluetoothScanner.unregisterReceiver(getApplication());
        bluetoothConnector.unregisterReceiver(getApplication());
    }

    void setListener(RemoteViewListener listener) {
        this.listener = listener;
        this.bluetoothScanner.setBluetoothListener(listener);
        this.bluetoothConnector.setConnectionListener(listener);
    }

    boolean isBluetoothEnabled() {
        return bluetoothScanner.isBluetoothEnabled();
    }

    boolean isDeviceConnected() {
        return bluetoothConnector.isDeviceConnected();
    }

    /***
     * First searches for a device that has the same bluetooth mac address with selected chair's
     * bluetooth address. When device is found, then bluetooth connector handles the connection.
     *
     * @param chair selected chair
     */
    void connectToDevice(Chair chair) {
        Log.i(TAG, "Chair Name: " + chair.getName());
        Log.i(TAG, "Bluetooth device Address:" + chair.getBluetoothMacAddress());

        final BluetoothDevice device = bluetoothScanner.getDevice(chair.getBluetoothMacAddress());
        if (device != null) {
            Log.i(TAG, "Bluetooth Device has been found");
            // If the connector still reports no connection after 5000 ms, the screen's connecting
            // flag is cleared and the remote is shown as failed and greyed out.
            mHandler.postDelayed(() -> {
                if (!isDeviceConnected()) {
                    RemoteDeviceFragment.isConnecting = false;
                    listener.showFailIcon();
                    listener.grayOutRemoteUI();
                }
            }, 5000);
            // The timeout is posted before the connect call, so it fires even if the connection
            // never completes.
            bluetoothConnector.connectToChair(device);
        } else {
            // With no scan match, no connection is attempted and the failure is shown at once.
            Log.i(TAG, "Bluetooth Device could not find in range");
            listener.showFailIcon();
            listener.grayOutRemoteUI();
        }
    }

    /***
     * Remove all the handler action
     */
    void removeHandler() {
        mHandler.removeCallbacksAndMessages(null);
    }

    void sendDataToDevice(byte[] data) {
        if (BluetoothLeService.isNewUpdated) {
            // While BluetoothLeService.isNewUpdated is set, each send waits 500 ms on the Handler;
            // otherwise it goes out immediately.
            mHandler.postDelayed(() -> bluetoothConnector.sendDataToDevice(data), 500);
        } else {
            bluetoothConnector.sendDataToDevice(data);
        }
    }

    void stopDataTransfer() {
        bluetoothConnector.stopDataTransfer();
    }

    void disconnect() {
        bluetoothConnector.disconnect();
    }

    void bindService() {
        bluetoothConnector.bindService(getApplication());
    }

    void readFirmwareVersion() {
        bluetoothConnector.readFirmwareVersion();
    }

    void close() {
        bluetoothConnector.close();
    }
}
