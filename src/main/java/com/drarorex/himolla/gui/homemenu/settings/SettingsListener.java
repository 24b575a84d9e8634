/*
 * Callback given to the Bluetooth connector so it can make the settings screen recheck the
 * reference-drive entry.
 */
package com.drarorex.himolla.gui.homemenu.settings;

public interface SettingsListener {
    void setVisibilityOfReferenceLayout();
}
