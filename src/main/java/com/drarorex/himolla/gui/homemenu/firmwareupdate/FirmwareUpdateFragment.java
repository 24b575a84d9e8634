/*
 * Shows the chair's firmware version, makes sure the chair is connected over Bluetooth, and runs a
 * firmware update through the Nordic DFU library, showing its progress as the library calls back.
 * onCreateView wires the view model to this fragment, registers the Bluetooth receivers and binds
 * the service, then registers the DFU progress listener. The connection check either shows the
 * version at once or starts a connection with a delayed failure check. The static flags isUpdating
 * and isStopped link the update path to the error paths: showErrorMessage and onDestroy abort an
 * update in flight and set isStopped, and hideErrorMessage reads and clears it. During an update
 * the window ignores touches and the back key is swallowed until the update completes or fails.
 */
package com.drarorex.himolla.gui.homemenu.firmwareupdate;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.namechair.NameChairFragment;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.service.BluetoothLeService;

import java.text.MessageFormat;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpdateFragment extends Fragment implements FirmwareUpdateViewListener, DfuProgressListener {
    private Button updateButton;
    private ImageView backButton;
    public ProgressBar progressBar;
    public ProgressBar indeterminateProgressBar;
    public TextView progressTextView;
    public TextView updateWarningTextView;
    private TextView title;
    private TextView currentFirmwareVersionText;
    private RelativeLayout currentFirmwareLayout;
    private Toolbar toolbar;
    private Button turnOnBluetoothButton;
    private Button pairButton;
    private ImageView pairImageView;
    private Button proceedBtn;
    private PairingActivity pairingActivity;
    /**
     * Set when an update in flight is cut off by an error or by destruction. The next
     * hideErrorMessage then shows the reconnect button instead of the update button and clears the
     * flag. It is static, so it outlives this fragment instance.
     */
    public static boolean isStopped;
    /**
     * Filled from the arguments in isChairConnected. The chair is preferred for connecting, and
     * the MAC address is used only when no chair was passed.
     */
    private Chair currentChair;
    private String macAddressOfDevice;
    private FirmwareUpdateViewModel firmwareUpdateViewModel;
    private LinearLayout stepBarLayout;
    private SeekBar seekBar;
    /**
     * True when no update is required or once the DFU service has been started; updateFirmware
     * does nothing while it is true.
     */
    private boolean isUpdated = false;
    /**
     * Static, true from the update tap until completion, error or an error message. It decides
     * whether showErrorMessage and onDestroy abort the update, and whether checkFirmwareVersion
     * restores the update button's alpha.
     */
    public static boolean isUpdating;
    /**
     * Runs the delayed connection check; onDestroy removes all of its pending callbacks.
     */
    private Handler handler = new Handler();
    private View line;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_firmware_screen, container, false);
        initLayout(view);
        setLayout();
        setToolbar();
        setClickListeners();
        // The view model hands this fragment to both its scanner and its connector, which report
        // Bluetooth problems through showErrorMessage and hideErrorMessage.
        firmwareUpdateViewModel.setListener(this);
        firmwareUpdateViewModel.registerReceiver();
        firmwareUpdateViewModel.bindService();
        firmwareUpdateViewModel.cancelListener();

        // Matched by the unregister call in onDestroy, so DFU callbacks only reach this instance
        // while it exists.
        DfuServiceListenerHelper.registerProgressListener(getContext(), this);

        // The version is shown at once only when already connected; otherwise isChairConnected has
        // started a connection and the delayed check or hideErrorMessage refreshes the version
        // later.
        if (isChairConnected()) {
            checkFirmwareVersion();
        }

        return view;
    }

    private void setLayout() {
        // In the pairing flow the step bar spans the bottom with 64 px margins on every side.
        // Elsewhere it gets zero height and is invisible, so it takes no space.
        if (getContext() instanceof PairingActivity) {
            stepBarLayout.setVisibility(View.VISIBLE);
            setSeekBar();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.setMargins(64, 64, 64, 64);
            stepBarLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(32, 0, 32, 64);
            stepBarLayout.setLayoutParams(layoutParams);
            stepBarLayout.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * The seek bar is a read-only step indicator: progress 3 of a 0 to 4 range marks this step in
     * pairing.
     */
    private void setSeekBar() {
        seekBar.setEnabled(false);
        seekBar.setMax(4);
        seekBar.setProgress(3);
    }

    private void initLayout(View view) {
        // The view model is scoped to this fragment, so it is created on first request and reused
        // after a configuration change of this fragment.
        firmwareUpdateViewModel = ViewModelProviders.of(this).get(FirmwareUpdateViewModel.class);
        toolbar = view.findViewById(R.id.toolbar);
        title = view.findViewById(R.id.title);
        updateButton = view.findViewById(R.id.update_button);
        backButton = view.findViewById(R.id.back_button);
        progressBar = view.findViewById(R.id.progress_bar);
        progressTextView = view.findViewById(R.id.progress_textview);
        updateWarningTextView = view.findViewById(R.id.update_warning);
        indeterminateProgressBar = view.findViewById(R.id.indeterminate_progressbar);
        currentFirmwareLayout = view.findViewById(R.id.current_firmware_version_layout);
        currentFirmwareVersionText = view.findViewById(R.id.current_firmware_version);
        line = view.findViewById(R.id.line);
        turnOnBluetoothButton = view.findViewById(R.id.bluetooth_restart);
        pairButton = view.findViewById(R.id.reconnect_button);
        pairImageView = view.findViewById(R.id.pair_imageview);
        proceedBtn = view.findViewById(R.id.proceed_button);
        stepBarLayout = view.findViewById(R.id.stepbar_layout);
        seekBar = view.findViewById(R.id.seekbar);
    }

    /**
     * Returns true only when Bluetooth is on and the device is already connected. If Bluetooth is
     * on but not connected, it starts a connection by chair, or by MAC address when there is no
     * chair, and returns false. If the device is still not connected 200 ms later, it shows the
     * no-connection error. If Bluetooth is off, it shows the turn-on message and returns false.
     */
    private boolean isChairConnected() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentChair = (Chair) bundle.getSerializable("update_firmware");
            macAddressOfDevice = (String) bundle.getSerializable("mac_address");
        }
        if (firmwareUpdateViewModel.isBluetoothEnabled()) {
            if (firmwareUpdateViewModel.isDeviceConnected()) {
                return true;
            } else {
                if (currentChair != null) {
                    firmwareUpdateViewModel.connectToDevice(currentChair);
                } else {
                    firmwareUpdateViewModel.connectUsingMacAddress(macAddressOfDevice);
                }
                // Give the connection attempt a moment before reporting it as failed.
                handler.postDelayed(() -> {
                    if (!firmwareUpdateViewModel.isDeviceConnected()) {
                        showErrorMessage(R.string.no_connection);
                        // This refreshes the version text and button state even though
                        // showErrorMessage has just hidden them, so they are current when
                        // hideErrorMessage shows them again.
                        checkFirmwareVersion();
                    }
                }, 200);

            }
        } else {
            showErrorMessage(R.string.turn_on_bluetooth_message);
        }
        return false;
    }

    /**
     * Shows ControlUnit.firmwareVersion as "V.<n>", so version 12 shows as "V.12". When no update
     * is required, the button is dimmed to 0.2, disabled, and isUpdated is set so a tap does
     * nothing. A version of -1 replaces the text with the no-firmware message. In the remaining
     * case the button is enabled but keeps its alpha while an update runs, so the dimmed look of a
     * running update is not undone.
     */
    private void checkFirmwareVersion() {
        int lastFirmwareVersion = ControlUnit.firmwareVersion;
        String version = String.format("V.%s", lastFirmwareVersion);
        currentFirmwareVersionText.setText(version);
        if (!ControlUnit.isUpdateRequired()) {
            isUpdated = true;
            updateButton.setEnabled(false);
            updateButton.setAlpha(0.2f);
        } else {
            if (lastFirmwareVersion == -1) {
                isUpdated = false;
                currentFirmwareVersionText.setText(getString(R.string.no_firmware));
                updateButton.setEnabled(true);
                updateButton.setAlpha(1f);
            } else {
                isUpdated = false;

                updateButton.setEnabled(true);
                if (!isUpdating){
                    updateButton.setAlpha(1f);
                }

            }

        }

    }

    private void setClickListeners() {
        backButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        updateButton.setOnClickListener(v -> updateFirmware());
        // Asks the system to turn Bluetooth on, using request code 1.
        turnOnBluetoothButton.setOnClickListener(v -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1));
        proceedBtn.setOnClickListener(v -> navigateFragment());
        pairButton.setOnClickListener(v -> {
            // The view model skips pairing when there is no chair or no MAC address; the connect
            // attempt still runs, falling back to the stored MAC address.
            firmwareUpdateViewModel.pairWithDevice(currentChair);
            if (currentChair != null) {
                firmwareUpdateViewModel.connectToDevice(currentChair);
            } else {
                firmwareUpdateViewModel.connectUsingMacAddress(macAddressOfDevice);
            }
        });
    }

    /**
     * Replaces the pairing container with the naming step and keeps this screen on the back stack.
     * commitAllowingStateLoss lets this run even after the activity has saved its state, at the
     * risk of the change being lost on restore.
     */
    private void navigateFragment() {
        if (getActivity() != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_activity, new NameChairFragment());
            fragmentTransaction.addToBackStack(null).commitAllowingStateLoss();
        }
    }

    private void updateFirmware() {
        // The order matters. Touches are blocked and isUpdating is set before the service starts,
        // so an early error callback sees the update as running. isUpdated then takes the view
        // model's result, which is always true, so later taps are ignored.
        if (!isUpdated) {
            blockScreen();
            isUpdating = true;
            showProgressBar();
            isUpdated = firmwareUpdateViewModel.updateFirmware();
        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        progressTextView.setVisibility(View.VISIBLE);
        indeterminateProgressBar.setVisibility(View.VISIBLE);
        updateButton.setAlpha(0.2f);
        updateButton.setEnabled(false);
    }

    @Override
    public void showErrorMessage(int stringResId) {
        if (isUpdating) {
            firmwareUpdateViewModel.abortUpdate();
            firmwareUpdateViewModel.unPairWithDevice(currentChair);
            isStopped = true;
        }
        unBlockScreen();
        turnOnBluetoothButton.setVisibility(View.VISIBLE);
        turnOnBluetoothButton.setText(stringResId);
        updateButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
        pairImageView.setVisibility(View.GONE);
        indeterminateProgressBar.setVisibility(View.GONE);
        updateWarningTextView.setVisibility(View.GONE);
        currentFirmwareLayout.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        isUpdating = false;
    }

    private void blockScreen() {
        // FLAG_NOT_TOUCHABLE makes the whole activity window ignore touches until unBlockScreen
        // clears it; key events such as back still arrive.
        if (getActivity() != null) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void unBlockScreen() {
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public void hideErrorMessage() {
        turnOnBluetoothButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        if (progressBar.getVisibility() != View.VISIBLE) {
            updateButton.setAlpha(1f);
        }
        currentFirmwareLayout.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
        if (isAdded()) {
            checkFirmwareVersion();
        }
        if (isStopped) {
            pairButton.setVisibility(View.VISIBLE);
            pairButton.setText(R.string.connection_lost);
            currentFirmwareLayout.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            isStopped = false;
            unBlockScreen();
            enableBackPressed(getView());
        } else {
            pairButton.setVisibility(View.GONE);
        }
    }

    /**
     * In HomeActivity the fragment's own toolbar shows the title. Any other host is used through
     * pairingActivity from onAttach, so such a host must be a PairingActivity. There, the cancel
     * button is hidden for the first chair and the activity's action bar shows the title with no
     * up arrow.
     */
    public void setToolbar() {
        if (getContext() instanceof HomeActivity) {
            toolbar.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.firmware_update_title));

        } else {
            toolbar.setVisibility(View.GONE);
            if (pairingActivity.isFirstChair()) {
                pairingActivity.hideCancelButton();
            }
            ActionBar actionBar = pairingActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(getString(R.string.firmware_update_title));
                actionBar.show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the pairing host so setToolbar and the DFU callbacks can change its cancel button
        // and action bar.
        if (context instanceof PairingActivity) {
            pairingActivity = (PairingActivity) context;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // No DFU callback or delayed connection check reaches the screen once it is gone, and the
        // window takes touches again.
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), this);
        handler.removeCallbacksAndMessages(null);
        unBlockScreen();
        // The view model is null only if the fragment is destroyed before onCreateView ran.
        if (firmwareUpdateViewModel != null) {
            // Only an update still in flight is aborted. Its chair is unpaired when known, and
            // isStopped is left set for the next screen's hideErrorMessage.
            if (isUpdating){
                isStopped = true;
                firmwareUpdateViewModel.abortUpdate();
                if (currentChair!=null){
                firmwareUpdateViewModel.unPairWithDevice(currentChair);}
                firmwareUpdateViewModel.unregisterReceiver();
            }
        }

    }

    @Override
    public void onDeviceConnecting(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_connecting));
        if (getContext() instanceof PairingActivity) {
            pairingActivity = (PairingActivity) getContext();
            pairingActivity.hideCancelButton();
        }
        disableBackPressed(getView());
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {

    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_connecting));
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_initializing));
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_initializing));
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        // The version shown is ControlUnit.lastVersion, the firmware being written, not the
        // chair's current version.
        progressTextView.setText(String.format("%s %s", getString(R.string.dfu_status_uploading), ControlUnit.lastVersion));
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        progressTextView.setText(String.format("%s %s", getString(R.string.dfu_status_uploading), ControlUnit.lastVersion));
        // The library's percent drives the determinate bar directly.
        progressBar.setProgress(percent);
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        progressTextView.setText(getString(R.string.dfu_status_validating));
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {

    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        currentFirmwareVersionText.setText(MessageFormat.format("v.{0}", ControlUnit.lastVersion));
        indeterminateProgressBar.setVisibility(View.INVISIBLE);
        updateWarningTextView.setVisibility(View.GONE);
        pairImageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        isUpdating = false;
        unBlockScreen();
        enableBackPressed(getView());
        if (getContext() instanceof PairingActivity) {
            proceedBtn.setVisibility(View.VISIBLE);
            progressTextView.setText(getString(R.string.pair_your_decice_description));
        } else {
            progressTextView.setText(getString(R.string.pair_your_decice_description_without_proceed));
        }
        updateButton.setVisibility(View.GONE);
        BluetoothLeService.isNewUpdated = true;

    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        // An aborted update leaves the screen usable, as a failed one does.
        onError(deviceAddress, 0, 0, null);
        // Set after onError so the aborted text replaces the error text.
        progressTextView.setText(getString(R.string.dfu_status_aborted));
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        isUpdating = false;
        if (isAdded()) {
            progressTextView.setText(getString(R.string.dfu_status_error));
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            indeterminateProgressBar.setVisibility(View.INVISIBLE);
            updateWarningTextView.setVisibility(View.INVISIBLE);
            updateButton.setEnabled(true);
            updateButton.setAlpha(1f);
            isUpdated = false;
            unBlockScreen();
            enableBackPressed(getView());
            if (getContext() instanceof PairingActivity && !pairingActivity.isFirstChair()) {
                pairingActivity.showCancelButton();
            }
        }
    }

    /**
     * The view must be focused to receive key events. The listener returns true for back key-down,
     * consuming it so the activity never handles back, while every other key passes through.
     */
    public void disableBackPressed(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK);
    }

    /**
     * Returning false for every key lets back reach the activity again; focus is taken so this
     * listener replaces the swallowing one.
     */
    public void enableBackPressed(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> false);
    }
}
