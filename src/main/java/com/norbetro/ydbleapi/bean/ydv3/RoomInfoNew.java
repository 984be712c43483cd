/*
 * Holds a room record as three strings: a serial number, room info and an NFC public key. It has
 * accessors and a toString, and unlike RoomInfo it keeps the room details in one string instead of
 * separate ids. It is not Serializable.
 */
package com.norbetro.ydbleapi.bean.ydv3;

public class RoomInfoNew {

    private String sn;
    private String roomInfo;
    private String nfcPublicKey;

    public String getNfcPublicKey() {
        return nfcPublicKey;
    }

    public String getRoomInfo() {
        return roomInfo;
    }

    public String getSn() {
        return sn;
    }

    public void setNfcPublicKey(String nfcPublicKey) {
        this.nfcPublicKey = nfcPublicKey;
    }

    public void setRoomInfo(String roomInfo) {
        this.roomInfo = roomInfo;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        return "RoomInfoNew{" +
                "sn='" + sn + '\'' +
                ", roomInfo='" + roomInfo + '\'' +
                ", nfcPublicKey='" + nfcPublicKey + '\'' +
                '}';
    }
}
