/*
 * Shows the last pairing screen. On each resume it hides the host's cancel button and sets the
 * action bar's title and background with no up arrow. Back key presses on its root view are
 * swallowed. The proceed button sets PairingActivity's static isNewChair flag, opens the home
 * screen and finishes the pairing activity.
 */
package com.drarorex.himolla.gui.pairing.completesetup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.pairing.PairingActivity;

public class CompleteSetupFragment extends Fragment {

    Button proceedButton;
    /**
     * Set in onAttach only when the host is a PairingActivity; setActionBar and
     * navigateToHomeScreen dereference it, so the fragment must be hosted by one.
     */
    private PairingActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.complete_setup, container, false);
        disableBackPressed(view);
        proceedButton = view.findViewById(R.id.proceed_button);
        proceedButton.setOnClickListener(v -> navigateToHomeScreen());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PairingActivity) {
            activity = (PairingActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running this on every resume reapplies the bar's state when the fragment comes back to
        // the front.
        setActionBar();
    }

    public void setActionBar() {
        activity.hideCancelButton();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_background_bar));
            actionBar.setTitle(R.string.title_complete);
            actionBar.show();
        }
    }

    public void navigateToHomeScreen() {
        // A static field, so the flag outlives this PairingActivity instance, which is finished
        // just below.
        PairingActivity.isNewChair = true;
        Intent intent = new Intent(activity, HomeActivity.class);
        startActivity(intent);
        activity.finish();
    }

    public void disableBackPressed(View view) {
        // The view's key listener only gets events while it holds focus, hence focusable in touch
        // mode plus requestFocus. Only the back key's down event is consumed; every other key and
        // action passes on.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            // back button press disabled;
            return event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_BACK;
        });
    }
}
