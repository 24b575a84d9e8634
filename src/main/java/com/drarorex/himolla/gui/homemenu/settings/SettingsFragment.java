/*
 * Shows the settings screen: the app version, a vibration switch, links to safety instructions and
 * a website, and a reference-drive entry that is enabled only for some control-unit models. On
 * creation it wires a SettingsViewModel to the Bluetooth connector, asks it to read the model
 * number, and registers itself as the SettingsListener, so the connector can call
 * setVisibilityOfReferenceLayout. The hosting HomeActivity, captured in onAttach, supplies
 * fragment navigation and the stored vibration state.
 */
package com.drarorex.himolla.gui.homemenu.settings;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.settings.referencedrive.ReferenceDriveFragment;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.service.BluetoothConnector;

public class SettingsFragment extends Fragment implements SettingsListener {

    private TextView title;
    private TextView versionNumberText;
    private RelativeLayout safetyInstructionLayout;
    private RelativeLayout homeLayout;
    private RelativeLayout referenceLayout;

    /**
     * Null unless the fragment is attached to a HomeActivity; onCreateView, the click handlers and
     * setVersionName all use it.
     */
    private HomeActivity activity;
    private SettingsViewModel settingsViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_screen, container, false);
        settingsViewModel = ViewModelProviders.of(this).get(SettingsViewModel.class);

        // Receiver registration and service binding come before the model-number read, and all
        // three go through the same connector.
        settingsViewModel.registerReceiver();
        settingsViewModel.bindService();
        settingsViewModel.readModelNumber();
        settingsViewModel.setListener(this);

        title = view.findViewById(R.id.title);
        versionNumberText = view.findViewById(R.id.version_number);
        safetyInstructionLayout = view.findViewById(R.id.safety_instruction_layout);
        homeLayout = view.findViewById(R.id.home_layout);
        referenceLayout = view.findViewById(R.id.reference_layout);
        // Starts disabled; only setVisibilityOfReferenceLayout enables it, once the model number
        // matches.
        referenceLayout.setEnabled(false);
        setClickListeners();

        SwitchCompat switchCompat = view.findViewById(R.id.switch_vibration_mode);
        // The switch starts from the activity's current vibration state, and each toggle writes
        // the new value to shared preferences straight away.
        switchCompat.setChecked(activity.isVibrationOn());
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) ->
                SharedPreference.getInstance().setVibrationState(activity, isChecked));

        setVersionName();
        setToolbar();

        BluetoothConnector connector = new BluetoothConnector();
        connector.setSettingsListener(this);

        return view;
    }

    @Override
    public void setVisibilityOfReferenceLayout() {
        // Only the two CU165 model numbers allow a reference drive; the other models, and a chair
        // whose model number has not been read yet, leave it disabled and dimmed.
        if (ControlUnit.modelNumber.equals(ControlUnit.newCu165ModelNumber) || ControlUnit.modelNumber.equals(ControlUnit.oldCu165ModelNumber)) {
            referenceLayout.setEnabled(true);
            referenceLayout.setAlpha(1.0f);
        } else {
            referenceLayout.setEnabled(false);
            referenceLayout.setAlpha(0.5f);
        }
    }

    private void setClickListeners() {
        safetyInstructionLayout.setOnClickListener(view -> {
            WarningFragment warningFragment = new WarningFragment();
            activity.replaceFragment(warningFragment, null);
        });
        homeLayout.setOnClickListener(view -> {
            // Opens the address in whichever app handles ACTION_VIEW for that URI.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.furniture-maker.example/"));
            startActivity(browserIntent);
        });

        referenceLayout.setOnClickListener(view -> {
            ReferenceDriveFragment referenceDriveFragment = new ReferenceDriveFragment();
            activity.replaceFragment(referenceDriveFragment, null);
        });
    }

    private void setVersionName() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The version label is the app_version string followed by the package's versionName.
            // If the package is not found, the error is only logged and the text is left unset.
            String versionText = getString(R.string.app_version) + pInfo.versionName;
            versionNumberText.setText(versionText);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setToolbar() {
        title.setText(getString(R.string.settings_title));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            this.activity = (HomeActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in onDestroy, matching the registration made in onCreateView.
        settingsViewModel.unregisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment as the listener again each time it resumes.
        settingsViewModel.setListener(this);
    }
}
