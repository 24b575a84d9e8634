/*
 * Lazily built singleton that holds the remote control catalogue read from a CSV file. Each call
 * to createRemoteControlList clears and refills the same list, and getRemoteControls returns that
 * list itself, so callers see later refills.
 */
package com.drarorex.himolla.gui.pairing;

import android.content.Context;

import com.drarorex.himolla.model.RemoteControl;
import com.drarorex.himolla.utilities.CSVReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RemoteHelper {

    private ArrayList<RemoteControl> remoteControls = new ArrayList<>();

    private RemoteHelper() {}

    public static RemoteHelper getInstance() {
        return InstanceHolder.instance;
    }

    public ArrayList<RemoteControl> getRemoteControls() {
        return remoteControls;
    }

    public void createRemoteControlList(Context context) {

        remoteControls.clear();

        String[][] rows = new String[0][];

        // Load data from csv-file
        List<String[]> defaultData = new ArrayList<>();
        CSVReader reader = new CSVReader(context);

        try {
            defaultData = reader.readCSV();

        } catch (IOException e) {
            // A read failure leaves defaultData empty, and rows[0] below then has no element, so
            // the CSV must supply at least a header row.
            e.printStackTrace();
        }

        rows = defaultData.toArray(rows);

        // additional row on top is used as headline
        String[] headerRow = rows[0];
        String imageName;

        // Create the remote controls
        for (int i = 1; i < rows.length; i++) {

            // Data row i maps to the drawable remote_i, so the first data row uses remote_1;
            // getIdentifier returns 0 when no such drawable exists.
            imageName = "remote_" + i;
            RemoteControl remote = new RemoteControl(context.getResources().getIdentifier(imageName, "drawable", context.getPackageName()));
            remote.setRemoteControl(rows[i], headerRow);
            remoteControls.add(remote);
        }
    }

    private static class InstanceHolder {

        private final static RemoteHelper instance = new RemoteHelper();
    }
}
