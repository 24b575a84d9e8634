/*
 * Lets the Bluetooth helpers show or clear an error on the firmware screen.
 */
package com.drarorex.himolla.gui.homemenu.firmwareupdate;

public interface FirmwareUpdateViewListener {
    void showErrorMessage(int stringResId);

    void hideErrorMessage();
}
