/*
 * Checks NameChairViewModel's validation of chair names and its saving through SharedPreference.
 * Every check uses the first remote from RemoteHelper's list and "Recliner" as the device name. An
 * unchanged (empty) name is saved during validation itself, whereas a valid new name is saved only
 * when addChairToDatabase runs.
 */
package com.drarorex.himolla.gui.pairing.namechair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarorex.himolla.AppTestBase;
import com.drarorex.himolla.gui.pairing.RemoteHelper;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.RemoteControl;
import com.drarorex.himolla.model.SharedPreference;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ChairNameRulesTest extends AppTestBase {

    private static final String OTHER = "C0:FF:EE:00:00:02";

    private NameChairViewModel model;
    private RemoteControl remote;

    @Before
    public void makeModel() {
        model = new NameChairViewModel(app);
        RemoteHelper.getInstance().createRemoteControlList(app);
        remote = RemoteHelper.getInstance().getRemoteControls().get(0);
    }

    @Test
    public void firstChairBadNamesAreRejectedAndAValidOneIsSavedOnlyWhenAdded() {
        assertEquals(InputTextValidationType.TEXT_INVALID, check("a-b!", ADDRESS));
        // Twenty-six letters exceed the length limit, although the test does not pin down the
        // exact limit.
        assertEquals(InputTextValidationType.TEXT_INVALID, check("abcdefghijklmnopqrstuvwxyz", ADDRESS));
        assertEquals(InputTextValidationType.TEXT_VALID, check("My Chair", ADDRESS));
        assertNull(SharedPreference.getInstance().loadChairs(app));

        model.addChairToDatabase();
        // This comparison only holds if Chair equality ignores name and remote, since the expected
        // chair has neither.
        assertEquals(Arrays.asList(new Chair(null, null, ADDRESS)), SharedPreference.getInstance().loadChairs(app));
        assertEquals("My Chair", SharedPreference.getInstance().getCurrentChair(app).getName());
    }

    @Test
    public void emptyNameKeepsDeviceNameTakenNamesClashAndNewChairsGoFirst() {
        // TEXT_UNCHANGED saves the chair under the device name at once, with no call to
        // addChairToDatabase.
        assertEquals(InputTextValidationType.TEXT_UNCHANGED, check("", ADDRESS));
        Chair first = SharedPreference.getInstance().getCurrentChair(app);
        assertEquals("Recliner", first.getName());
        assertEquals(ADDRESS, first.getBluetoothMacAddress());

        // The clash check ignores case: "recliner" matches the saved "Recliner" on another
        // address.
        assertEquals(InputTextValidationType.TEXT_TAKEN, check("recliner", OTHER));
        // Empty input stands for "Recliner", which the first chair already holds.
        assertEquals("an empty name stands for the device's", InputTextValidationType.TEXT_TAKEN, check("", OTHER));
        assertEquals(InputTextValidationType.TEXT_VALID, check("Sofa", OTHER));
        model.addChairToDatabase();
        List<Chair> chairs = SharedPreference.getInstance().loadChairs(app);
        // The new chair is put in front of the existing one and becomes current.
        assertEquals(Arrays.asList(new Chair(null, null, OTHER), first), chairs);
        assertEquals("Sofa", chairs.get(0).getName());
        assertEquals(OTHER, SharedPreference.getInstance().getCurrentChair(app).getBluetoothMacAddress());
    }

    private InputTextValidationType check(String name, String address) {
        return model.validateChairName(app, name, remote, address, "Recliner");
    }
}
