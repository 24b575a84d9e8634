package com.drarorex.himolla.gui.homemenu;

/**
 * Which kind of device a pairing flow is for.
 */
public enum PairingProcess {
    REMOTE,
    CHAIR
}
