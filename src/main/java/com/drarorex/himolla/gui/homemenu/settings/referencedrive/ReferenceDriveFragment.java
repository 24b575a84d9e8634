/*
 * Drives the reference run screen: a hold-to-run button sends the reference command to the current
 * chair over Bluetooth for as long as it is pressed. Error texts replace or dim that button when
 * Bluetooth is off or the chair is not connected. The fragment creates a ReferenceDriveViewModel,
 * registers itself as its ReferenceListener, then registers receivers and binds the service, so
 * Bluetooth state changes come back through the four listener callbacks. A safety dialog opens
 * each time the view is created, and refusing or cancelling it leaves the screen.
 */
package com.drarorex.himolla.gui.homemenu.settings.referencedrive;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;

import java.util.Objects;

public class ReferenceDriveFragment extends Fragment implements ReferenceListener {

    private ReferenceDriveViewModel referenceDriveViewModel;

    /**
     * Set in onAttach only when the host is a HomeActivity; the back button, vibration and the
     * safety dialog all use it, so under another host it stays null.
     */
    private HomeActivity activity;

    private TextView title;
    private TextView bleErrorTextView;
    private TextView connectionErrorTextView;
    private TextView referenceInfoTextView;
    private LinearLayout referenceButtonLayout;

    private ImageView backButton;
    private TextView showInfo;

    private ImageView referenceIcon;
    private TextView referenceIconText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.reference_layout, container, false);

        referenceDriveViewModel = ViewModelProviders.of(this).get(ReferenceDriveViewModel.class);
        // The listener is set before the receivers and the service start, so any state callback
        // they trigger already has this fragment to update.
        referenceDriveViewModel.setListener(this);
        referenceDriveViewModel.registerReceiver();
        referenceDriveViewModel.bindService();

        initLayout(view);
        setClickListeners();
        setToolbar();
        // Called on every view creation, so the user must accept the safety notice again each time
        // this screen is opened.
        displayAlertDialog();

        return view;
    }

    private void initLayout(View view) {

        title = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back_button);
        showInfo = view.findViewById(R.id.show_info);
        bleErrorTextView = view.findViewById(R.id.ble_error_text);
        connectionErrorTextView = view.findViewById(R.id.connection_error_text);
        referenceInfoTextView = view.findViewById(R.id.reference_info_text);
        referenceButtonLayout = view.findViewById(R.id.reference_button_layout);

        referenceIcon = view.findViewById(R.id.reference_icon);
        referenceIconText = view.findViewById(R.id.reference_icon_text);
    }

    /**
     * Suppressed because the touch listener calls performClick itself on release.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setClickListeners() {

        backButton.setOnClickListener(v ->  activity.onBackPressed());
        showInfo.setOnClickListener(v -> displayAlertDialog());

        // Press starts sending the reference command; release or a cancelled touch stops it.
        referenceButtonLayout.setOnTouchListener((v, motionEvent) -> {

            int action = motionEvent.getAction();

            switch (action) {

                case MotionEvent.ACTION_DOWN:

                    activity.vibrate();
                    referenceButtonLayout.setBackgroundResource(R.drawable.button_border_blue);
                    referenceIcon.setImageResource(R.drawable.reference_icon_blue);
                    referenceIconText.setTextColor(getResources().getColor(R.color.colorBlue));
                    // Sending starts on touch down and keeps going until the matching up or cancel
                    // event calls stopDataTransfer.
                    referenceDriveViewModel.sendDataToDevice();

                    return true;

                case MotionEvent.ACTION_CANCEL:
                // Cancel is handled like release, so the transfer also stops when the gesture is
                // taken away from this view, for example by a scrolling parent.
                case MotionEvent.ACTION_UP:

                    referenceButtonLayout.setBackgroundResource(R.drawable.button_border);
                    referenceIcon.setImageResource(R.drawable.reference_icon);
                    referenceIconText.setTextColor(getResources().getColor(R.color.colorWhite));
                    referenceDriveViewModel.stopDataTransfer();
                    // Reporting the release as a click lets accessibility services treat the
                    // layout as a clickable button.
                    v.performClick();
                    return true;

                // Move events return false.
                default:
                    return false;
            }
        });

        // Opens the system prompt that asks the user to turn Bluetooth on, with request code 1.
        bleErrorTextView.setOnClickListener(view -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1));

        // The connection error is only shown while Bluetooth is on; a tap on it retries.
        connectionErrorTextView.setOnClickListener(view -> referenceDriveViewModel.connectToDevice());
    }

    /**
     * The info link is hidden while the dialog is up and shown again only on accept, so a second
     * dialog cannot be opened from it. Refusing, or cancelling with back or an outside tap, both
     * leave the screen through the activity's back handling.
     */
    private void displayAlertDialog() {

        showInfo.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(R.string.safety_title);
        alertDialogBuilder.setIcon(R.drawable.attention);
        alertDialogBuilder.setMessage(R.string.safety_message_on_reference);
        alertDialogBuilder.setPositiveButton(R.string.accept, (dialog, which) ->{
            dialog.dismiss();
            showInfo.setVisibility(View.VISIBLE);
        });
        alertDialogBuilder.setNegativeButton(R.string.refuse, (dialogInterface, i) -> {
            activity.onBackPressed();
        } );
        alertDialogBuilder.setOnCancelListener(dialogInterface -> {
            activity.onBackPressed();
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Applies the DialogTheme animations to this dialog's window; requireNonNull fails at once
        // if the dialog has no window.
        Objects.requireNonNull(alertDialog.getWindow()).getAttributes().windowAnimations = R.style.DialogTheme;
        alertDialog.show();
    }

    private void setToolbar() {
        title.setText(R.string.reference_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof HomeActivity)
            activity = (HomeActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreateView and goes to the same view model, so both the
        // scanner's and the connector's receivers are removed.
        referenceDriveViewModel.unregisterReceiver();
    }

    /**
     * With Bluetooth off, both the info text and the whole button are hidden, so no command can be
     * started.
     */
    @Override
    public void showBleErrorMessage() {

        bleErrorTextView.setVisibility(View.VISIBLE);
        referenceInfoTextView.setVisibility(View.GONE);
        referenceButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the info text and the button's visibility but not its enabled state; a greyed-out
     * button from a connection error stays dim until hideConnectionErrorMessage runs.
     */
    @Override
    public void hideBleErrorMessage() {

        bleErrorTextView.setVisibility(View.GONE);
        referenceInfoTextView.setVisibility(View.VISIBLE);
        referenceButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideConnectionErrorMessage() {

        connectionErrorTextView.setVisibility(View.GONE);
        referenceInfoTextView.setVisibility(View.VISIBLE);
        enableReferenceButton();
    }

    @Override
    public void showConnectionErrorMessage() {

        // The check keeps the connection error from appearing next to the Bluetooth error, since
        // no connection can be made while Bluetooth is off.
        if(referenceDriveViewModel.isBluetoothEnabled()) {
            connectionErrorTextView.setVisibility(View.VISIBLE);
            referenceInfoTextView.setVisibility(View.GONE);
            greyOutReferenceButton();
        }
    }

    /**
     * Dims the button to 20 percent opacity and disables it; a disabled view does not pass touches
     * to its touch listener, so no command is sent.
     */
    private void greyOutReferenceButton() {

        referenceButtonLayout.setAlpha(0.2f);
        referenceButtonLayout.setEnabled(false);
    }

    private void enableReferenceButton() {

        referenceButtonLayout.setAlpha(1f);
        referenceButtonLayout.setEnabled(true);
    }
}
