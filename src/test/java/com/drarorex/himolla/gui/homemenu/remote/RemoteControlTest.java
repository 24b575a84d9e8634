package com.drarorex.himolla.gui.homemenu.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.camera2.CameraManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drarorex.himolla.AppTestBase;
import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.settings.WarningFragment;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.model.KeyCodes;
import com.drarorex.himolla.stubs.ChairStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class RemoteControlTest extends AppTestBase {

    /**
     * The five motor rows m1 to m5, in the order the expected visibilities are listed.
     */
    private static final int[] ROWS = {R.id.m1_layout, R.id.m2_layout, R.id.m3_layout, R.id.m4_layout, R.id.m5_layout};

    @Test
    public void connectsShowsTheModelsRowsReadsTheUnitAndRepeatsAHeldKeyUntilRelease() {
        ChairStandIn other = new ChairStandIn("C0:FF:EE:00:00:02", "Other", "CU140-1", "11");
        other.switchOn();
        saveChair("Other", "C0:FF:EE:00:00:02", 1);
        HomeActivity home = startHome();

        assertEquals(R.drawable.connected, backgroundOf(home.findViewById(R.id.connecting_bar)));
        // A CU140-1 shows the first three rows, with m4 and m5 gone.
        int[] expected = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals("row m" + (i + 1), expected[i], home.findViewById(ROWS[i]).getVisibility());
        }
        // The connection fills ControlUnit's static fields; the firmware string "11" is read as
        // the integer 11.
        assertEquals("CU140-1", ControlUnit.modelNumber);
        assertEquals(11, ControlUnit.firmwareVersion);

        View neckUp = home.findViewById(R.id.m1_up_button);
        // Holding for 500 ms must repeat the write at least four times; only the lower bound is
        // checked, and every value must be neckUp.
        touch(neckUp, MotionEvent.ACTION_DOWN);
        idle(500);
        List<byte[]> held = other.writes(ChairStandIn.WRITE_UUID);
        assertTrue("repeated writes while held: " + held.size(), held.size() >= 4);
        for (byte[] value : held) {
            assertArrayEquals(KeyCodes.neckUp, value);
        }

        touch(neckUp, MotionEvent.ACTION_UP);
        idle(100);
        // The count is taken after release, and 500 ms later it must not have grown.
        int sent = other.writes(ChairStandIn.WRITE_UUID).size();
        idle(500);
        assertEquals("no writes after release", sent, other.writes(ChairStandIn.WRITE_UUID).size());
        assertTrue(chair.writes(ChairStandIn.WRITE_UUID).isEmpty());
    }

    @Test
    public void aCancelledHoldStopsAndAQuickRePressRunsOneLoop() {
        saveChair("Recliner", ADDRESS, 3);
        HomeActivity home = startHome();
        View relaxUp = home.findViewById(R.id.m5_up_button);
        touch(relaxUp, MotionEvent.ACTION_DOWN);
        idle(500);
        // CANCEL is handled like a release: the button's background returns to button_up.
        touch(relaxUp, MotionEvent.ACTION_CANCEL);
        assertEquals(R.drawable.button_up, backgroundOf(relaxUp));
        int sent = chair.writes(ChairStandIn.WRITE_UUID).size();
        // The re-press comes only 30 ms after the cancel, to catch a loop from the cancelled hold
        // that is still running.
        idle(30);

        View backUp = home.findViewById(R.id.m2_up_button);
        touch(backUp, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(backUp, MotionEvent.ACTION_UP);
        idle(500);
        List<byte[]> writes = chair.writes(ChairStandIn.WRITE_UUID);
        // A 1 s hold must add exactly 11 writes, all backUp; a leftover loop from the cancelled
        // hold would add more and fail this.
        assertEquals("one loop for the 1 s hold", 11, writes.size() - sent);
        for (byte[] value : writes.subList(sent, writes.size())) {
            assertArrayEquals(KeyCodes.backUp, value);
        }
    }

    @Test
    public void aDroppedLinkGreysTheRowsOutAfterTheDelayAndATapReconnects() {
        saveChair("Recliner", ADDRESS, 1);
        HomeActivity home = startHome();
        View connection = home.findViewById(R.id.connecting_bar);

        chair.dropConnection();
        // The rows stay usable for at least 1000 ms after the drop and are greyed out by 1600 ms,
        // so the delay lies in between.
        idle(1000);
        assertEquals("still connected during the delay", R.drawable.connected, backgroundOf(connection));
        assertRowsEnabled(home, true);
        idle(600);
        assertEquals(R.drawable.refresh_fail, backgroundOf(connection));
        assertRowsEnabled(home, false);

        // Tapping the failed connection bar reconnects within 2 s.
        connection.performClick();
        idle(2000);
        assertEquals(R.drawable.connected, backgroundOf(connection));
        assertRowsEnabled(home, true);

        touch(home.findViewById(R.id.m3_up_button), MotionEvent.ACTION_DOWN);
        idle(50);
        touch(home.findViewById(R.id.m3_up_button), MotionEvent.ACTION_UP);
        idle(500);
        List<byte[]> writes = chair.writes(ChairStandIn.WRITE_UUID);
        assertFalse("the chair hears the remote again", writes.isEmpty());
        // The first write after reconnecting must be footUp from the m3 button.
        assertArrayEquals(KeyCodes.footUp, writes.get(0));
    }

    @Test
    public void aNewChairGetsTheSafetyMessageOnceAndMoreInfoOpensTheSafetyScreen() {
        // The static flag is set before the home screen starts so the safety message is shown on
        // start.
        PairingActivity.isNewChair = true;
        saveChair("Recliner", ADDRESS, 1);
        HomeActivity home = startHome();

        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message != null && message.isShowing());
        View moreInfo = message.findViewById(R.id.more_info);
        assertNotNull(moreInfo);

        chair.dropConnection();
        idle(1600);
        home.findViewById(R.id.connecting_bar).performClick();
        idle(2000);
        assertEquals(R.drawable.connected, backgroundOf(home.findViewById(R.id.connecting_bar)));
        // Reconnecting must not show the message again: exactly one dialog shown in total.
        assertEquals("shown once", 1, ShadowDialog.getShownDialogs().size());

        // more_info on the dialog shown earlier opens WarningFragment in the frame layout.
        moreInfo.performClick();
        idle(100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_layout).getVisibility());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof WarningFragment);
    }

    @Test
    public void theFlashButtonTogglesTheTorchWhichIsOffWhileTheScreenIsAway() {
        saveChair("Recliner", ADDRESS, 1);
        // A controller is kept so the activity can be paused and resumed.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(2000);
        HomeActivity home = screen.get();
        CameraManager cameras = app.getSystemService(CameraManager.class);

        home.findViewById(R.id.flash_button).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // No dialog may appear when the torch can be switched.
        assertNull("the phone has a flash: no warning", ShadowDialog.getLatestDialog());
        // Pausing the activity switches the torch off; resuming switches it back on.
        screen.pause();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        screen.resume();
        idle(2000);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        home.findViewById(R.id.flash_button).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    private static void assertRowsEnabled(HomeActivity home, boolean enabled) {
        for (int row : ROWS) {
            ViewGroup layout = home.findViewById(row);
            // Disabled rows are drawn at half opacity and every child of the row is disabled.
            assertEquals(enabled ? 1f : 0.5f, layout.getAlpha(), 0f);
            for (int i = 0; i < layout.getChildCount(); i++) {
                assertEquals(enabled, layout.getChildAt(i).isEnabled());
            }
        }
    }
}
