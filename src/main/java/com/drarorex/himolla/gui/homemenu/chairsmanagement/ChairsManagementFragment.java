/*
 * Lists the saved chairs and switches the connection to the chair the user taps. The first row is
 * treated as the current chair and just reloads the remote. Any other row drops the current
 * connection and shows a spinning indicator. After 1.5 s it binds the service and connects by the
 * chair's saved MAC address; after 7.5 s it marks the attempt failed unless
 * `navigateToRemoteScreen` has cleared `handler` first. On success the chosen chair moves to the
 * front of the list and is saved as current. While Bluetooth is off, the list is replaced by a
 * button that asks the system to enable it.
 */
package com.drarorex.himolla.gui.homemenu.chairsmanagement;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.chair_details.ChairDetailsFragment;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.SharedPreference;

import java.util.ArrayList;

public class ChairsManagementFragment extends Fragment implements ChairViewListener {

    private static final String TAG = ChairsManagementFragment.class.getCanonicalName();
    /**
     * A static flag shared by all instances and by other code. It is set while a connection
     * attempt is pending, and cleared on timeout, on resume, after navigation, and when the
     * Bluetooth button is tapped.
     */
    public static boolean isPressed = false;

    private RecyclerView recyclerView;
    private ImageView backButton;
    private Button addButton;
    private Button bluetoothRestart;
    private TextView title;
    private HomeActivity activity;
    private ChairsManagementViewModel chairsManagementViewModel;
    /**
     * The row last tapped. -1 means none yet, and in that state `navigateToRemoteScreen` does
     * nothing.
     */
    private int selectedPosition = -1;
    private ArrayList<Chair> mDataSet;
    private PairedChairsAdapter adapter;
    private Chair currentChair;
    /**
     * The row whose connecting indicator was shown last, so it can be hidden when another row is
     * tapped or the error view clears.
     */
    private int previousPosition = -1;
    /**
     * Carries only the failure timeout, so `navigateToRemoteScreen` can cancel it without touching
     * anything else.
     */
    private final Handler handler = new Handler();

    public ChairsManagementFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paired_chairs_list, container, false);
        initLayout(view);
        // `initLayout` has already fetched the view model; this returns the same fragment-scoped
        // instance.
        chairsManagementViewModel = ViewModelProviders.of(this).get(ChairsManagementViewModel.class);
        addButton.setOnClickListener(v -> chairsManagementViewModel.addNewChair(activity));
        return view;
    }

    private void initLayout(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        backButton = view.findViewById(R.id.back_button);
        addButton = view.findViewById(R.id.add_button);
        title = view.findViewById(R.id.title);
        bluetoothRestart = view.findViewById(R.id.bluetooth_restart);
        bluetoothRestart.setOnClickListener(v -> {
            isPressed = false;
            // Asks the system to turn Bluetooth on, using request code 1.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        });
        chairsManagementViewModel = ViewModelProviders.of(this).get(ChairsManagementViewModel.class);
        // The receivers and the listener are in place before the service is bound, so early
        // Bluetooth events reach this fragment.
        chairsManagementViewModel.registerReceiver();
        chairsManagementViewModel.setListener(this);
        chairsManagementViewModel.bindService();
        setToolbar();
        if (chairsManagementViewModel.isBluetoothEnabled()) {
            setupRecyclerView();
        } else {
            showErrorMessage();
        }
        // Runs whichever branch was taken, so the list is filled even while the Bluetooth error
        // hides it.
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Reloaded from preferences on every setup. This same list backs the adapter and is what
        // `moveCurrentChairToTopOfChairList` edits and saves.
        mDataSet = SharedPreference.getInstance().loadChairs(activity);
        Log.d(TAG, "chair list size = " + mDataSet.size());
        adapter = new PairedChairsAdapter(mDataSet, position -> {
            this.selectedPosition = position;
            // Row 0 holds the current chair, because successful connections move the chosen chair
            // there. Tapping it reloads the remote without reconnecting.
            if(position == 0) {
                activity.reloadRemote();
            } else {
                PairedChairsAdapter.ViewHolder holder =
                        (PairedChairsAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    // The existing connection is dropped before a new one is attempted.
                    chairsManagementViewModel.disconnect();
                    chairsManagementViewModel.close();
                    ChairsManagementFragment.isPressed = true;
                    // Hides the indicator of the previously tapped row so only one row shows
                    // progress.
                    if (previousPosition != -1) {
                        PairedChairsAdapter.ViewHolder previousHolder = (PairedChairsAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(previousPosition);
                        Log.i(TAG, "View holder: " + previousHolder);
                        if (previousHolder != null) {
                            previousHolder.connectingBar.setVisibility(View.GONE);
                        }
                    }
                    previousPosition = holder.getAdapterPosition();
                    holder.connectingBar.setVisibility(View.VISIBLE);
                    holder.connectingBar.setBackground(getResources().getDrawable(R.drawable.refresh));
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.custom_progress_button);
                    holder.connectingBar.startAnimation(animation);
                    // After 7500 ms the attempt is marked failed and clicks are enabled again,
                    // unless the connection succeeded first.
                    handler.postDelayed(() -> {
                        // `getContext()` is null once the fragment is detached, and `getResources`
                        // would then fail.
                        if(getContext() != null) {
                            holder.connectingBar.setBackground(getResources().getDrawable(R.drawable.refresh_fail));
                            holder.connectingBar.clearAnimation();
                            adapter.setClickable();
                            ChairsManagementFragment.isPressed = false;
                            chairsManagementViewModel.disconnect();
                            chairsManagementViewModel.close();
                        }
                    }, 7500);

                    // Posted on a separate Handler, so clearing `handler` does not cancel it. For
                    // a tap at 0 s, the connection starts at 1.5 s and the failure is shown at 7.5
                    // s unless success arrives in between.
                    new Handler().postDelayed(() -> {
                        if(getContext() != null) {
                            if (chairsManagementViewModel.isBluetoothEnabled()) {
                                chairsManagementViewModel.bindService();
                                BluetoothDevice device =
                                        chairsManagementViewModel.getBluetoothScanner().getDevice(mDataSet.get(position).getBluetoothMacAddress());
                                currentChair = mDataSet.get(position);
                                chairsManagementViewModel.getBluetoothConnector().connectToChair(device);
                            }
                        }
                    }, 1500);
                }
            }
        }, position -> {
            // The info button opens the details only for a row that is laid out.
            PairedChairsAdapter.ViewHolder holder = (PairedChairsAdapter.ViewHolder)
                    recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                moveToChairDetail(mDataSet.get(position));
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void setToolbar() {
        // The activity decides where back leads from this screen.
        backButton.setOnClickListener(v -> activity.backFromChairManagement());
        title.setText(getString(R.string.paired_chairs_title));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending-connection flag left over from before the fragment was paused is cleared.
        isPressed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(chairsManagementViewModel != null) {
            chairsManagementViewModel.unregisterReceiver();
        }
    }

    @Override
    public void showErrorMessage() {
        // Hides the list and offers the button that requests Bluetooth.
        recyclerView.setVisibility(View.GONE);
        bluetoothRestart.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideErrorMessage() {
        bluetoothRestart.setVisibility(View.GONE);
        // Rebuilds the list and adapter from preferences, which also makes rows tappable again,
        // then hides the last row's connecting indicator.
        setupRecyclerView();
        recyclerView.setVisibility(View.VISIBLE);
        PairedChairsAdapter.ViewHolder holder = (PairedChairsAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(previousPosition);
        if(holder != null) {
            holder.connectingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void navigateToRemoteScreen() {
        // Only a chair other than the first is reordered. For example, tapping row 2 moves that
        // chair to index 0 and saves it as current.
        if(selectedPosition != 0 && selectedPosition != -1) {
            PairingActivity.isNewChair = true;
            moveCurrentChairToTopOfChairList();
        }
        if(selectedPosition != -1) {
            // Cancels the pending failure timeout so the failure icon does not appear after
            // success.
            handler.removeCallbacksAndMessages(null);
            activity.reloadRemote();
            isPressed = false;
        }
    }

    @Override
    public void moveCurrentChairToTopOfChairList() {
        if (mDataSet != null) {
            // `remove(int)` removes by position. With [A, B, C], `selectedPosition` 2 and
            // `currentChair` C, the list becomes [C, A, B]. Both the current chair and the whole
            // list are saved.
            mDataSet.remove(selectedPosition);
            mDataSet.add(0, currentChair);
            SharedPreference.getInstance().setCurrentChair(activity, currentChair);
            SharedPreference.getInstance().saveChairs(activity, mDataSet);
        }
    }

    @Override
    public void moveToChairDetail(Chair chair) {
        // The chosen chair travels under "currentChair", and the activity swaps the details screen
        // in.
        ChairDetailsFragment chairDetailFragment = new ChairDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("currentChair", chair);
        activity.replaceFragment(chairDetailFragment, bundle);
    }
}
