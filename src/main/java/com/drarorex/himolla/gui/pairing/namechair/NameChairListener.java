/*
 * UI callbacks for showing and hiding the name screen's Bluetooth and connection errors.
 */
package com.drarorex.himolla.gui.pairing.namechair;

public interface NameChairListener {

    void hideConnectionErrorMessage();

    void showBleErrorMessage();

    void hideErrorMessage();

    void showConnectionErrorMessage();
}
