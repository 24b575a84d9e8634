package com.drarorex.himolla.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One remote model: its id, its picture and which motions (Back, Leg, Lift, Neck, Relax) it has.
 */
public class RemoteControl implements Serializable {

    private String id;
    private int imageID;
    private HashMap<String, Boolean> functions = new HashMap<>();

    public RemoteControl(int imageID) {
        this.imageID = imageID;
    }

    /**
     * Fills the model from one row of the remote data file: the column headed "ID" gives the id,
     * every other column a motion, present where the row holds "1".
     */
    public void setRemoteControl(String[] row, String[] headerRow) {
        // row needs at least as many cells as headerRow, or indexing throws; extra cells are
        // ignored. Example: header ID,Back,Lift with row R1,1,0 gives id R1, Back true, Lift
        // false.
        for (int i = 0; i < headerRow.length; i++) {
            if (headerRow[i].equals("ID")) {
                id = row[i];
            } else {
                // Anything but exactly "1" counts as absent. A later call overwrites the same
                // keys.
                functions.put(headerRow[i], row[i].equals("1"));
            }
        }
    }

    public String getId() {
        return id;
    }

    public int getImageID() {
        return imageID;
    }

    public HashMap<String, Boolean> getFunctions() {
        return functions;
    }
}
