/*
 * Shows a chair remote. It has five motion rows whose up and down buttons send a key code through
 * RemoteDeviceViewModel while held, plus a flashlight toggle, a connection indicator and a menu
 * entry. onAttach stores the HomeActivity and registers this fragment for its view events.
 * onCreateView inflates the layout, reads the current chair from SharedPreference, makes this
 * fragment the view model's listener, starts its receiver and service, and prepares the camera for
 * the torch. The view model calls back through RemoteViewListener methods to reveal rows and
 * switch the connection icon. onPause saves the chair, turns the torch off and disconnects unless
 * isReloading is set; onResume reloads the rows, restores the torch and reconnects.
 */
package com.drarorex.himolla.gui.homemenu.remote;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.chairsmanagement.ChairsManagementFragment;
import com.drarorex.himolla.gui.homemenu.settings.WarningFragment;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.KeyCodes;
import com.drarorex.himolla.model.SharedPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RemoteDeviceFragment extends Fragment implements RemoteViewListener, HomeActivity.ViewEvents {

    /**
     * Set in onAttach only when the host is a HomeActivity, and cleared in onDetach;
     * grayOutRemoteUI, setEnabledRemoteUI and showFailIcon test it for null so late view model
     * callbacks do nothing after detach.
     */
    private HomeActivity activity;

    /**
     * Obtained in onCreateView; onDestroy checks it for null because it stays unset if the view
     * was never created.
     */
    private RemoteDeviceViewModel remoteDeviceViewModel;

    /**
     * The number in each name picks the motion row, as the key codes sent show: 1 neck, 2 back, 3
     * foot (leg images), 4 lift, 5 relax.
     */
    private TouchableButton m1UpButton, m2UpButton, m3UpButton, m4UpButton, m5UpButton, m1DownButton,
            m2DownButton, m3DownButton, m4DownButton, m5DownButton;
    private Button flashlightButton, connectionButton, bluetoothRestart, menuButton;
    /**
     * Each image switches to its blue drawable while either button of its row is held and back to
     * the plain one on release.
     */
    private ImageView m1ImageView, m2ImageView, m3ImageView, m4ImageView, m5ImageView;
    /**
     * Row containers; setNeck, setBack, setLeg, setLift and setRelax make them visible, and
     * showRemoteUI(false) hides them all.
     */
    private LinearLayout m1Layout, m2Layout, m3Layout, m4Layout, m5Layout;
    private Toolbar toolbar;

    // FLASH VARIABLES
    private Boolean isTorchOn;
    /**
     * mCameraId is filled only on API M and later. mCameraDevice, mBuilder and mSession are filled
     * only by the camera callbacks after initOldVersionCamera opens the camera, so on M and later
     * they stay null when passed to turnOnOrOffFlashLight.
     */
    private CameraManager mCameraManager;
    private String mCameraId;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mBuilder;
    private CameraCaptureSession mSession;

    /**
     * isConnecting is set by tryToConnect and cleared by showConnectedIcon; while it is true,
     * showFailIcon leaves the progress animation running. isReloading makes onPause skip the
     * disconnect, and onPause then resets it to false, so each set covers one pause only. Both are
     * public static and so shared by every instance.
     */
    public static boolean isConnecting, isReloading;

    private Chair currentChair;

    private View parentView;
    /**
     * The same five rows in m1 to m5 order, so hiding, graying and enabling can loop instead of
     * naming each row.
     */
    private ArrayList<LinearLayout> mLayoutList;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.remote_screen, container, false);

        toolbar = parentView.findViewById(R.id.toolbar);
        // setToolBar reads the current chair from SharedPreference through activity, so it depends
        // on onAttach having run first.
        setToolBar();

        // This chair is what connectToDevice, loadUI and the name comparison in onPause work on.
        currentChair = SharedPreference.getInstance().getCurrentChair(activity);

        initLayout(parentView);

        // Listener is set before registerReceiver and bindService so that callbacks caused by them
        // can already reach this fragment.
        remoteDeviceViewModel = ViewModelProviders.of(this).get(RemoteDeviceViewModel.class);
        remoteDeviceViewModel.setListener(this);
        remoteDeviceViewModel.registerReceiver();
        remoteDeviceViewModel.bindService();

        // Must be set before initCameraForTorch, which reads the camera id list or opens a camera
        // through it.
        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        initCameraForTorch();

        // The torch flag starts off each time the view is created, whatever state the torch had
        // before.
        isTorchOn = false;

        setClickListeners();

        // With Bluetooth off, showRemoteUI(false) hides every row, shows the restart button and
        // disables the connection button instead of reading the firmware.
        if (remoteDeviceViewModel.isBluetoothEnabled()){
            remoteDeviceViewModel.readFirmwareVersion();
        }
        else {
            showRemoteUI(false);
        }

        return parentView;
    }

    private void initLayout(View view) {
        m1Layout = view.findViewById(R.id.m1_layout);
        m2Layout = view.findViewById(R.id.m2_layout);
        m3Layout = view.findViewById(R.id.m3_layout);
        m4Layout = view.findViewById(R.id.m4_layout);
        m5Layout = view.findViewById(R.id.m5_layout);

        mLayoutList = new ArrayList<>();
        mLayoutList.add(m1Layout);
        mLayoutList.add(m2Layout);
        mLayoutList.add(m3Layout);
        mLayoutList.add(m4Layout);
        mLayoutList.add(m5Layout);

        bluetoothRestart = view.findViewById(R.id.bluetooth_restart);

        m1UpButton = view.findViewById(R.id.m1_up_button);
        m2UpButton = view.findViewById(R.id.m2_up_button);
        m3UpButton = view.findViewById(R.id.m3_up_button);
        m4UpButton = view.findViewById(R.id.m4_up_button);
        m5UpButton = view.findViewById(R.id.m5_up_button);

        m1DownButton = view.findViewById(R.id.m1_down_button);
        m2DownButton = view.findViewById(R.id.m2_down_button);
        m3DownButton = view.findViewById(R.id.m3_down_button);
        m4DownButton = view.findViewById(R.id.m4_down_button);
        m5DownButton = view.findViewById(R.id.m5_down_button);

        flashlightButton = view.findViewById(R.id.flash_button);
        menuButton = view.findViewById(R.id.menu_button);
        connectionButton = view.findViewById(R.id.connecting_bar);

        m1ImageView = view.findViewById(R.id.m1_image);
        m2ImageView = view.findViewById(R.id.m2_image);
        m3ImageView = view.findViewById(R.id.m3_image);
        m4ImageView = view.findViewById(R.id.m4_image);
        m5ImageView = view.findViewById(R.id.m5_image);
    }

    /**
     * Each motion button returns true on ACTION_DOWN, so it also receives the matching ACTION_UP.
     * A key code is sent while the button is pressed, and stopDataTransfer runs on release, or on
     * ACTION_CANCEL when the pager takes the gesture. performClick is called on release so
     * accessibility services still see a click. Any other action returns false.
     */
    private void setClickListeners() {
        // showDialog only warns when the device lacks a camera flash; the flag still flips and the
        // view model is still asked to switch the torch afterwards.
        flashlightButton.setOnClickListener(view -> {
            showDialog();
            isTorchOn = !isTorchOn;
            remoteDeviceViewModel.turnOnOrOffFlashLight(mCameraManager, mBuilder, mCameraId, mSession, isTorchOn);
            activity.vibrate();
        });

        m1UpButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    activity.vibrate();
                    m1UpButton.setBackground(getResources().getDrawable(R.drawable.button_up_glow));
                    m1ImageView.setBackground(getResources().getDrawable(R.drawable.neck_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.neckUp);
                    return true;
                }
                // ACTION_CANCEL falls through to the ACTION_UP case, so an interrupted press
                // restores the drawables and stops the transfer exactly like a release.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m1UpButton.setBackground(getResources().getDrawable(R.drawable.button_up));
                    m1ImageView.setBackground(getResources().getDrawable(R.drawable.neck));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }
            return false;
        });

        m2UpButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    activity.vibrate();
                    m2UpButton.setBackground(getResources().getDrawable(R.drawable.button_up_glow));
                    m2ImageView.setBackground(getResources().getDrawable(R.drawable.back_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.backUp);
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m2UpButton.setBackground(getResources().getDrawable(R.drawable.button_up));
                    m2ImageView.setBackground(getResources().getDrawable(R.drawable.back));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }
            return false;
        });

        m3UpButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    m3UpButton.setBackground(getResources().getDrawable(R.drawable.button_up_glow));
                    m3ImageView.setBackground(getResources().getDrawable(R.drawable.leg_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.footUp);
                    activity.vibrate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m3UpButton.setBackground(getResources().getDrawable(R.drawable.button_up));
                    m3ImageView.setBackground(getResources().getDrawable(R.drawable.leg));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }
            return false;
        });

        m4UpButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    m4UpButton.setBackground(getResources().getDrawable(R.drawable.button_up_glow));
                    m4ImageView.setBackground(getResources().getDrawable(R.drawable.lift_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.liftUp);
                    activity.vibrate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m4UpButton.setBackground(getResources().getDrawable(R.drawable.button_up));
                    m4ImageView.setBackground(getResources().getDrawable(R.drawable.lift));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }
            return false;
        });

        m5UpButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    m5UpButton.setBackground(getResources().getDrawable(R.drawable.button_up_glow));
                    m5ImageView.setBackground(getResources().getDrawable(R.drawable.relax_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.relaxUp);
                    activity.vibrate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m5UpButton.setBackground(getResources().getDrawable(R.drawable.button_up));
                    m5ImageView.setBackground(getResources().getDrawable(R.drawable.relax));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }
            return false;
        });

        // Down buttons use the button_down drawables but light the same blue row image as the up
        // buttons of their row.
        m1DownButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    m1DownButton.setBackground(getResources().getDrawable(R.drawable.button_down_glow));
                    m1ImageView.setBackground(getResources().getDrawable(R.drawable.neck_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.neckDown);
                    activity.vibrate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m1DownButton.setBackground(getResources().getDrawable(R.drawable.button_down));
                    m1ImageView.setBackground(getResources().getDrawable(R.drawable.neck));
                    view.performClick();
                    remoteDeviceViewModel.stopDataTransfer();
                    return true;
                }
            }
            return false;
        });

        m2DownButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    m2DownButton.setBackground(getResources().getDrawable(R.drawable.button_down_glow));
                    m2ImageView.setBackground(getResources().getDrawable(R.drawable.back_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.backDown);
                    activity.vibrate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m2DownButton.setBackground(getResources().getDrawable(R.drawable.button_down));
                    m2ImageView.setBackground(getResources().getDrawable(R.drawable.back));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }

            return false;
        });

        m3DownButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    // view is the touched button itself, so this sets the same background that the
                    // release branch resets on m3DownButton.
                    view.setBackground(getResources().getDrawable(R.drawable.button_down_glow));
                    m3ImageView.setBackground(getResources().getDrawable(R.drawable.leg_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.footDown);
                    activity.vibrate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m3DownButton.setBackground(getResources().getDrawable(R.drawable.button_down));
                    m3ImageView.setBackground(getResources().getDrawable(R.drawable.leg));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }
            return false;
        });

        m4DownButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    view.setBackground(getResources().getDrawable(R.drawable.button_down_glow));
                    m4ImageView.setBackground(getResources().getDrawable(R.drawable.lift_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.liftDown);
                    activity.vibrate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m4DownButton.setBackground(getResources().getDrawable(R.drawable.button_down));
                    m4ImageView.setBackground(getResources().getDrawable(R.drawable.lift));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }
            return false;
        });

        m5DownButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    view.setBackground(getResources().getDrawable(R.drawable.button_down_glow));
                    m5ImageView.setBackground(getResources().getDrawable(R.drawable.relax_blue));
                    remoteDeviceViewModel.sendDataToDevice(KeyCodes.relaxDown);
                    activity.vibrate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:{
                    m5DownButton.setBackground(getResources().getDrawable(R.drawable.button_down));
                    m5ImageView.setBackground(getResources().getDrawable(R.drawable.relax));
                    remoteDeviceViewModel.stopDataTransfer();
                    view.performClick();
                    return true;
                }
            }
            return false;
        });

        // Opens the system prompt to turn Bluetooth on. Request code 1 is also used for the camera
        // permission, but permission results arrive in onRequestPermissionsResult, a separate
        // callback.
        bluetoothRestart.setOnClickListener(view -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1));

        // The chair is saved before leaving so the stored list holds its latest state, and the
        // view model's handler is removed before this fragment is replaced.
        menuButton.setOnClickListener(view -> {
            saveCurrentChair();
            ChairsManagementFragment fragment = new ChairsManagementFragment();
            remoteDeviceViewModel.removeHandler();
            activity.replaceFragment(fragment, null);
        });

        // When Bluetooth is on, connectToDevice runs here, and if the device still reports no
        // connection tryToConnect calls it again with the progress animation. The toolbar stays
        // enabled only while disconnected, so tapping it can retry.
        connectionButton.setOnClickListener(view -> {
            if (remoteDeviceViewModel.isBluetoothEnabled()) {
                remoteDeviceViewModel.connectToDevice(currentChair);
            }
            if (!remoteDeviceViewModel.isDeviceConnected()) {
                tryToConnect();
                toolbar.setEnabled(true);
            } else {
                toolbar.setEnabled(false);
            }
        });

        // Same retry logic as the connection button, reached by tapping the toolbar.
        toolbar.setOnClickListener(view -> {
            if (remoteDeviceViewModel.isBluetoothEnabled()) {
                remoteDeviceViewModel.connectToDevice(currentChair);
            }
            if (!remoteDeviceViewModel.isDeviceConnected()) {
                tryToConnect();
                toolbar.setEnabled(true);
            } else {
                toolbar.setEnabled(false);
            }
        });
    }

    /**
     * Reloads currentChair from SharedPreference and shows its name; refreshRemoteFragment calls
     * it again when the chosen chair may have changed.
     */
    public void setToolBar() {
        TextView chairName = toolbar.findViewById(R.id.chair_name);

        currentChair = SharedPreference.getInstance().getCurrentChair(activity);

        chairName.setText(currentChair.getName());
    }

    /**
     * Below API M it either requests the camera permission or opens the camera through
     * initOldVersionCamera. On M and later it only stores the first id from the camera list, so no
     * camera device or session is opened.
     */
    public void initCameraForTorch() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is what onRequestPermissionsResult checks before retrying
                    // initOldVersionCamera.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    initOldVersionCamera();
                }
            } else {
                mCameraId = mCameraManager.getCameraIdList()[0];
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * remoteDeviceViewModel.init decides whether a flash can be used. Then the permission is
     * checked again and camera "0" is opened. Setup continues asynchronously in
     * MyCameraDeviceStateCallback; the null handler makes its callbacks run on the calling
     * thread's looper.
     */
    public void initOldVersionCamera() throws CameraAccessException {
        if (remoteDeviceViewModel.init(mCameraManager)) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                return;
            }

            mCameraManager.openCamera("0", new MyCameraDeviceStateCallback(), null);
        } else {
            Toast.makeText(activity, "Flash not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only request code 1 is handled, and only its first result is read. A grant opens the camera
     * through initOldVersionCamera; a denial or an empty result array shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    initOldVersionCamera();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(activity, "Permission is not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The current chair is saved only if the stored selection still has the same name. For
     * example, if another chair was picked elsewhere meanwhile, the names differ and nothing is
     * written. The torch is turned off but isTorchOn stays true so onResume can turn it back on.
     */
    @Override
    public void onPause() {
        super.onPause();

        Chair chair = SharedPreference.getInstance().getCurrentChair(activity);

        if (currentChair.getName().equals(chair.getName())) {
            saveCurrentChair();
        }

        if (isTorchOn) {
            remoteDeviceViewModel.turnOnOrOffFlashLight(mCameraManager, mBuilder, mCameraId, mSession, false);
        }
        // Unless a reload was flagged, the connection is dropped on every pause; onResume
        // reconnects through tryToConnect.
        if (!isReloading) {
            remoteDeviceViewModel.disconnect();
            remoteDeviceViewModel.close();
        }

        isReloading = false;
    }

    /**
     * Unregisters the receiver registered in onCreateView, then releases any camera opened for the
     * torch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (remoteDeviceViewModel != null){
            remoteDeviceViewModel.unregisterReceiver();
        }

        close();
    }

    /**
     * Reloads the current chair, finds it in the stored list with indexOf, which relies on Chair
     * equality, and writes it back at that index. For example, in a list [A, B, C] where the
     * current chair equals B, index 1 is replaced. With -1 the list is saved unchanged.
     */
    private void saveCurrentChair() {
        currentChair = SharedPreference.getInstance().getCurrentChair(activity);
        ArrayList<Chair> chairList = SharedPreference.getInstance().loadChairs(activity);
        int position = chairList.indexOf(currentChair);
        if (position != -1)
            chairList.set(position, currentChair);
        SharedPreference.getInstance().saveChairs(activity, chairList);
    }

    /**
     * Acts only when both device and session exist, which happens only on the pre-M path once
     * onOpened and onConfigured have both run.
     */
    private void close() {
        if (mCameraDevice != null && mSession != null) {
            mSession.close();

            mCameraDevice.close();
            mCameraDevice = null;
            mSession = null;
        }
    }

    /**
     * These row callbacks only make a row visible; rows are hidden only by showRemoteUI(false) or
     * by the layout itself.
     */
    @Override
    public void setBack() {
        m2Layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLeg() {
        m3Layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLift() {
        m4Layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setNeck() {
        m1Layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setRelax() {
        m5Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Rows are rebuilt through loadUI before the connection state is checked, so the row callbacks
     * run first.
     */
    @Override
    public void onResume() {
        super.onResume();

        remoteDeviceViewModel.loadUI(currentChair);
        // The torch that onPause turned off comes back with the screen.
        if (isTorchOn) {
            remoteDeviceViewModel.turnOnOrOffFlashLight(mCameraManager, mBuilder, mCameraId, mSession, true);
        }

        // If already connected it skips reconnecting and just enables the rows, shows the
        // connected icon and may show the new-chair message; otherwise tryToConnect grays the rows
        // until a connection is made.
        if (remoteDeviceViewModel.isBluetoothEnabled()) {
            remoteDeviceViewModel.readFirmwareVersion();
            if (!remoteDeviceViewModel.isDeviceConnected()) {
                tryToConnect();
            } else {
                setEnabledRemoteUI();
                showConnectedIcon();
                displaySecurityMessage();
            }
        }
        else {
            showRemoteUI(false);
        }
    }

    /**
     * Registering for view events lets HomeActivity reach this fragment through the ViewEvents
     * interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
            activity.setViewEvents(this);
        }
    }

    /**
     * Checks only the system flash feature and shows an error dialog; it does not stop the torch
     * toggle that follows.
     */
    private void showDialog() {
        if (!activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

            alertDialog.setTitle("Error");
            alertDialog.setMessage("Your device doesn't support flash light!");

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    (dialog, which) -> dialog.dismiss());

            alertDialog.show();
        }
    }

    /**
     * true re-enables the connection button, hides the restart button and asks the view model to
     * reveal the chair's rows. false hides every row, leaves the flashlight visible, stops the
     * progress animation and shows a disabled Bluetooth-off icon.
     */
    @Override
    public void showRemoteUI(boolean show) {
        if (show) {
            connectionButton.setEnabled(true);
            bluetoothRestart.setVisibility(View.INVISIBLE);
            remoteDeviceViewModel.loadUI(currentChair);
        } else {
            flashlightButton.setVisibility(View.VISIBLE);

            for (LinearLayout layout : mLayoutList) {
                layout.setVisibility(View.GONE);
            }

            bluetoothRestart.setVisibility(View.VISIBLE);
            connectionButton.clearAnimation();
            connectionButton.setBackground(getResources().getDrawable(R.drawable.bt_off));
            connectionButton.setEnabled(false);
        }
    }

    /**
     * Dims each row to half opacity and disables its direct children, so the motion buttons ignore
     * touches while connecting.
     */
    @Override
    public void grayOutRemoteUI() {
        if (activity != null) {
            for (LinearLayout layout : mLayoutList) {
                layout.setAlpha(0.5f);
                for (int i = 0; i < layout.getChildCount(); i++) {
                    layout.getChildAt(i).setEnabled(false);
                }
            }
        }
    }

    /**
     * Undoes grayOutRemoteUI: full opacity and every direct child of each row enabled again.
     */
    @Override
    public void setEnabledRemoteUI() {
        if (activity != null) {
            for (LinearLayout layout : mLayoutList) {
                layout.setAlpha(1f);
                for (int i = 0; i < layout.getChildCount(); i++) {
                    layout.getChildAt(i).setEnabled(true);
                }
            }
        }
    }

    /**
     * Clearing the reference is what the activity null checks in the callbacks rely on.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }

    /**
     * Returns early when the fragment is detached or not added, since getResources needs an
     * attached fragment. The fail icon replaces the progress animation only while Bluetooth is on
     * and no tryToConnect attempt is pending.
     */
    @Override
    public void showFailIcon() {
        if (activity == null || !isAdded()) {
            return;
        }

        if (remoteDeviceViewModel.isBluetoothEnabled() && !isConnecting ) {
            connectionButton.clearAnimation();
            connectionButton.setBackground(getResources().getDrawable(R.drawable.refresh_fail));
        }
    }

    /**
     * Swaps in the refresh icon and starts the progress animation on it; showConnectedIcon,
     * showFailIcon and showRemoteUI(false) are what stop it.
     */
    @Override
    public void showProgressBar() {
        connectionButton.setBackground(getResources().getDrawable(R.drawable.refresh));

        Animation progressBar = AnimationUtils.loadAnimation(getContext(), R.anim.custom_progress_button);
        connectionButton.startAnimation(progressBar);
    }

    /**
     * Ends the connecting state, so later failures may show the fail icon again.
     */
    @Override
    public void showConnectedIcon() {
        connectionButton.clearAnimation();
        connectionButton.setBackground(getResources().getDrawable(R.drawable.connected));
        isConnecting = false;
    }

    /**
     * Grays the rows and sets isConnecting before calling connectToDevice, so the UI is in its
     * connecting state when the result arrives. With Bluetooth off it falls back to the
     * Bluetooth-off UI instead.
     */
    @Override
    public void tryToConnect() {
        if (remoteDeviceViewModel.isBluetoothEnabled()) {
            showProgressBar();
            grayOutRemoteUI();

            isConnecting = true;
            remoteDeviceViewModel.connectToDevice(currentChair);
        } else {
            showRemoteUI(false);
        }
    }

    /**
     * Unlike tryToConnect, it does not check Bluetooth, gray the rows or set isConnecting; it only
     * shows progress and connects.
     */
    @Override
    public void newConnection() {
        showProgressBar();
        remoteDeviceViewModel.connectToDevice(currentChair);
    }

    /**
     * Runs only for a chair flagged as new by PairingActivity. It shows a dialog at the top of the
     * screen that any swipe on the warning view cancels, and whose more-info text opens
     * WarningFragment. The flag is then cleared so the message appears once per new chair.
     */
    @Override
    public void displaySecurityMessage() {
        if (PairingActivity.isNewChair){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

            View view = getLayoutInflater().inflate(R.layout.dialog_layout, ((ViewGroup) parentView), false);
            builder.setView(view);

            final AlertDialog securityDialog = builder.create();

            // The window animation has to be set on the created dialog before it is shown to take
            // effect.
            Objects.requireNonNull(securityDialog.getWindow()).getAttributes().windowAnimations = R.style.DialogThemeHome;

            Window window = securityDialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.TOP);

                // Every swipe direction does the same thing, so any fling on the warning dismisses
                // it.
                view.findViewById(R.id.warning_view).setOnTouchListener(new OnSwipeTouchListener(activity) {
                    public void onSwipeTop() {
                        securityDialog.cancel();
                    }

                    public void onSwipeRight() {
                        securityDialog.cancel();
                    }

                    public void onSwipeLeft() {
                        securityDialog.cancel();
                    }

                    public void onSwipeBottom() {
                        securityDialog.cancel();
                    }

                });

            TextView moreInfoText = view.findViewById(R.id.more_info);

            // Opens the warning details in place of this fragment without closing the dialog
            // first.
            moreInfoText.setOnClickListener(v -> {
                WarningFragment warningFragment = new WarningFragment();
                activity.replaceFragment(warningFragment, null);
            });


        }
        securityDialog.show();
        // The dialog is cancelled automatically after 100000L ms, that is 100 seconds.
        new Handler().postDelayed(securityDialog::cancel, 100000L);
            // Clearing the flag stops later resumes from showing the message again.
            PairingActivity.isNewChair = false;
        }
    }

    /**
     * Only the toolbar name is refreshed; the rows and the connection are not reloaded.
     */
    @Override
    public void refreshRemoteFragment() {
        setToolBar();
    }

    /**
     * Pre-M torch setup. onOpened builds a preview request with auto-exposure on, points it at a
     * SurfaceTexture-backed Surface sized to the smallest output size from the view model, and
     * starts a capture session. onDisconnected and onError do nothing.
     */
    class MyCameraDeviceStateCallback extends CameraDevice.StateCallback {

        SurfaceTexture mSurfaceTexture;

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCameraDevice = camera;

            try {
                mBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

                List<Surface> outputs = new ArrayList<>();
                mSurfaceTexture = new SurfaceTexture(1);

                // Choosing the smallest size keeps the buffer small, since the surface only
                // receives frames while the torch request repeats.
                Size size = remoteDeviceViewModel.getSmallestSize(mCameraDevice.getId(),mCameraManager);
                mSurfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());

                Surface surface = new Surface(mSurfaceTexture);
                outputs.add(surface);
                mBuilder.addTarget(surface);

                // Session setup finishes in MyCameraCaptureSessionStateCallback, which is what
                // fills mSession.
                camera.createCaptureSession(outputs, new MyCameraCaptureSessionStateCallback(), null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {

        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {

        }
    }

    /**
     * Stores the configured session in mSession, where turnOnOrOffFlashLight and close use it, and
     * starts a repeating request from mBuilder so the camera keeps streaming. A failed
     * configuration leaves mSession null.
     */
    class MyCameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

        MyCameraCaptureSessionStateCallback() {
        }

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            mSession = session;
            try {
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {

        }
    }
}
