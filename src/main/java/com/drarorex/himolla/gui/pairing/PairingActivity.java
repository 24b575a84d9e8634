/*
 * Hosts the pairing flow in a single fragment container and picks the first screen from the
 * launching intent. That screen is the welcome screen for a first chair, the remote list for a new
 * chair, or the remote list in REMOTE mode for swapping a chair's remote. Fragments share state
 * through this activity: the selected remote control and Bluetooth device are kept here between
 * steps, and isFirstChair tells them which case started the flow. Back and up only pop the
 * fragment back stack, and the menu's cart action leaves for the home screen after disconnecting.
 */
package com.drarorex.himolla.gui.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.PairingProcess;
import com.drarorex.himolla.gui.pairing.selectremote.SelectRemoteFragment;
import com.drarorex.himolla.model.RemoteControl;
import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothScanner;

public class PairingActivity extends AppCompatActivity implements View.OnKeyListener {

    private Menu menu;
    private boolean isFirstChair;
    public static boolean isNewChair = true;
    private RemoteControl selectedRemoteControl;
    private BluetoothDevice bluetoothDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only whether each extra is present matters, not its value; if both are present, the
        // new-chair path wins.
        String newChair = intent.getStringExtra("New Chair");
        String newRemote = intent.getStringExtra("New Remote");

        // With neither extra this is the first launch, and the action bar is left alone here
        // because WelcomeFragment hides it in onResume.
        if(newChair == null && newRemote == null) {

            setContentView(R.layout.pairing_layout);
            isFirstChair = true;

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_activity, new WelcomeFragment())
                    .commit();

        } else if (newChair != null){

            addNewChair();

        } else
            addNewRemote();
    }

    private void addNewRemote() {

        setContentView(R.layout.pairing_layout);
        SelectRemoteFragment selectRemoteFragment = new SelectRemoteFragment();
        // REMOTE is the value that makes ImageAdapter save the tapped remote to the current chair
        // instead of starting pairing.
        selectRemoteFragment.setPairingProcess(PairingProcess.REMOTE);
        isFirstChair = false;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_activity, selectRemoteFragment)
                .commit();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Up navigation is off on the first screen of these flows, but the action bar is shown
            // so its menu stays reachable.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.show();
        }
    }

    private void addNewChair() {

        setContentView(R.layout.pairing_layout);
        isFirstChair = false;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_activity, new SelectRemoteFragment())
                .commit();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.show();
        }
    }

    @Override
    public void onBackPressed() {

        // With an empty back stack nothing happens and the activity stays open; the flow is left
        // through the cart menu action or ImageAdapter's remote swap.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public RemoteControl getRemoteControl() {
        return selectedRemoteControl;
    }

    public void setRemoteControl(RemoteControl remoteControl) {
        this.selectedRemoteControl = remoteControl;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                break;

            case R.id.action_cart:

                // Disconnecting is skipped when Bluetooth is off; in either case the flow is left
                // for the home screen and this activity finishes.
                BluetoothScanner bluetoothScanner = new BluetoothScanner();
                if(bluetoothScanner.isBluetoothEnabled()) {
                    BluetoothConnector bluetoothConnector = new BluetoothConnector();
                    bluetoothConnector.disconnect();
                }
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                finish();
        }

        return true;
    }

    /**
     * The first item of action_bar_menu is treated as the cancel button; before
     * onCreateOptionsMenu has run, menu is null and this does nothing.
     */
    public void hideCancelButton() {

        if (menu != null)
            menu.getItem(0).setVisible(false);
    }

    public void showCancelButton() {

        if (menu != null)
            menu.getItem(0).setVisible(true);
    }

    public boolean isFirstChair() {
        return isFirstChair;
    }

    public void dismissKeyboard(final View activityView) {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        // isAcceptingText is true while a text field holds the input connection, so the keyboard
        // is hidden and focus cleared only in that case.
        if(inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(activityView.getWindowToken(), 0);
            activityView.clearFocus();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        // Only the key-down of back or enter is consumed, to close the keyboard; all other keys
        // and key-up events pass on.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                dismissKeyboard(view);
                return true;
            } else
                return false;
        else
            return false;
    }
}
