package com.drarorex.himolla.gui.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.himolla.AppTestBase;
import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.settings.WarningFragment;
import com.drarorex.himolla.gui.pairing.completesetup.CompleteSetupFragment;
import com.drarorex.himolla.gui.pairing.namechair.NameChairFragment;
import com.drarorex.himolla.gui.pairing.safetyInstruction.SafetyInstructionFragment;
import com.drarorex.himolla.gui.pairing.selectdevices.SelectDevicesFragment;
import com.drarorex.himolla.gui.pairing.selectremote.SelectRemoteFragment;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.stubs.ChairStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PairingFlowTest extends AppTestBase {

    /**
     * The five motion rows of the home screen, in order m1 to m5. assertRows pairs its i-th flag
     * with ROWS[i], so it must be given five flags; fewer throw an ArrayIndexOutOfBoundsException.
     */
    private static final int[] ROWS = {R.id.m1_layout, R.id.m2_layout, R.id.m3_layout, R.id.m4_layout, R.id.m5_layout};

    @Test
    public void firstChairIsPairedNamedOnTheChairAndSavedThenHomeShowsItsRemoteAndTheSafetyMessageOnce() {
        // An Intent with no extras is the first-chair path, so the cancel item stays hidden,
        // unlike the "New Chair" start checked at 130.
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class, new Intent(app, PairingActivity.class)).setup().get();
        assertTrue(screen(pairing) instanceof WelcomeFragment);
        click(pairing, R.id.start_button);
        assertTrue(screen(pairing) instanceof SelectRemoteFragment);
        assertFalse(cancelShown(pairing));

        // remote_2 is the second picture in the remote list, which pairs it with RC3 (see
        // RulesTest), so the chair is later saved with RC3.
        remotePage(pairing, R.drawable.remote_2).performClick();
        idle(100);
        click(pairing, R.id.turn_on_bluetooth_button);
        idle(1000);
        View device = row(pairing.findViewById(R.id.recyclerView), 0);
        assertEquals("Recliner", ((TextView) device.findViewById(R.id.item_name)).getText().toString());
        device.findViewById(R.id.parent_layout).performClick();
        // The 1.5 s wait covers the connection, service discovery and reads before the naming
        // screen replaces the list.
        idle(1500);
        assertTrue(screen(pairing) instanceof NameChairFragment);

        // A name with punctuation is rejected on the spot: the screen stays, nothing is written to
        // the chair and loadChairs still returns null.
        enterName(pairing, "a-b!");
        assertEquals(pairing.getString(R.string.input_text_invalid), ((TextView) pairing.findViewById(R.id.error_text)).getText().toString());
        assertTrue(screen(pairing) instanceof NameChairFragment);
        assertTrue(chair.writes(ChairStandIn.DEVICE_NAME_UUID).isEmpty());
        assertNull(SharedPreference.getInstance().loadChairs(app));

        // A valid name is sent once to the device-name characteristic as its raw bytes, then saved
        // with the chosen remote.
        enterName(pairing, "Lounge");
        List<byte[]> names = chair.writes(ChairStandIn.DEVICE_NAME_UUID);
        assertEquals(1, names.size());
        assertEquals("Lounge", new String(names.get(0)));
        assertSaved("Lounge", "RC3");
        assertTrue(screen(pairing) instanceof SafetyInstructionFragment);
        click(pairing, R.id.proceed_button);
        idle(2500); // past the naming step's 2 s fallback, which must not move the user back
        assertTrue(screen(pairing) instanceof CompleteSetupFragment);
        click(pairing, R.id.proceed_button);
        // Finishing pairing starts HomeActivity, whose Intent next() takes from the queue.
        assertTrue(pairing.isFinishing());

        HomeActivity home = next(HomeActivity.class);
        assertEquals("Lounge", ((TextView) home.findViewById(R.id.chair_name)).getText().toString());
        // RC3 leaves m1 to m3 visible. Compare RC5 at 157, which shows all five rows.
        assertRows(home, true, true, true, false, false);
        // getShownDialogs lists every dialog shown so far, so counting those with a more_info view
        // shows that the safety message appeared exactly once.
        List<Dialog> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.more_info) != null) messages.add(dialog);
        }
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).isShowing());
        // more_info opens the warning page in the home screen's frame_layout.
        messages.get(0).findViewById(R.id.more_info).performClick();
        idle(100);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof WarningFragment);
    }

    @Test
    public void emptyNameForFirstChairKeepsTheDeviceNameWithoutWritingToTheChair() {
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class, new Intent(app, PairingActivity.class)).setup().get();
        // The remote list is built and its first entry (RC2) is set directly, with the device,
        // skipping the remote and scan screens.
        RemoteHelper.getInstance().createRemoteControlList(app);
        pairing.setRemoteControl(RemoteHelper.getInstance().getRemoteControls().get(0));
        pairing.setBluetoothDevice(chair.device());
        pairing.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_activity, new NameChairFragment()).commit();
        idle(100);
        // The hint shows the device name, which an empty entry keeps.
        assertEquals("Recliner", ((EditText) pairing.findViewById(R.id.inputEditText)).getHint().toString());

        // Empty input saves the chair under "Recliner" with RC2 and writes nothing, yet still
        // moves on to the safety step.
        enterName(pairing, "");
        assertSaved("Recliner", "RC2");
        assertTrue(chair.writes(ChairStandIn.DEVICE_NAME_UUID).isEmpty());
        assertTrue(screen(pairing) instanceof SafetyInstructionFragment);
    }

    @Test
    public void addChairFromTheChairListOpensRemoteSelectionWhoseCancelReturnsHome() {
        saveChair("Recliner", ADDRESS, 0);
        HomeActivity home = startHome();
        click(home, R.id.menu_button);
        click(home, R.id.add_button);
        // Home finishes when it starts pairing. The Intent it starts carries "New Chair", which
        // makes the cancel item visible (130).
        assertTrue(home.isFinishing());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PairingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("New Chair"));
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class, started).setup().get();
        idle(100);
        assertTrue(screen(pairing) instanceof SelectRemoteFragment);
        assertTrue(cancelShown(pairing));

        // R.id.action_cart is the cancel item; it returns to Home and closes pairing.
        shadowOf(pairing).clickMenuItem(R.id.action_cart);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void remoteSetupFromChairDetailsGivesTheCurrentChairTheTappedRemote() {
        saveChair("Recliner", ADDRESS, 0);
        HomeActivity home = startHome();
        assertRows(home, false, true, true, false, false);
        click(home, R.id.menu_button);
        // chair_info on the chair list's first row opens the details. After the wait, the same
        // recyclerView id finds the details list, whose row 0 starts the remote setup.
        row(home.findViewById(R.id.recyclerView), 0).findViewById(R.id.chair_info).performClick();
        idle(100);
        row(home.findViewById(R.id.recyclerView), 0).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.hasExtra("New Remote"));
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class, started).setup().get();
        idle(100);
        // Started with "New Remote", a tap on a remote finishes at once, skipping the device list
        // and naming. remote_4 maps to RC5, the fourth remote, so all five rows show afterwards.
        remotePage(pairing, R.drawable.remote_4).performClick();
        assertTrue(pairing.isFinishing());

        HomeActivity after = next(HomeActivity.class);
        assertSaved("Recliner", "RC5");
        assertEquals("Recliner", ((TextView) after.findViewById(R.id.chair_name)).getText().toString());
        assertRows(after, true, true, true, true, true);
    }

    @Test
    public void theDeviceListScansOnceLocationIsTurnedOnAndAChairBelowTheFoldConnects() {
        // With GPS off, the list shows the turn-on-location prompt and stays empty.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        for (int i = 2; i <= 12; i++) {
            new ChairStandIn(String.format("C0:FF:EE:00:00:%02d", i), "Chair " + i, ControlUnit.newCu165ModelNumber, String.valueOf(ControlUnit.lastVersion)).switchOn();
        }
        ActivityController<PairingActivity> controller = deviceList();
        PairingActivity pairing = controller.get();
        RecyclerView list = pairing.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.turn_on_location).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The pause and resume cycle lets the screen see location turned on; the scan then gets
        // one second.
        controller.pause().resume();
        idle(1000);
        assertEquals(12, list.getAdapter().getItemCount());
        // Scrolling to the last row pushes row 0 off screen, so the click goes to a row bound
        // after scrolling.
        list.scrollToPosition(11);
        idle(100);
        assertNull("the first row is off screen", list.findViewHolderForAdapterPosition(0));
        row(list, 11).findViewById(R.id.parent_layout).performClick();
        idle(1500);
        assertTrue(screen(pairing) instanceof NameChairFragment);
    }

    @Test
    public void aConnectTimeoutPendingWhenTheDeviceListGoesWithBluetoothOffIsDropped() {
        ActivityController<PairingActivity> controller = deviceList();
        chair.switchOff();
        row(controller.get().findViewById(R.id.recyclerView), 0).findViewById(R.id.parent_layout).performClick();
        idle(100);
        bluetooth(false);
        // The test has no assertion: it passes as long as idling past the timeout, after the
        // activity is destroyed, throws nothing.
        controller.pause().stop().destroy();
        idle(9000); // past the connect timeout, which must not reach the closed screen
    }

    /** The pairing screen showing the device list, one second after it opened. */
    private ActivityController<PairingActivity> deviceList() {
        // setup() is followed by putting SelectDevicesFragment in place directly, bypassing the
        // welcome and remote screens.
        ActivityController<PairingActivity> controller = Robolectric.buildActivity(PairingActivity.class, new Intent(app, PairingActivity.class)).setup();
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_activity, new SelectDevicesFragment()).commit();
        idle(1000);
        return controller;
    }

    /**
     * The fragment now in the pairing container; tests identify the step by its type.
     */
    private static Fragment screen(PairingActivity pairing) {
        return pairing.getSupportFragmentManager().findFragmentById(R.id.fragment_activity);
    }

    /** The action bar's cancel item (R.id.action_cart) as the toolbar shows it. */
    private static boolean cancelShown(PairingActivity pairing) {
        return ((Toolbar) pairing.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_cart).isVisible();
    }

    private static void click(Activity activity, int id) {
        // The 100 ms idle lets posted fragment transactions commit before the caller inspects the
        // screen.
        activity.findViewById(id).performClick();
        idle(100);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this fails with a NullPointerException there. That is why 176 scrolls before reaching
        // row 11.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void enterName(PairingActivity pairing, String name) {
        ((EditText) pairing.findViewById(R.id.inputEditText)).setText(name);
        // The click helper's idle lets validation and saving finish before the caller checks the
        // result.
        click(pairing, R.id.proceed_button_name_chair);
    }

    /** Swipes through the pager of remotes until the page showing the given image is laid out. */
    private static View remotePage(PairingActivity pairing, int image) {
        // ViewPager lays out only the current page and its neighbours, so every page is visited in
        // turn and its children are rechecked.
        ViewPager pager = pairing.findViewById(R.id.view_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            idle(100);
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView view = (ImageView) pager.getChildAt(i);
                // Pages are matched by the drawable's resource id. Every child is cast to
                // ImageView, so any other child fails with a ClassCastException.
                if (shadowOf(view.getDrawable()).getCreatedFromResId() == image) return view;
            }
        }
        throw new AssertionError("no remote page shows image " + image);
    }

    private <T extends AppCompatActivity> T next(Class<T> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The activity is built with the started Intent so its extras reach it; the two-second
        // idle lets its startup work run.
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        idle(2000);
        return activity;
    }

    /** The only saved chair is the stand-in under the given name and remote, and it is current. */
    private void assertSaved(String name, String remoteId) {
        // loadChairs returns null when nothing is saved, so this check then fails with a
        // NullPointerException rather than a size mismatch.
        ArrayList<Chair> chairs = SharedPreference.getInstance().loadChairs(app);
        assertEquals(1, chairs.size());
        Chair current = SharedPreference.getInstance().getCurrentChair(app);
        assertEquals(ADDRESS, current.getBluetoothMacAddress());
        assertEquals(name, current.getName());
        assertEquals(remoteId, current.getRemoteControl().getId());
    }

    private static void assertRows(Activity home, boolean... shown) {
        for (int i = 0; i < ROWS.length; i++) {
            // The message names the row, for example "row m4", so a failure points to the
            // position.
            assertEquals("row m" + (i + 1), shown[i] ? View.VISIBLE : View.GONE, home.findViewById(ROWS[i]).getVisibility());
        }
    }
}
