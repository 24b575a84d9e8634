/*
 * Checks StartActivity's routing end to end. With nothing saved it starts PairingActivity, which
 * opens on WelcomeFragment. After a chair is saved it starts HomeActivity, which shows that
 * chair's name and reaches the connected state.
 */
package com.drarorex.himolla.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.drarorex.himolla.AppTestBase;
import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.WelcomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTestBase {

    @Test
    public void opensWelcomeWithoutChairAndHomeOfCurrentChairOnceOneIsSaved() {
        Intent first = startedBy();
        assertEquals(PairingActivity.class.getName(), first.getComponent().getClassName());
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class, first).setup().get();
        assertTrue(pairing.getSupportFragmentManager().findFragmentById(R.id.fragment_activity) instanceof WelcomeFragment);

        // saveChair also makes this chair current, so home reads its name from it.
        saveChair("Recliner", ADDRESS, 0);
        Intent later = startedBy();
        assertEquals(HomeActivity.class.getName(), later.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, later).setup().get();
        // Lets the posted connection work run, so the bar shows the connected state once it is
        // reached.
        idle(2000);
        assertEquals("Recliner", ((TextView) home.findViewById(R.id.chair_name)).getText().toString());
        assertEquals(R.drawable.connected, backgroundOf(home.findViewById(R.id.connecting_bar)));
    }

    /**
     * Each call launches a fresh StartActivity and returns the next intent the application
     * recorded as started.
     */
    private Intent startedBy() {
        Robolectric.buildActivity(StartActivity.class).setup();
        return shadowOf(app).getNextStartedActivity();
    }
}
