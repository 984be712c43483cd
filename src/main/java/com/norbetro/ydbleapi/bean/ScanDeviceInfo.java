/*
 * Keeps a scanned Bluetooth device together with its signal-strength reading. Both fields are
 * filled by setters after construction, and rssi reads 0 until set.
 */
package com.norbetro.ydbleapi.bean;

import android.bluetooth.BluetoothDevice;

public class ScanDeviceInfo {

    private BluetoothDevice bleDevice;
    private int rssi;

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public void setBleDevice(BluetoothDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
