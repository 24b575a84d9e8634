package com.drarorex.himolla.model;

import java.io.Serializable;

/**
 * A paired chair: its name, the remote model it is driven with, and the Bluetooth address of its
 * control unit. The address identifies the chair, so a copy loaded again from storage equals the
 * one that was saved, whatever its name or remote.
 */
public class Chair implements Serializable {

    /**
     * Saved lists hold these fields serialized. No serialVersionUID is declared, so changing the
     * fields changes the computed one, and lists saved before no longer load.
     */
    private String name;
    private RemoteControl remoteControl;
    private String bluetoothMacAddress;

    public Chair(String name, RemoteControl remoteControl, String bluetoothMacAddress) {
        this.name = name;
        this.remoteControl = remoteControl;
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RemoteControl getRemoteControl() {
        return remoteControl;
    }

    public void setRemoteControl(RemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    @Override
    public boolean equals(Object object) {
        // Only the address counts. String.valueOf turns a null address into the text "null", so
        // two chairs without an address are equal.
        return object instanceof Chair
                && String.valueOf(bluetoothMacAddress).equals(String.valueOf(((Chair) object).bluetoothMacAddress));
    }

    @Override
    public int hashCode() {
        // Hashed from the same text as equals, so equal chairs share a hash.
        return String.valueOf(bluetoothMacAddress).hashCode();
    }
}
