/*
 * Checks model rules without any screen: the chair list and current chair round-tripping through
 * SharedPreference, the contents of the remote list built by RemoteHelper, and ControlUnit's
 * firmware rule read from its static fields.
 */
package com.drarorex.himolla.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarorex.himolla.AppTestBase;
import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.pairing.RemoteHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RulesTest extends AppTestBase {

    private static final String[] MOTIONS = {"Back", "Leg", "Lift", "Neck", "Relax"};

    @Test
    public void chairListAndCurrentChairSurviveSaveAndLoad() {
        SharedPreference prefs = SharedPreference.getInstance();
        // Before any save, loadChairs returns null rather than an empty list.
        assertNull(prefs.loadChairs(app));
        Chair first = saveChair("Recliner", ADDRESS, 0);
        Chair second = saveChair("Sofa", "C0:FF:EE:00:00:02", 1);

        ArrayList<Chair> loaded = prefs.loadChairs(app);
        assertEquals(Arrays.asList(first, second), loaded);
        assertEquals(1, loaded.indexOf(second));
        loaded.get(0).setName("Armchair");
        prefs.saveChairs(app, loaded);
        // The current chair is expected to reflect the renamed entry saved in the list, and at 369
        // its new remote as well.
        prefs.setCurrentChair(app, first);
        assertEquals("Armchair", prefs.getCurrentChair(app).getName());

        // Index 3 is RC5, so every motion is expected to be true.
        loaded.get(0).setRemoteControl(RemoteHelper.getInstance().getRemoteControls().get(3));
        prefs.saveChairs(app, loaded);
        assertEquals(functions("Back Leg Lift Neck Relax"), prefs.getCurrentChair(app).getRemoteControl().getFunctions());

        prefs.setCurrentChair(app, second);
        assertEquals("Sofa", prefs.getCurrentChair(app).getName());

        ArrayList<Chair> fresh = prefs.loadChairs(app);
        // remove relies on Chair equality to find first in the freshly loaded list.
        assertTrue(fresh.remove(first));
        prefs.saveChairs(app, fresh);
        assertEquals(Arrays.asList(second), prefs.loadChairs(app));
    }

    @Test
    public void remoteListHasOneRemoteWithPictureAndMotionsPerTableRow() {
        String[][] table = {{"RC2", "Back Leg"}, {"RC3", "Neck Back Leg"}, {"RC4L", "Back Leg Lift Relax"}, {"RC5", "Back Leg Lift Neck Relax"}};
        int[] images = {R.drawable.remote_1, R.drawable.remote_2, R.drawable.remote_3, R.drawable.remote_4};
        RemoteHelper.getInstance().createRemoteControlList(app);
        // Building the list twice must not duplicate it: four remotes remain.
        RemoteHelper.getInstance().createRemoteControlList(app);
        List<RemoteControl> remotes = RemoteHelper.getInstance().getRemoteControls();

        assertEquals(table.length, remotes.size());
        for (int i = 0; i < table.length; i++) {
            assertEquals(table[i][0], remotes.get(i).getId());
            assertEquals(images[i], remotes.get(i).getImageID());
            // The remote id is the failure message, so a mismatch names the remote.
            assertEquals(table[i][0], functions(table[i][1]), remotes.get(i).getFunctions());
        }
    }

    @Test
    public void updateIsRequiredForOlderOrUnknownFirmwareOnly() {
        // Two versions behind and -1 (unknown) both require an update; only the current version
        // does not.
        ControlUnit.firmwareVersion = ControlUnit.lastVersion - 2;
        assertTrue(ControlUnit.isUpdateRequired());
        ControlUnit.firmwareVersion = -1;
        assertTrue(ControlUnit.isUpdateRequired());
        ControlUnit.firmwareVersion = ControlUnit.lastVersion;
        assertFalse(ControlUnit.isUpdateRequired());
    }

    private static HashMap<String, Boolean> functions(String present) {
        HashMap<String, Boolean> map = new HashMap<>();
        for (String motion : MOTIONS) {
            // Each of the five motions is true only if it appears in the space-separated string;
            // for example, "Back Leg" gives Back and Leg true and Lift, Neck and Relax false.
            map.put(motion, Arrays.asList(present.split(" ")).contains(motion));
        }
        return map;
    }
}
