package com.drarorex.himolla.model;

/**
 * What is known of the connected chair's control unit, as read from it, and the firmware the app
 * ships for it.
 */
public class ControlUnit {

    /**
     * The two control unit models that have a reference drive.
     */
    public static final String newCu165ModelNumber = "CU165-2";
    public static final String oldCu165ModelNumber = "CU165-1";

    /**
     * Empty until the chair reports its model number.
     */
    public static String modelNumber = "";

    /**
     * -1 while the chair has not reported its firmware revision.
     */
    public static int firmwareVersion = -1;

    /**
     * The version of the firmware package in res/raw.
     */
    public static final int lastVersion = 12;

    public static boolean isUpdateRequired() {
        // Also true while the revision is unknown or unreadable (-1). Example: revision 11 needs
        // the update, 12 does not.
        return firmwareVersion < lastVersion;
    }

    /**
     * The firmware package, as a path inside the app's resources.
     */
    public static String getUpdateFile() {
        return "raw/firmware";
    }
}
