/*
 * Callbacks through which the remote view model, scanner and connector drive the remote screen:
 * connection state and icons, enabling each chair control, and showing or hiding the remote.
 */
package com.drarorex.himolla.gui.homemenu.remote;

public interface RemoteViewListener {

    // BLE Connection
    void grayOutRemoteUI();

    void showFailIcon();

    void setEnabledRemoteUI();

    void showConnectedIcon();

    void showProgressBar();

    void displaySecurityMessage();

    void newConnection();

    void tryToConnect();

    // UI functions
    void setLeg();

    void setLift();

    void setNeck();

    void setBack();

    void setRelax();

    void showRemoteUI(boolean show);
}
