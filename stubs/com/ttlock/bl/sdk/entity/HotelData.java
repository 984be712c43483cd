/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: the hotel, building
 * and floor a hotel lock belongs to.
 */
package com.ttlock.bl.sdk.entity;

public class HotelData {

    private String hotelInfo;
    private int buildingNumber;
    private int floorNumber;

    public void setHotelInfo(String hotelInfo) {
        this.hotelInfo = hotelInfo;
    }

    public void setBuildingNumber(int buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public void setFloorNumber(int floorNumber) {
        this.floorNumber = floorNumber;
    }

    @Override
    public String toString() {
        return hotelInfo + "/" + buildingNumber + "/" + floorNumber;
    }
}
