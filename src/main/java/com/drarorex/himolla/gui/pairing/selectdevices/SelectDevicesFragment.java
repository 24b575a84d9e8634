/*
 * Drives the device-selection step. It gets a SelectDevicesViewModel and registers itself as that
 * model's SelectDevicesViewListener. Based on Bluetooth, coarse-location permission and the GPS
 * provider, it either scans or shows the button that lets the user turn the missing piece on. Scan
 * results arrive through onListReady into mDataSet, the list it shares with BluetoothItemsAdapter.
 * Tapping a row stops the scan, animates that row and starts a connection, with an 8.5 s timeout
 * on the view model's handler. When navigateToFragment is called during a pending attempt,
 * scanning is torn down and the firmware-update or name-chair step is shown.
 */
package com.drarorex.himolla.gui.pairing.selectdevices;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.firmwareupdate.FirmwareUpdateFragment;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.namechair.NameChairFragment;
import com.drarorex.himolla.model.DeviceItem;

import java.util.ArrayList;

public class SelectDevicesFragment extends Fragment implements SelectDevicesViewListener
{
    private static final String TAG = SelectDevicesFragment.class.getCanonicalName();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The same list object is handed to the adapter, so every change here must be followed by a
     * notify call.
     */
    private ArrayList<DeviceItem> mDataSet = new ArrayList<>();
    private BluetoothItemsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Adapter position of the last row a connection was started from; its indicator is hidden when
     * another row is tapped. Starts at 0.
     */
    private int previousPosition;
    private SelectDevicesViewModel selectDevicesViewModel;
    private PairingActivity activity;
    private SeekBar seekBar;
    private Button turnOnButton, restartButton,askLocationPermissionButton,turnOnLocationButton;
    private ProgressBar scanningBar;
    /**
     * Address of the last tapped device, passed to FirmwareUpdateFragment under "mac_address".
     */
    private String macAddressOfDevice;
    /**
     * True once coarse location is known to be granted; onResume rescans only when it is true.
     */
    private boolean isGranted;
    /**
     * True from a row tap until the timeout fires or navigateToFragment runs. It blocks a second
     * attempt and lets navigateToFragment act only after a tap.
     */
    private boolean isPressed = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.select_devices, container, false);

        // Views must be looked up first, since setSeekBar and everything after it uses the fields.
        initLayout(view);
        setSeekBar();

        // Scoped to this fragment, so the same view model survives a configuration change.
        selectDevicesViewModel = ViewModelProviders.of(this).get(SelectDevicesViewModel.class);
        // The listener must be set before stopScan below, which calls listener.showProgressBar.
        selectDevicesViewModel.setListener(this);
        selectDevicesViewModel.registerReceiver();
        selectDevicesViewModel.setMacAddressList();
        selectDevicesViewModel.bindService();

        if (selectDevicesViewModel.isBluetoothEnabled())
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the one onRequestPermissionsResult checks; the scan stays
                // stopped until the answer arrives.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                selectDevicesViewModel.stopScan();
            }
            else
            {
                isGranted = true;
                selectDevicesViewModel.scanDevices();
            }
            // With Bluetooth on, the list and scanning bar are shown whether or not permission has
            // been granted yet.
            setVisibility(true);
        }
        else
        {
            selectDevicesViewModel.stopScan();
            setVisibility(false);
        }

        setActionBar();
        setClickListeners();
        // The adapter is created here, so refresh, onResume and the listener callbacks that touch
        // the adapter depend on this having run.
        setupRecyclerView();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1)
        {// If request is cancelled, the result arrays are empty.
            // A grant alone is not enough to scan; the GPS provider must also be on.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                isGranted = true;
                askLocationPermissionButton.setVisibility(View.GONE);
                if(checkLocationStatus())
                {
                    selectDevicesViewModel.scanDevices();
                }
                else
                {
                    selectDevicesViewModel.stopScan();
                    // Only one prompt button is shown at a time: turn-on-location appears only
                    // when neither the Bluetooth button nor the permission button is visible.
                    if (turnOnButton.getVisibility() != View.VISIBLE && askLocationPermissionButton.getVisibility() != View.VISIBLE)
                    {
                        turnOnLocationButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                isGranted = false;
                selectDevicesViewModel.stopScan();
                // The same one-prompt rule applies: the permission button appears only when the
                // other two prompt buttons are hidden.
                if(turnOnButton.getVisibility() != View.VISIBLE && turnOnLocationButton.getVisibility() != View.VISIBLE)
                {
                    askLocationPermissionButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void initLayout(View view)
    {
        turnOnButton = view.findViewById(R.id.turn_on_button);
        restartButton = view.findViewById(R.id.restart_button);
        askLocationPermissionButton = view.findViewById(R.id.ask_permission_button);
        turnOnLocationButton = view.findViewById(R.id.turn_on_location);
        recyclerView = view.findViewById(R.id.recyclerView);
        scanningBar = view.findViewById(R.id.scanning_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        seekBar = view.findViewById(R.id.seekbar);
    }

    public void setClickListeners()
    {
        // Pull-to-refresh empties the list, restarts the scan and stops the spinner right away
        // instead of waiting for results.
        swipeRefreshLayout.setOnRefreshListener(() ->
        {
            mDataSet.clear();
            selectDevicesViewModel.scanDevices();
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        });

        turnOnButton.setOnClickListener(view->{
        // Starts the system enable-Bluetooth request, then checks permission and scans right away
        // without waiting for the user's answer.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),1);
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            else
            {
                isGranted = true;
            }
        mDataSet.clear();
        selectDevicesViewModel.scanDevices();
        adapter.notifyDataSetChanged();
    });

        restartButton.setOnClickListener(view ->
        {
            // Restart and ask-permission behave the same: request the permission when it is
            // missing, otherwise scan.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                selectDevicesViewModel.stopScan();
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            else
            {
                selectDevicesViewModel.scanDevices();
            }
        });

        askLocationPermissionButton.setOnClickListener(view ->
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                selectDevicesViewModel.stopScan();
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            else
            {
                selectDevicesViewModel.scanDevices();
            }
        });

        // Opens the system location settings; on return, onResume checks the GPS provider again.
        turnOnLocationButton.setOnClickListener(view -> startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    public void setupRecyclerView()
    {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Seeds the list with devices the scanner already holds, so a recreated view shows them
        // before new results arrive.
        mDataSet.addAll(selectDevicesViewModel.getBluetoothScanner().getDeviceList());
        Log.d(TAG,"size is = " + mDataSet.size());

        adapter = new BluetoothItemsAdapter(mDataSet, position ->
        {
            if(!isPressed)
            {
                isPressed = true;
                BluetoothItemsAdapter.ViewHolder currentView = (BluetoothItemsAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                BluetoothItemsAdapter.ViewHolder previousView = (BluetoothItemsAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(previousPosition);

                // The previous row may be scrolled off; then there is no indicator to hide.
                if (currentView != null)
                {
                    // The scan is stopped before connecting.
                    if (selectDevicesViewModel.isScanning())
                    {
                        selectDevicesViewModel.stopScan();
                    }

                    // The previous row's indicator is hidden even when the same row is tapped
                    // again, and is then shown once more just below.
                    if (previousView != null) previousView.connectingBar.setVisibility(View.GONE);
                    currentView.connectingBar.setVisibility(View.VISIBLE);
                    currentView.connectingBar.setBackground(getResources().getDrawable(R.drawable.refresh));
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.custom_progress_button);
                    currentView.connectingBar.startAnimation(animation);
                    // Connection attempt times out: mark it failed and allow another selection
                    selectDevicesViewModel.getHandler().postDelayed(() ->
                    {
                            // Runs 8500 ms after the tap unless navigateToFragment or onDestroy
                            // clears the handler first.
                            currentView.connectingBar.setBackground(getResources().getDrawable(R.drawable.refresh_fail));
                            currentView.connectingBar.clearAnimation();
                            // Re-enables taps in the adapter, whose flag was cleared by the tap
                            // that started this attempt.
                            adapter.setClickable();
                            isPressed = false;
                            // getContext() is null once the fragment is detached, and the
                            // disconnect is skipped then.
                            if(getContext()!=null)
                            {
                                selectDevicesViewModel.disconnect();
                            }

                    }, 8500);

                    Log.i(TAG, "Started to Connect");
                    // Updated only when an attempt actually starts, so a tap on a row that is not
                    // laid out leaves it unchanged.
                    previousPosition = position;
                    // The adapter position indexes the scanner's getDevices() list, not mDataSet,
                    // so both lists must keep the same order.
                    selectDevicesViewModel.getBluetoothConnector().connectToChair(selectDevicesViewModel.getBluetoothScanner().getDevices().get(position));
                    macAddressOfDevice = selectDevicesViewModel.getBluetoothScanner().getDevices().get(position).getAddress();
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    public void setActionBar()
    {
        // The cancel button is hidden only when the activity reports this as the first chair.
        if (activity.isFirstChair()) activity.hideCancelButton();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_background_bar));
            actionBar.setTitle(R.string.title_select_device);
            actionBar.show();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof  PairingActivity) activity = (PairingActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the view model to the scanner, which navigateToFragment detaches before
        // leaving.
        selectDevicesViewModel.setViewModel();

        // GPS on: scan only if Bluetooth is on and permission was granted. GPS off with Bluetooth
        // on: clear the list, stop the scan and possibly show the turn-on-location button.
        if(checkLocationStatus())
        {
            turnOnLocationButton.setVisibility(View.GONE);
            if(selectDevicesViewModel.isBluetoothEnabled() && isGranted)
            {
                selectDevicesViewModel.scanDevices();
            }
        }
        else
        {
            if (selectDevicesViewModel.isBluetoothEnabled())
            {
                adapter.clear();
                if (turnOnButton.getVisibility() != View.VISIBLE && askLocationPermissionButton.getVisibility() != View.VISIBLE)
                {
                    turnOnLocationButton.setVisibility(View.VISIBLE);
                }
                selectDevicesViewModel.stopScan();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Receivers and the pending connect timeout go on every destroy, but the scan and its
        // callbacks are stopped only while Bluetooth is on.
        selectDevicesViewModel.unregisterReceiver();
        selectDevicesViewModel.getHandler().removeCallbacksAndMessages(null);
        if (selectDevicesViewModel.isBluetoothEnabled())
        {
            selectDevicesViewModel.stopScan();
            // Also clears anything still queued on the scanner's own handler.
            selectDevicesViewModel.getBluetoothScanner().getHandler().removeCallbacksAndMessages(null);
        }
    }

    public void setSeekBar()
    {
        seekBar.setEnabled(false);
        seekBar.setMax(4);
        // 2 of 4 puts the step indicator halfway.
        seekBar.setProgress(2);
    }

    /**
     * True means Bluetooth is on. The restart button is hidden in both cases; only
     * showRestartButton makes it visible.
     */
    public void setVisibility(boolean isVisible)
    {
        if(isVisible)
        {
            turnOnButton.setVisibility(View.GONE);
            restartButton.setVisibility(View.GONE);
            scanningBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            turnOnButton.setVisibility(View.VISIBLE);
            restartButton.setVisibility(View.GONE);
            scanningBar.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUiVisibility(boolean isBluetoothEnabled)
    {
        setVisibility(isBluetoothEnabled);
    }

    @Override
    public void showProgressBar(boolean showBar)
    {
        // INVISIBLE keeps the bar's layout space, while the restart button uses GONE and gives its
        // space up.
        int visibility = showBar ? View.VISIBLE : View.INVISIBLE;
        scanningBar.setVisibility(visibility);
    }

    @Override
    public void showRestartButton(boolean showButton)
    {
        int visibility = showButton ? View.VISIBLE : View.GONE;
        restartButton.setVisibility(visibility);
    }

    @Override
    public void saveBluetoothDevice()
    {
        // Hands the connector's current device to the activity so later steps can use it.
        activity.setBluetoothDevice(selectDevicesViewModel.getBluetoothConnector().getBluetoothDevice());
    }

    @Override
    public void navigateToFragment()
    {
        // Acts only while a tapped connection is pending; isPressed is reset, so a repeated call
        // does nothing.
        if(isPressed)
        {
            isPressed = false;
            selectDevicesViewModel.stopScan();
            // Removing the pending timeout keeps it from marking the row failed and disconnecting
            // after a successful connect.
            selectDevicesViewModel.getHandler().removeCallbacksAndMessages(null);
            selectDevicesViewModel.getBluetoothScanner().getHandler().removeCallbacksAndMessages(null);
            // Detaching here is undone by setViewModel in onResume if this screen returns.
            selectDevicesViewModel.getBluetoothScanner().detachViewModel();
            mDataSet.clear();
            adapter.notifyDataSetChanged();

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The static ControlUnit state chooses between the firmware update and naming the
            // chair.
            if (selectDevicesViewModel.isUpdateRequired())
            {
                FirmwareUpdateFragment firmwareUpdateFragment = new FirmwareUpdateFragment();

                Bundle bundle = new Bundle();
                bundle.putString("mac_address", macAddressOfDevice);
                firmwareUpdateFragment.setArguments(bundle);

                transaction.replace(R.id.fragment_activity, firmwareUpdateFragment);
            }
            else
            {
                NameChairFragment nameChairFragment = new NameChairFragment();
                transaction.replace(R.id.fragment_activity, nameChairFragment);
            }

            // commitAllowingStateLoss does not throw if the activity state is already saved; the
            // transaction can then be lost when state is restored.
            transaction.addToBackStack(null).commitAllowingStateLoss();
        }
    }

    @Override
    public void onListReady(ArrayList<DeviceItem> list) {
        // The list is refilled in place because the adapter holds this same object.
        mDataSet.clear();
        mDataSet.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the GPS provider is checked, so location from the network provider alone counts as off.
     */
    public boolean checkLocationStatus()
    {
        LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
