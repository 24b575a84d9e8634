/*
 * Maps known service and characteristic UUID strings to readable names; lookup falls back to the
 * caller's default for any UUID not in the table.
 */
package com.drarorex.himolla.service;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics the app knows.
 */
public class SampleGattAttributes {

    private static HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put("62741523-52f9-8864-b1ab-3b3a8d65950b", "Chair Control Service");
        attributes.put("62741525-52f9-8864-b1ab-3b3a8d65950b", "Chair Command");
        attributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        attributes.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String");
        attributes.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
    }

    /**
     * Keys must match exactly as the lowercase, dashed strings listed; an uppercase form of a
     * listed UUID gets the default.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
