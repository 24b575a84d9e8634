/*
 * Robolectric tests for the settings tab. The vibration switch is stored in SharedPreference and
 * decides whether a remote press vibrates. The tab also shows the version text, opens the homepage
 * and the safety screen, and offers a reference drive only for a CU165 chair. The reference drive
 * first asks a safety question, then writes referenceRun while its button is held and reports a
 * lost link. Bluetooth turned off must show matching messages on the remote, chair list and
 * reference screens, and each screen recovers once Bluetooth is back.
 */
package com.drarorex.himolla.gui.homemenu.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drarorex.himolla.AppTestBase;
import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.chairsmanagement.ChairsManagementFragment;
import com.drarorex.himolla.gui.homemenu.settings.referencedrive.ReferenceDriveFragment;
import com.drarorex.himolla.model.KeyCodes;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.stubs.ChairStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsSwitchVibrationShowVersionOpenSafetyAndHomepageAndOfferReferenceOnlyForCu165() throws Exception {
        // A ZMS-4 chair must get a disabled reference row at half opacity.
        ChairStandIn zms = new ChairStandIn("C0:FF:EE:00:00:02", "Other", "ZMS-4", "12");
        zms.switchOn();
        saveChair("Other", "C0:FF:EE:00:00:02", 0);
        ActivityController<HomeActivity> other = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(2000);
        View otherReference = other.get().findViewById(R.id.reference_layout);
        assertFalse(otherReference.isEnabled());
        assertEquals(0.5f, otherReference.getAlpha(), 0.01f);
        // This home activity is torn down before a second one starts with the base chair, so the
        // two do not overlap.
        other.pause().stop().destroy();

        saveChair("Recliner", ADDRESS, 0);
        HomeActivity home = startHome();
        View reference = home.findViewById(R.id.reference_layout);
        assertTrue(reference.isEnabled());
        // For the base chair the reference row is enabled and fully opaque.
        assertEquals(1f, reference.getAlpha(), 0.01f);

        SwitchCompat vibration = home.findViewById(R.id.switch_vibration_mode);
        View backUp = home.findViewById(R.id.m2_up_button);
        // Vibration starts switched on. Each click flips both the stored preference and whether a
        // press vibrates.
        assertTrue(vibration.isChecked());
        assertTrue(pressVibrates(backUp));
        vibration.performClick();
        assertFalse(SharedPreference.getInstance().getVibrationState(app));
        assertFalse(pressVibrates(backUp));
        vibration.performClick();
        assertTrue(SharedPreference.getInstance().getVibrationState(app));
        assertTrue(pressVibrates(backUp));

        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The text is "Version " followed by the versionName from the package manager.
        assertEquals("Version " + versionName, ((TextView) home.findViewById(R.id.version_number)).getText().toString());

        home.findViewById(R.id.home_layout).performClick();
        // The homepage row starts a view activity with the homepage URL as its data.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.furniture-maker.example/", browser.getDataString());

        home.findViewById(R.id.safety_instruction_layout).performClick();
        idle(100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_layout).getVisibility());
        assertTrue(overlay(home) instanceof WarningFragment);
    }

    @Test
    public void referenceDriveAsksForSafetyThenSendsReferenceRunWhileHeldAndShowsLostConnection() {
        saveChair("Recliner", ADDRESS, 0);
        HomeActivity home = startHome();

        home.findViewById(R.id.reference_layout).performClick();
        idle(100);
        assertTrue(overlay(home) instanceof ReferenceDriveFragment);
        // Answering no closes the reference screen: no fragment is left and the frame layout is
        // gone.
        answerSafetyDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(overlay(home));
        assertEquals(View.GONE, home.findViewById(R.id.frame_layout).getVisibility());
        // The idle lets the screen settle before the row is tapped again.
        idle(2000);

        home.findViewById(R.id.reference_layout).performClick();
        idle(100);
        answerSafetyDialog(DialogInterface.BUTTON_POSITIVE);
        View button = home.findViewById(R.id.reference_button_layout);
        int before = chair.writes(ChairStandIn.WRITE_UUID).size();
        touch(button, MotionEvent.ACTION_DOWN);
        // Holding for 350 ms must give at least three referenceRun writes, and none may follow the
        // release.
        idle(350);
        touch(button, MotionEvent.ACTION_UP);
        List<byte[]> writes = chair.writes(ChairStandIn.WRITE_UUID);
        assertTrue(writes.size() - before >= 3);
        for (byte[] write : writes.subList(before, writes.size())) {
            assertArrayEquals(KeyCodes.referenceRun, write);
        }
        idle(500);
        assertEquals(writes.size(), chair.writes(ChairStandIn.WRITE_UUID).size());

        chair.dropConnection();
        idle(100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.connection_error_text).getVisibility());
        // A dropped link shows the error text and leaves the button disabled at 0.2 opacity.
        assertEquals(0.2f, button.getAlpha(), 0.01f);
        assertFalse(button.isEnabled());
    }

    @Test
    public void bluetoothOffShowsOnRemoteChairListAndReferenceScreensAndTheyRecover() {
        saveChair("Recliner", ADDRESS, 0);
        HomeActivity home = startHome();
        View backRow = home.findViewById(R.id.m2_layout);
        View connection = home.findViewById(R.id.connecting_bar);
        View remoteRestart = home.findViewById(R.id.bluetooth_restart);

        home.findViewById(R.id.menu_button).performClick();
        idle(100);
        View chairList = ((ChairsManagementFragment) overlay(home)).getView();
        // Bluetooth off hides the remote rows and shows the bt_off bar. The remote and the chair
        // list show a restart message, and the list itself is hidden.
        bluetooth(false);
        assertEquals(View.GONE, backRow.getVisibility());
        assertEquals(R.drawable.bt_off, backgroundOf(connection));
        assertEquals(View.VISIBLE, remoteRestart.getVisibility());
        assertEquals(View.VISIBLE, chairList.findViewById(R.id.bluetooth_restart).getVisibility());
        assertEquals(View.GONE, chairList.findViewById(R.id.recyclerView).getVisibility());

        bluetooth(true);
        // With Bluetooth back, everything must return within 2 s of simulated time.
        idle(2000);
        assertEquals(View.VISIBLE, backRow.getVisibility());
        assertEquals(R.drawable.connected, backgroundOf(connection));
        assertEquals(View.GONE, chairList.findViewById(R.id.bluetooth_restart).getVisibility());
        assertEquals(View.VISIBLE, chairList.findViewById(R.id.recyclerView).getVisibility());

        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle(100);
        home.findViewById(R.id.reference_layout).performClick();
        idle(100);
        answerSafetyDialog(DialogInterface.BUTTON_POSITIVE);
        // The reference screen swaps its button for the error text at once, without any idle.
        bluetooth(false);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ble_error_text).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.reference_button_layout).getVisibility());
        bluetooth(true);
        assertEquals(View.GONE, home.findViewById(R.id.ble_error_text).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.reference_button_layout).getVisibility());
    }

    @Test
    public void referenceScreenOpenedWithBluetoothOffRetriesALostConnectionOnceItIsBackOn() {
        saveChair("Recliner", ADDRESS, 0);
        HomeActivity home = startHome();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle(100);
        // The reference screen is opened while Bluetooth is off. The retry text must still work
        // for a link lost after Bluetooth is turned back on.
        bluetooth(false);
        home.findViewById(R.id.reference_layout).performClick();
        idle(100);
        answerSafetyDialog(DialogInterface.BUTTON_POSITIVE);
        bluetooth(true);
        idle(2000);
        chair.dropConnection();
        idle(100);
        View retry = home.findViewById(R.id.connection_error_text);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Tapping the retry text reconnects; within 2 s it is hidden and the button is enabled
        // again.
        retry.performClick();
        idle(2000);
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(home.findViewById(R.id.reference_button_layout).isEnabled());
    }

    /** Presses and releases a remote button; true if the phone vibrated for the press. */
    private boolean pressVibrates(View button) {
        touch(button, MotionEvent.ACTION_DOWN);
        // Vibration is sampled between down and up. The 600 ms idle after release lets the next
        // press start fresh.
        boolean vibrating = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
        touch(button, MotionEvent.ACTION_UP);
        idle(600);
        return vibrating;
    }

    private static void answerSafetyDialog(int which) {
        // The latest dialog must be the support AlertDialog and must be showing; which is one of
        // the DialogInterface button constants.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        idle(100);
    }

    private static Fragment overlay(HomeActivity home) {
        // Returns the fragment in the frame layout, or null when none is shown.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }
}
