/*
 * Collects version strings for the app, zigbee, hardware, protocol, ble, fp, face and radar parts,
 * plus an operator type, imei, imsi, icid and rssi, in one object. The object is filled by a
 * single thirteen-argument constructor, and every field also has a getter and setter with no
 * checks.
 */
package com.norbetro.ydbleapi.bean;

public class UploadVersionReq {

    private String app_version;
    private String    zigbee_version;
    private String hardware_version;
    private String    protocol_version;
    private String    ble_version;
    private String      fp_version;

    /**
     * These two have no initial value of their own. The only constructor assigns every field, so
     * each holds whatever the caller passed, including null.
     */
    private String    face_version;
    private String    radar_version;

    /**
     * operator_type and rssi are boxed Integers, so callers can pass null to leave them absent
     * instead of being forced to send 0.
     */
    private Integer operator_type;
    private String imei;
    private String imsi;
    private String icid;
    private Integer rssi;

    /**
     * The arguments are positional and the first eight are all Strings, so swapping two version
     * strings still compiles. Keep call sites in the same order as this parameter list.
     */
    public UploadVersionReq(String app_version, String zigbee_version, String hardware_version, String protocol_version, String ble_version, String fp_version, String face_version, String radar_version, Integer operator_type, String imei, String imsi, String icid, Integer rssi) {
        this.app_version = app_version;
        this.zigbee_version = zigbee_version;
        this.hardware_version = hardware_version;
        this.protocol_version = protocol_version;
        this.ble_version = ble_version;
        this.fp_version = fp_version;
        this.face_version = face_version;
        this.radar_version = radar_version;
        this.operator_type = operator_type;
        this.imei = imei;
        this.imsi = imsi;
        this.icid = icid;
        this.rssi = rssi;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getBle_version() {
        return ble_version;
    }

    public String getFace_version() {
        return face_version;
    }

    public String getFp_version() {
        return fp_version;
    }

    public String getHardware_version() {
        return hardware_version;
    }

    public String getIcid() {
        return icid;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public Integer getOperator_type() {
        return operator_type;
    }

    public String getProtocol_version() {
        return protocol_version;
    }

    public String getRadar_version() {
        return radar_version;
    }

    public Integer getRssi() {
        return rssi;
    }

    public String getZigbee_version() {
        return zigbee_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setBle_version(String ble_version) {
        this.ble_version = ble_version;
    }

    public void setFace_version(String face_version) {
        this.face_version = face_version;
    }

    public void setFp_version(String fp_version) {
        this.fp_version = fp_version;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }

    public void setIcid(String icid) {
        this.icid = icid;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setOperator_type(Integer operator_type) {
        this.operator_type = operator_type;
    }

    public void setProtocol_version(String protocol_version) {
        this.protocol_version = protocol_version;
    }

    public void setRadar_version(String radar_version) {
        this.radar_version = radar_version;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public void setZigbee_version(String zigbee_version) {
        this.zigbee_version = zigbee_version;
    }
}
