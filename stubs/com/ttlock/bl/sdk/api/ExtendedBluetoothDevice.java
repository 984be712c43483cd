/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: a lock or gateway as
 * a scan reports it.
 */
package com.ttlock.bl.sdk.api;

import com.ttlock.bl.sdk.entity.HotelData;

public class ExtendedBluetoothDevice {

    private final String name;
    private final String address;
    private final int rssi;
    private final int gatewayType;
    private final String lockVersionJson;
    private final boolean settingMode;
    private HotelData hotelData;

    public ExtendedBluetoothDevice(String name, String address, int rssi, int gatewayType, String lockVersionJson, boolean settingMode) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.gatewayType = gatewayType;
        this.lockVersionJson = lockVersionJson;
        this.settingMode = settingMode;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public int getGatewayType() {
        return gatewayType;
    }

    public String getLockVersionJson() {
        return lockVersionJson;
    }

    public boolean isSettingMode() {
        return settingMode;
    }

    public HotelData getHotelData() {
        return hotelData;
    }

    public void setHotelData(HotelData hotelData) {
        this.hotelData = hotelData;
    }
}
