/*
 * Error-state callbacks that the view model hands to its Bluetooth scanner and connector.
 */
package com.drarorex.himolla.gui.homemenu.settings.referencedrive;

public interface ReferenceListener {

    void showBleErrorMessage();

    void hideBleErrorMessage();

    void showConnectionErrorMessage();

    void hideConnectionErrorMessage();
}
