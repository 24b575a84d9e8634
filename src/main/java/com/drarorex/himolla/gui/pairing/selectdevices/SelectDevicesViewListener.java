/*
 * Callbacks through which the view model, BluetoothScanner and BluetoothConnector report to the
 * selection screen; SelectDevicesFragment implements them.
 */
package com.drarorex.himolla.gui.pairing.selectdevices;

import com.drarorex.himolla.model.DeviceItem;

import java.util.ArrayList;

public interface SelectDevicesViewListener
{
    void showProgressBar(boolean show);

    void setUiVisibility(boolean isBluetoothEnabled);

    void saveBluetoothDevice();

    void navigateToFragment();

    void showRestartButton(boolean isEnabled);

    void onListReady(ArrayList<DeviceItem> list);
}
