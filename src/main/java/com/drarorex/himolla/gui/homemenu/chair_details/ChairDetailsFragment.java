/*
 * Shows the management screen for the one chair passed in the arguments: a toolbar with its name,
 * a delete button and a three-row menu for remote setup, renaming and firmware update. The
 * fragment uses the HomeActivity stored by onAttach for preferences, navigation and back handling.
 * Which rows are enabled depends on whether the device is connected, as the view model reports,
 * and on whether this chair is the current chair in preferences. Tapping an enabled row pushes the
 * rename or firmware screen through the activity, or starts pairing. Deletion is offered only for
 * a chair that isn't current, behind a confirmation dialog.
 */
package com.drarorex.himolla.gui.homemenu.chair_details;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.chair_rename.ChairRenameFragment;
import com.drarorex.himolla.gui.homemenu.firmwareupdate.FirmwareUpdateFragment;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.model.SharedPreference;

import java.util.ArrayList;

public class ChairDetailsFragment extends Fragment {

    private ArrayList<MenuItem> mDataSet;
    /**
     * Set only in onAttach, and only when the host is a HomeActivity; the other methods use it
     * without a check.
     */
    private HomeActivity activity;
    private Chair currentChair;
    private RecyclerView recyclerView;
    /**
     * True when this chair's name matches the current chair's name in preferences; it decides
     * which rows and whether the delete button are enabled.
     */
    private boolean isActiveChair = false;
    private ChairDetailsViewModel chairDetailsViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chair_details, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The arguments must carry a Chair under "currentChair", because the next line
            // dereferences it.
            currentChair = (Chair) bundle.getSerializable("currentChair");
        }
        // Chairs are matched by name, not by object, so any chair with the current chair's name
        // counts as active.
        isActiveChair = SharedPreference.getInstance().getCurrentChair(activity).getName().equals(currentChair.getName());
        chairDetailsViewModel = ViewModelProviders.of(this).get(ChairDetailsViewModel.class);
        // initLayout must run before initRecyclerView because it assigns recyclerView.
        initLayout(view);
        setToolbar(view);
        initRecyclerView();
        return view;
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mDataSet = getListOfCells();
        // The adapter calls back only for active rows, so each case here can assume its row was
        // enabled.
        ChairDetailsMenuItemsAdapter chairMenuAdapter = new ChairDetailsMenuItemsAdapter(mDataSet, position -> {
            MenuItem selectedMenuItem = mDataSet.get(position);
            switch (selectedMenuItem.getMenuType()) {
                case RENAME:
                    ChairRenameFragment chairRenameFragment = new ChairRenameFragment();
                    // The activity, which implements ChairRenameFragment.ViewEvents, is passed to
                    // the rename screen as its notifier.
                    chairRenameFragment.setNotifier(activity);
                    Bundle renameBundle = new Bundle();
                    renameBundle.putSerializable("chair_rename", currentChair);
                    activity.replaceFragment(chairRenameFragment, renameBundle);
                    break;
                case REMOTE_SETUP:
                    Intent intentPairing = new Intent(activity, PairingActivity.class);
                    // Pairing starts as a separate activity rather than a fragment, so it adds
                    // nothing to HomeActivity's fragment back stack.
                    intentPairing.putExtra("New Remote", "Add New Remote");
                    activity.startActivity(intentPairing);
                    break;
                case FIRMWARE_UPDATE:
                    FirmwareUpdateFragment updateFragment = new FirmwareUpdateFragment();
                    Bundle updateBundle = new Bundle();
                    updateBundle.putSerializable("update_firmware", currentChair);
                    activity.replaceFragment(updateFragment, updateBundle);
                    break;
            }
        });
        recyclerView.setAdapter(chairMenuAdapter);
    }

    private ArrayList<MenuItem> getListOfCells() {
        // Every branch adds the same three rows in the same order, REMOTE_SETUP, RENAME and
        // FIRMWARE_UPDATE; only their active flags and version text differ.
        ArrayList<MenuItem> allItems = new ArrayList<>();
        if (chairDetailsViewModel.isDeviceConnected()) {
            allItems.add(new MenuItem(isActiveChair, MenuItem.MenuType.REMOTE_SETUP, getString(R.string.title_setup_your_remote), "", R.drawable.ic_remote_control));
            // Connected and current: remote setup and rename are enabled, and the firmware row
            // shows the version and is enabled only when ControlUnit reports that an update is
            // required.
            if (isActiveChair) {
                allItems.add(new MenuItem(true, MenuItem.MenuType.RENAME, getString(R.string.rename_chair_title), "", R.drawable.ic_rename_chair));
                if (ControlUnit.isUpdateRequired()) {
                    allItems.add(new MenuItem(true, MenuItem.MenuType.FIRMWARE_UPDATE, getString(R.string.firmware_update_title), "V." + ControlUnit.firmwareVersion, R.drawable.ic_update_firmware));
                } else {
                    allItems.add(new MenuItem(false, MenuItem.MenuType.FIRMWARE_UPDATE, getString(R.string.firmware_update_title), "V." + ControlUnit.firmwareVersion, R.drawable.ic_update_firmware));
                }
            } else {
                // Connected but not the current chair: every row is disabled and no version is
                // shown, so firmware details appear only for the current chair.
                allItems.add(new MenuItem(false, MenuItem.MenuType.RENAME, getString(R.string.rename_chair_title), "", R.drawable.ic_rename_chair));
                allItems.add(new MenuItem(false, MenuItem.MenuType.FIRMWARE_UPDATE, getString(R.string.firmware_update_title), "", R.drawable.ic_update_firmware));
            }
        } else {
            // Not connected: every row is disabled, whichever chair this is.
            allItems.add(new MenuItem(false, MenuItem.MenuType.REMOTE_SETUP, getString(R.string.title_setup_your_remote), "", R.drawable.ic_remote_control));
            allItems.add(new MenuItem(false, MenuItem.MenuType.RENAME, getString(R.string.rename_chair_title), "", R.drawable.ic_rename_chair));
            allItems.add(new MenuItem(false, MenuItem.MenuType.FIRMWARE_UPDATE, getString(R.string.firmware_update_title), "", R.drawable.ic_update_firmware));
        }
        return allItems;
    }

    private void setToolbar(View view) {
        TextView textViewTitle = view.findViewById(R.id.title);
        textViewTitle.setText(currentChair.getName());

        ImageView buttonBack = view.findViewById(R.id.back_button);
        buttonBack.setOnClickListener(v -> activity.onBackPressed());
    }

    private void initLayout(View view) {
        Button deleteButton = view.findViewById(R.id.delete_button);
        // The current chair cannot be deleted: its button is disabled and drawn at 20 percent
        // opacity.
        deleteButton.setEnabled(!isActiveChair);
        deleteButton.setAlpha(isActiveChair ? 0.2f : 1.0f);
        deleteButton.setOnClickListener(v -> displayAlertDialog());
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    void deleteItem() {
        ArrayList<Chair> chairs = SharedPreference.getInstance().loadChairs(activity);
        // ArrayList.remove matches by Chair.equals, and the shortened list is saved before the
        // screen is left.
        chairs.remove(currentChair);
        SharedPreference.getInstance().saveChairs(activity, chairs);
        activity.onBackPressed();
    }

    public void displayAlertDialog() {
        AlertDialog.Builder builder;
        // Uses the device default light alert dialog style from API 22 on, and the older light
        // theme constant below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        builder.setTitle(getString(R.string.delete_chair_title) + currentChair.getName());
        builder.setMessage(R.string.delete_chair);
        // Not cancelable, so the dialog closes only through the delete or cancel button.
        builder.setCancelable(false);

        // Set up the buttons
        builder.setPositiveButton(R.string.delete_chair_title, (dialog, which) -> deleteItem());
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }
}
