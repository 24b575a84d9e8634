package com.drarorex.himolla.model;

/**
 * The command the chair's control unit takes for each motion, written to its write
 * characteristic while the motion's button is held.
 */
public class KeyCodes {

    /**
     * Each code is a single byte, distinct from the others. The arrays are shared and mutable, so
     * a change to one reaches every later write of it.
     */
    public static final byte[] neckUp = {0x01};
    public static final byte[] neckDown = {0x02};
    public static final byte[] backUp = {0x03};
    public static final byte[] backDown = {0x04};
    public static final byte[] footUp = {0x05};
    public static final byte[] footDown = {0x06};
    public static final byte[] liftUp = {0x07};
    public static final byte[] liftDown = {0x08};
    public static final byte[] relaxUp = {0x09};
    public static final byte[] relaxDown = {0x0A};
    public static final byte[] referenceRun = {0x0B};
}
