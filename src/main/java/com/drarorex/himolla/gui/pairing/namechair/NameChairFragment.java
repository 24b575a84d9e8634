/*
 * Lets the user name a newly paired chair, with the Bluetooth device's own name as the input hint.
 * The view model gets this fragment for events and error callbacks before its receivers are
 * registered and its service is bound. Next validates the input. A valid new name starts a BLE
 * rename with a progress bar, unchanged moves on at once, and invalid or taken shakes an error.
 * validationType is shared by the click handler, a 2-second fallback and onDataWriteCompleted.
 * Whichever of the write completion or the fallback runs first saves the chair and opens the
 * safety instructions.
 */
package com.drarorex.himolla.gui.pairing.namechair;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.safetyInstruction.SafetyInstructionFragment;

public class NameChairFragment extends Fragment implements NameChairListener, NameChairViewModel.ViewEvents {

    private TextView errorTextView;
    private TextView bleErrorTextView;
    /**
     * onAttach runs before onCreateView, so it is already set when onCreateView and setActionBar
     * use it; the host must be a PairingActivity.
     */
    private PairingActivity activity;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    /**
     * TEXT_VALID here marks a rename in flight; onDataWriteCompleted clears it to null so a later
     * completion or fallback does nothing.
     */
    private InputTextValidationType validationType;
    private NameChairViewModel nameChairViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.name_chair, container, false);
        disableBackPressed(view);
        setActionBar();

        this.seekBar = view.findViewById(R.id.seekbar);
        Button nextButton = view.findViewById(R.id.proceed_button_name_chair);
        errorTextView = view.findViewById(R.id.error_text);
        EditText inputEditText = view.findViewById(R.id.inputEditText);
        ImageView clearInput = view.findViewById(R.id.clear_text);
        bleErrorTextView = view.findViewById(R.id.ble_error_text);
        progressBar = view.findViewById(R.id.progress_bar);

        // With no device the hint stays as the layout sets it.
        if (activity.getBluetoothDevice() != null) {
            inputEditText.setHint(activity.getBluetoothDevice().getName());
        }

        clearInput.setOnClickListener(v -> inputEditText.setText(""));
        inputEditText.setOnKeyListener(activity);
        setSeekBar();

        // Scoped to this fragment. The events target and listener are set before registering
        // receivers and binding, so early callbacks have somewhere to go.
        nameChairViewModel = ViewModelProviders.of(this).get(NameChairViewModel.class);
        nameChairViewModel.setViewEvents(this);
        nameChairViewModel.setListener(this);
        nameChairViewModel.registerReceiver();
        nameChairViewModel.bindService();

        nextButton.setOnClickListener(v -> {
            // An empty input means keep the device's current name.
            String input = (inputEditText.getText() == null) ? "" : inputEditText.getText().toString();
            // Stays TEXT_INVALID when there is no device, so the tap shows the invalid-name error.
            validationType = InputTextValidationType.TEXT_INVALID;
            if (activity.getBluetoothDevice() != null) {
                validationType = nameChairViewModel.validateChairName(getContext(), input,
                        activity.getRemoteControl(), activity.getBluetoothDevice().getAddress(),
                        activity.getBluetoothDevice().getName());
            }
            if (validationType == InputTextValidationType.TEXT_VALID) {
                renameBleDevice(input);
            } else if (validationType == InputTextValidationType.TEXT_UNCHANGED) {
                // Validation has already saved the chair under the device's name, so only
                // navigation is left.
                navigateToFragment();
            } else if (validationType == InputTextValidationType.TEXT_INVALID) {
                displayError(R.string.input_text_invalid);
            } else if (validationType == InputTextValidationType.TEXT_TAKEN) {
                displayError(R.string.input_text_taken);
            }
        });

        // request ble enable on error
        bleErrorTextView.setOnClickListener(
                v -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        nameChairViewModel.unregisterReceiver();
    }

    public void setActionBar() {
        activity.hideCancelButton();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_background_bar));
            actionBar.setTitle(R.string.title_name_chair);
            actionBar.show();
        }
    }

    public void setSeekBar() {
        // Max is 3 + 1 = 4 and progress is 3, so the bar sits at the third of four marks; it is
        // disabled so it cannot be dragged.
        int STEP_NUM = 3;
        seekBar.setEnabled(false);
        seekBar.setMax(STEP_NUM + 1);
        seekBar.setProgress(STEP_NUM);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) {
            activity = (PairingActivity) context;
        }
    }

    private void displayError(int error) {
        // While the Bluetooth message is showing, the error text is left as it is, but the shake
        // still plays.
        if (bleErrorTextView.getVisibility() != View.VISIBLE) {
            errorTextView.setText(error);
        }
        // shake animation for error textView
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        errorTextView.startAnimation(shake);
    }

    private void renameBleDevice(final String name) {
        progressBar.setVisibility(View.VISIBLE);

        // A Handler built without a looper posts to this thread's looper, here the main one. After
        // 2000 ms it hides the spinner. If no completion has arrived yet (still TEXT_VALID) and
        // the device is connected, it finishes the step itself.
        new Handler().postDelayed(() ->
                {
                    progressBar.setVisibility(View.GONE);
                    if (validationType == InputTextValidationType.TEXT_VALID && nameChairViewModel.isDeviceConnected()) {
                        onDataWriteCompleted();
                    }
                }
                , 2000);

        // The write's completion returns through the view model as onDataWriteCompleted.
        nameChairViewModel.renameBleDevice(name);
    }

    public void navigateToFragment() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_activity, new SafetyInstructionFragment());
        fragmentTransaction.addToBackStack(null).commit();
    }

    public void disableBackPressed(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) ->
                // back button press disabled;
                event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK);
    }

    @Override
    public void showBleErrorMessage() {
        // Also hides the spinner of any rename in progress; the fallback timer still runs.
        bleErrorTextView.setVisibility(View.VISIBLE);
        bleErrorTextView.setText(R.string.turn_on_bluetooth_message);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void hideErrorMessage() {
        // The Bluetooth and connection messages share this view, so this hides whichever one is
        // shown.
        bleErrorTextView.setVisibility(View.GONE);
    }

    @Override
    public void hideConnectionErrorMessage() {
        bleErrorTextView.setVisibility(View.GONE);
    }

    @Override
    public void showConnectionErrorMessage() {
        // Does not replace an existing message such as the turn-on-Bluetooth prompt.
        if (bleErrorTextView.getVisibility() != View.VISIBLE) {
            bleErrorTextView.setVisibility(View.VISIBLE);
            bleErrorTextView.setText(R.string.disconnected);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDataWriteCompleted() {
        // Only the first of the write completion and the delayed fallback saves the chair and
        // moves on.
        if (validationType != InputTextValidationType.TEXT_VALID) return;
        validationType = null;
        // Saves the list that validateChairName built, with the renamed chair at index 0 as the
        // current chair.
        nameChairViewModel.addChairToDatabase();
        navigateToFragment();
    }
}
