/*
 * Callbacks through which the Bluetooth scanner and connector show or hide the rename screen's
 * error banner.
 */
package com.drarorex.himolla.gui.homemenu.chair_rename;

public interface RenameChairListener {
    void showBleErrorMessage();
    void hideErrorMessage();
    void hideConnectionErrorMessage();
    void showConnectionErrorMessage();
}
