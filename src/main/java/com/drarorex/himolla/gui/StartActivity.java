/*
 * Routes each launch: once a chair list has been saved it starts the home screen, otherwise the
 * pairing flow, then finishes itself so it does not stay under either screen.
 */
package com.drarorex.himolla.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.model.SharedPreference;

/**
 * Launcher: pairing the first time, the home screen once a chair is saved.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean hasChair = SharedPreference.getInstance().loadChairs(this) != null;
        startActivity(new Intent(this, hasChair ? HomeActivity.class : PairingActivity.class));
        finish();
    }
}
