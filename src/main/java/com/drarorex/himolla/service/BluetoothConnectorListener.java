package com.drarorex.himolla.service;

/**
 * To handle the remove listener functions  like read firmware version.
 */
public interface BluetoothConnectorListener {

    /**
     * Asks the connected device for its firmware revision.
     */
    void readFirmwareVersion();

}
