/*
 * Locates a room by a serial number and four integer ids (home, building, floor and room), plus a
 * public key string. The fields are public and also have accessors.
 */
package com.norbetro.ydbleapi.bean.ydv3;

public class RoomInfo {

    public String sn;
    /**
     * The four ids read as 0 until set, and sn and public_key read as null.
     */
    public int home_id;
    public int building_id;
    public int floor_id;
    public int room_id;
    public String public_key;

    public int getBuilding_id() {
        return building_id;
    }

    public int getFloor_id() {
        return floor_id;
    }

    public int getHome_id() {
        return home_id;
    }

    public String getPublic_key() {
        return public_key;
    }

    public int getRoom_id() {
        return room_id;
    }

    public String getSn() {
        return sn;
    }

    public void setBuilding_id(int building_id) {
        this.building_id = building_id;
    }

    public void setFloor_id(int floor_id) {
        this.floor_id = floor_id;
    }

    public void setHome_id(int home_id) {
        this.home_id = home_id;
    }

    public void setPublic_key(String public_key) {
        this.public_key = public_key;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // Every value, the int ids included, is wrapped in single quotes. For example, sn null and
        // home_id 5 print as sn='null', home_id='5'.
        return "RoomInfo{" +
                "sn='" + sn + '\'' +
                ", home_id='" + home_id + '\'' +
                ", building_id='" + building_id + '\'' +
                ", floor_id='" + floor_id + '\'' +
                ", room_id='" + room_id + '\'' +
                ", public_key='" + public_key + '\'' +
                '}';
    }
}
