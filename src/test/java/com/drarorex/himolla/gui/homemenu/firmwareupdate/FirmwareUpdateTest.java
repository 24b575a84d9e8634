package com.drarorex.himolla.gui.homemenu.firmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarorex.himolla.AppTestBase;
import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.chair_details.ChairDetailsFragment;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.namechair.NameChairFragment;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.service.DfuService;
import com.drarorex.himolla.stubs.ChairStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

public class FirmwareUpdateTest extends AppTestBase {

    private static final String OLD_ADDRESS = "C0:FF:EE:00:00:10";
    private static final String OLD_NAME = "Old Recliner";

    @Before
    public void chairWithOldFirmware() {
        chair.switchOff();
        new ChairStandIn(OLD_ADDRESS, OLD_NAME, ControlUnit.newCu165ModelNumber, "10").switchOn();
    }

    @Test
    public void updatesTheChairFromItsDetails() throws Exception {
        saveChair(OLD_NAME, OLD_ADDRESS, 0);
        HomeActivity home = startHome();
        View screen = openFirmwareUpdate(home);
        assertEquals("V.10", text(screen, R.id.current_firmware_version));

        screen.findViewById(R.id.update_button).performClick();
        // While an update runs, the activity window carries FLAG_NOT_TOUCHABLE, so the user cannot
        // leave by tapping.
        assertTrue(touchesBlocked(home));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
        // Binding also starts other services, so the helper skips ahead until it finds the
        // DfuService intent.
        Intent dfu = startedDfuService();
        assertEquals(OLD_ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(OLD_NAME, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(DfuBaseService.MIME_TYPE_ZIP, dfu.getStringExtra(DfuBaseService.EXTRA_FILE_MIME_TYPE));
        Uri firmware = dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        // The firmware package is the app's raw resource named firmware, handed to the library as
        // a zip by resource URI.
        assertEquals("android.resource://com.drarorex.himolla/raw/firmware", firmware.toString());
        // Opening the URI through the content resolver and finding manifest.json shows that the
        // resource really is a readable zip package.
        assertTrue(entries(firmware).contains("manifest.json"));

        // A plain percentage in EXTRA_DATA goes straight to the progress bar: sending 42 gives a
        // bar at 42.
        progress(42);
        assertEquals(42, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
        // PROGRESS_COMPLETED travels in the same extra as the percentage but is a state code; it
        // must switch the screen to its finished state and lift the touch block.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pair_imageview).getVisibility());
        assertFalse(touchesBlocked(home));
        // From the home menu the finished text is the variant without a proceed step; the pairing
        // test instead expects a proceed button.
        assertEquals(app.getString(R.string.pair_your_decice_description_without_proceed), text(screen, R.id.progress_textview));
    }

    @Test
    public void pairingGoesThroughTheUpdateToNaming() {
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class,
                new Intent(app, PairingActivity.class).putExtra("New Chair", "Add New Chair")).setup().get();
        // Each idle advances the simulated clock so fragment transactions, the scan and the
        // connection can finish before the next lookup.
        idle(100);
        ((ViewPager) pairing.findViewById(R.id.view_pager)).getChildAt(0).performClick();
        idle(100);
        pairing.findViewById(R.id.turn_on_bluetooth_button).performClick();
        idle(1000);
        View device = row(pairing.findViewById(R.id.recyclerView), 0);
        assertEquals(OLD_NAME, text(device, R.id.item_name));
        device.performClick();
        // After a device is chosen, pairing must connect and reach the update step within 1.5 s of
        // simulated time.
        idle(1500);

        assertTrue(step(pairing) instanceof FirmwareUpdateFragment);
        View screen = step(pairing).getView();
        // Inside pairing the update screen shows the step bar.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stepbar_layout).getVisibility());
        assertEquals("V.10", text(screen, R.id.current_firmware_version));
        screen.findViewById(R.id.update_button).performClick();
        assertEquals(OLD_ADDRESS, startedDfuService().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        progress(DfuBaseService.PROGRESS_COMPLETED);
        // On completion in pairing, the proceed button appears and leads to the naming step.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.proceed_button).getVisibility());
        screen.findViewById(R.id.proceed_button).performClick();
        idle(100);
        assertTrue(step(pairing) instanceof NameChairFragment);
    }

    @Test
    public void anErrorReleasesTheScreenAndBluetoothOffAbortsTheUpdate() {
        saveChair(OLD_NAME, OLD_ADDRESS, 0);
        HomeActivity home = startHome();
        // Records the EXTRA_ACTION of every broadcast the app sends to the library, or -1 if a
        // broadcast has none.
        List<Integer> libraryActions = new ArrayList<>();
        BroadcastReceiver library = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                libraryActions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        };
        // Registered before the update starts so that no abort sent later can be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(library, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        View screen = openFirmwareUpdate(home);
        View update = screen.findViewById(R.id.update_button);
        update.performClick();
        // The error arrives in the library's format: the error code in EXTRA_DATA and
        // ERROR_TYPE_OTHER as its type.
        LocalBroadcastManager.getInstance(app).sendBroadcast(dfuIntent(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        idle(100);
        assertEquals(app.getString(R.string.dfu_status_error), text(screen, R.id.progress_textview));
        assertTrue(update.isEnabled());
        assertFalse(touchesBlocked(home));
        // No update runs after the error: leaving the screen has nothing to abort (nor a chair to
        // unpair), and the next visit offers the update again.
        home.onBackPressed();
        idle(100);
        // An empty list proves that leaving the screen after an error sent no abort to the
        // library.
        assertEquals(List.of(), libraryActions);

        // Back from the update screen returns to chair details, so only the update row is tapped,
        // not the whole menu path.
        screen = tapFirmwareUpdate(home);
        screen.findViewById(R.id.update_button).performClick();
        assertTrue(touchesBlocked(home));
        bluetooth(false);
        // Turning Bluetooth off during a running update sends exactly one ACTION_ABORT and shows
        // the turn-on-Bluetooth message.
        assertEquals(List.of(DfuBaseService.ACTION_ABORT), libraryActions);
        TextView bluetoothOff = screen.findViewById(R.id.bluetooth_restart);
        assertEquals(View.VISIBLE, bluetoothOff.getVisibility());
        assertEquals(app.getString(R.string.turn_on_bluetooth_message), bluetoothOff.getText().toString());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(library);
    }

    @Test
    public void leavingARunningUpdateFreesTheWindowAndLaterCallbacksAreIgnored() {
        saveChair(OLD_NAME, OLD_ADDRESS, 0);
        HomeActivity home = startHome();
        openFirmwareUpdate(home).findViewById(R.id.update_button).performClick();
        // Back during a running update returns to chair details and must remove the touch block at
        // once.
        home.onBackPressed();
        idle(100);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ChairDetailsFragment);
        assertFalse(touchesBlocked(home));
        // An abort broadcast that arrives after the screen is gone must not block touches again.
        progress(DfuBaseService.PROGRESS_ABORTED);
        assertFalse(touchesBlocked(home));
    }

    @Test
    public void anAbortOnTheScreenLeavesItUsable() {
        saveChair(OLD_NAME, OLD_ADDRESS, 0);
        HomeActivity home = startHome();
        View screen = openFirmwareUpdate(home);
        View update = screen.findViewById(R.id.update_button);
        update.performClick();
        // CONNECTING shows the indeterminate bar; the abort that follows must hide it again and
        // re-enable the update button.
        progress(DfuBaseService.PROGRESS_CONNECTING);
        progress(DfuBaseService.PROGRESS_ABORTED);
        assertEquals(app.getString(R.string.dfu_status_aborted), text(screen, R.id.progress_textview));
        assertTrue(update.isEnabled());
        assertFalse(touchesBlocked(home));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.indeterminate_progressbar).getVisibility());
        // dispatchKeyEvent returning false means the screen no longer consumes back once the
        // update has stopped.
        assertFalse("back is let through", screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The flag is static, so it outlives the fragment and has to be cleared by the abort
        // itself.
        assertFalse(FirmwareUpdateFragment.isUpdating);
    }

    /** Menu -> info of the first chair -> its firmware update row. */
    private View openFirmwareUpdate(HomeActivity home) {
        // The menu button opens the chair list overlay; the info icon on row 0 opens that chair's
        // details.
        home.findViewById(R.id.menu_button).performClick();
        idle(100);
        row(overlay(home).findViewById(R.id.recyclerView), 0).findViewById(R.id.chair_info).performClick();
        idle(100);
        return tapFirmwareUpdate(home);
    }

    /** On chair details: the firmware update row is active; tapping it offers the update. */
    private View tapFirmwareUpdate(HomeActivity home) {
        // Row 2 of the details list is the firmware row; an alpha of 1 on its text marks it as
        // active for this chair.
        View updateRow = row(overlay(home).findViewById(R.id.recyclerView), 2);
        assertEquals(app.getString(R.string.firmware_update_title), text(updateRow, R.id.menu_text));
        assertEquals("V.10", text(updateRow, R.id.firmware_version));
        assertEquals(1f, updateRow.findViewById(R.id.menu_text).getAlpha(), 0f);
        updateRow.performClick();
        idle(100);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof FirmwareUpdateFragment);
        View update = overlay(home).findViewById(R.id.update_button);
        // Before any update the button must be both enabled and fully opaque.
        assertTrue(update.isEnabled() && update.getAlpha() == 1f);
        return overlay(home);
    }

    /** A progress broadcast as DfuBaseService sends it. */
    private void progress(int percentOrState) {
        // Sends a single-part transfer (part 1 of 1) with zero speeds, as the library does.
        // EXTRA_DATA holds either a percentage or a state code.
        LocalBroadcastManager.getInstance(app).sendBroadcast(dfuIntent(DfuBaseService.BROADCAST_PROGRESS, percentOrState)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 0f)
                .putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 0f));
        idle(100);
    }

    /** The next service started that is the DFU service (binding starts BluetoothLeService too). */
    private Intent startedDfuService() {
        // Each call to getNextStartedService consumes one entry, so services passed over here are
        // gone for later calls.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (DfuService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError("DfuService was not started");
    }

    private static Intent dfuIntent(String action, int data) {
        return new Intent(action).putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, OLD_ADDRESS);
    }

    private List<String> entries(Uri uri) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static boolean touchesBlocked(Activity activity) {
        // Tests the window's FLAG_NOT_TOUCHABLE bit with a bitwise and.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    private static View overlay(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView();
    }

    private static Fragment step(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_activity);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // fails with an exception instead of an assertion.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
