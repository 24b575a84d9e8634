package com.drarorex.himolla.model;

/**
 * A device found by the scan, as the device list shows it.
 */
public class DeviceItem {

    /**
     * Both fields are set once in the constructor; nothing here changes them later.
     */
    private String deviceName;
    private String address;

    public DeviceItem(String deviceName, String address) {
        this.deviceName = deviceName;
        this.address = address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }
}
