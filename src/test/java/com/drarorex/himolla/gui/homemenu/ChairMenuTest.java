/*
 * Drives the home screen's chair overlay with two saved chairs, both switched on: listing and
 * switching chairs, the details menu and deletion, and renaming with and without a connection.
 * Each test starts from homeWithTwoChairs and taps through views. The tap helper idles the main
 * looper so posted work completes. Each test then checks the views, the saved chair list and the
 * writes the chair recorded.
 */
package com.drarorex.himolla.gui.homemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarorex.himolla.AppTestBase;
import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.chair_details.ChairDetailsFragment;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.stubs.ChairStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6, 7 and 8: the paired chair list, chair details and rename, from the remote screen. */
public class ChairMenuTest extends AppTestBase {

    /**
     * Address of the second chair; it must differ from ADDRESS, since Chair equality and the
     * current-chair lookup go by address.
     */
    private static final String SECOND = "C0:FF:EE:00:00:02";

    private HomeActivity home;
    private ChairStandIn second;

    @Test
    public void chairListConnectsToTappedChairAndMakesItCurrent() {
        homeWithTwoChairs();
        assertEquals("Recliner", title());
        tap(home.findViewById(R.id.menu_button));

        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Recliner", nameOf(row(0)));
        assertEquals("Second", nameOf(row(1)));
        // Clicks the name in the second row, which belongs to the chair that is not current.
        row(1).findViewById(R.id.chair_name).performClick();
        idle(3000);

        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals("Second", title());
        // Switching moves the tapped chair to the front of the saved list, ahead of Recliner, and
        // also makes it current.
        assertEquals(Arrays.asList("Second", "Recliner"), savedNames());
        assertEquals("Second", SharedPreference.getInstance().getCurrentChair(app).getName());
        idle(8000); // past the list's connect timeout: the link stays
        assertEquals(R.drawable.connected, backgroundOf(home.findViewById(R.id.pager).findViewById(R.id.connecting_bar)));
        // At least one GATT link to the second device must be connected, not merely created.
        assertTrue(shadowOf(second.device()).getBluetoothGatts().stream().anyMatch(g -> shadowOf(g).isConnected()));
    }

    @Test
    public void detailsEnableWhatTheActiveChairAllowsAndDeleteOnlyAnotherChairAfterConfirm() {
        homeWithTwoChairs();
        tap(home.findViewById(R.id.menu_button));
        tap(row(0).findViewById(R.id.chair_info));

        assertEquals("Recliner", ((TextView) overlay().findViewById(R.id.title)).getText().toString());
        // For the active chair, the setup and rename rows are at full alpha and the firmware
        // update row is dimmed.
        assertMenuRow(0, R.string.title_setup_your_remote, true);
        assertMenuRow(1, R.string.rename_chair_title, true);
        assertMenuRow(2, R.string.firmware_update_title, false);
        tap(row(2));
        assertTrue(shownFragment() instanceof ChairDetailsFragment);
        // The current chair's delete button is disabled; only another chair can be deleted.
        assertFalse(overlay().findViewById(R.id.delete_button).isEnabled());

        tap(overlay().findViewById(R.id.back_button));
        tap(row(1).findViewById(R.id.chair_info));
        View delete = overlay().findViewById(R.id.delete_button);
        assertTrue(delete.isEnabled());
        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The chair is deleted only after the dialog's positive button is pressed.
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals(Arrays.asList("Recliner"), savedNames());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void renameChecksTheNameWritesItToTheChairAndTheTitleFollows() {
        homeWithTwoChairs();
        openRenameOfActiveChair();

        // Each refusal shows a field error: for an empty name, for a name with characters that are
        // not accepted, and for a name already used by the other chair when compared ignoring
        // case.
        assertEquals(app.getString(R.string.input_text_empty), refused(""));
        assertEquals(app.getString(R.string.input_text_invalid), refused("a-b!"));
        assertEquals(app.getString(R.string.input_text_taken), refused("sEcOnD"));
        assertTrue(chair.writes(ChairStandIn.DEVICE_NAME_UUID).isEmpty());
        save("Lounge");

        List<byte[]> written = chair.writes(ChairStandIn.DEVICE_NAME_UUID);
        // Exactly one write is expected, carrying the new name as UTF-8 bytes, and the saved
        // current chair is renamed as well.
        assertEquals(1, written.size());
        assertEquals("Lounge", new String(written.get(0), StandardCharsets.UTF_8));
        assertEquals("Lounge", SharedPreference.getInstance().getCurrentChair(app).getName());
        tap(overlay().findViewById(R.id.back_button));
        // Two back presses close the overlay, and the remote title then shows the new name.
        tap(overlay().findViewById(R.id.back_button));
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals("Lounge", title());
    }

    @Test
    public void renameWithoutConnectionSavesNothingAndSaysSo() {
        homeWithTwoChairs();
        tap(home.findViewById(R.id.menu_button));
        tap(row(0).findViewById(R.id.chair_info));
        // The link is dropped after details open but before the rename screen, so rename opens
        // while disconnected.
        chair.dropConnection();
        idle(100);
        tap(row(1));

        TextView bleError = overlay().findViewById(R.id.ble_error_text);
        assertEquals(View.GONE, bleError.getVisibility());
        save("Lounge");
        assertEquals(View.VISIBLE, bleError.getVisibility());
        assertEquals(app.getString(R.string.disconnected), bleError.getText().toString());
        assertEquals("Recliner", SharedPreference.getInstance().getCurrentChair(app).getName());
        assertTrue(chair.writes(ChairStandIn.DEVICE_NAME_UUID).isEmpty());
    }

    /** "Recliner" (the stand-in `chair`) first in the list and current, "Second" after it; home connected. */
    private void homeWithTwoChairs() {
        // The second chair reports the newer model number and the latest firmware version, then is
        // switched on so home can connect to it.
        second = new ChairStandIn(SECOND, "Second", ControlUnit.newCu165ModelNumber, String.valueOf(ControlUnit.lastVersion));
        second.switchOn();
        Chair recliner = saveChair("Recliner", ADDRESS, 0);
        // The second chair takes its remote model from row 3 of the shipped table, and Recliner
        // from row 0.
        saveChair("Second", SECOND, 3);
        // saveChair made Second current, so Recliner is made current again before home starts.
        SharedPreference.getInstance().setCurrentChair(app, recliner);
        home = startHome();
    }

    private void openRenameOfActiveChair() {
        tap(home.findViewById(R.id.menu_button));
        tap(row(0).findViewById(R.id.chair_info));
        tap(row(1));
    }

    /** Types the name on the rename screen and presses save. */
    private void save(String name) {
        ((EditText) overlay().findViewById(R.id.inputEditText)).setText(name);
        tap(overlay().findViewById(R.id.save_button));
    }

    /** Types the name, presses save and returns the field error the rename screen shows. */
    private String refused(String name) {
        save(name);
        TextView error = overlay().findViewById(R.id.error_text);
        // findViewById returns null when no error text is shown, meaning the name was accepted;
        // the failure message quotes that name.
        assertNotNull("\"" + name + "\" was accepted", error);
        return error.getText().toString();
    }

    private void assertMenuRow(int position, int text, boolean active) {
        TextView label = row(position).findViewById(R.id.menu_text);
        assertEquals(app.getString(text), label.getText().toString());
        // Active rows are drawn at alpha 1 and inactive ones at 0.4, compared within 0.01.
        assertEquals(active ? 1f : 0.4f, label.getAlpha(), 0.01f);
    }

    private void tap(View view) {
        view.performClick();
        // Runs 100 ms of main-looper work posted by the click before the next check.
        idle(100);
    }

    /** The screen shown over the tabs (chair list, details, rename). */
    private View overlay() {
        return home.findViewById(R.id.frame_layout);
    }

    private Object shownFragment() {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private RecyclerView list() {
        return overlay().findViewById(R.id.recyclerView);
    }

    private View row(int position) {
        // Works only for rows the list has laid out; for any other row the holder is null and this
        // throws a NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String nameOf(View row) {
        return ((TextView) row.findViewById(R.id.chair_name)).getText().toString();
    }

    /** The remote screen's title. */
    private String title() {
        // Looked up inside the pager because the chair list rows use the same chair_name id.
        return ((TextView) home.findViewById(R.id.pager).findViewById(R.id.chair_name)).getText().toString();
    }

    private List<String> savedNames() {
        List<String> names = new ArrayList<>();
        // Reads the stored list again, so the names come back in saved order.
        for (Chair saved : SharedPreference.getInstance().loadChairs(app)) {
            names.add(saved.getName());
        }
        return names;
    }
}
