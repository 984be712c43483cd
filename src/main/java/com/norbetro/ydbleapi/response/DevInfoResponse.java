/*
 * Gathers the identity and version details a device reports: serial number, model, BLE MAC,
 * account cid, a has_super capability value, a firmware version for each module, and an NBInfo
 * object. Every value is an independent field with a paired getter and setter. Nothing is derived,
 * parsed or validated, and toString prints them all in declaration order.
 */
package com.norbetro.ydbleapi.response;

import com.norbetro.ydbleapi.bean.ydv3.NBInfo;

import java.io.Serializable;

/**
 * 功能：获取设备信息响应的相关信息
 */

public class DevInfoResponse implements Serializable {

    /**
     * 设备sn：设备唯一ID
     */
    private String sn;

    /**
     * 设备类型：锁的类型
     */
    private String model;

    /**
     * 蓝牙mac地址
     */
    private String ble_mac;

    /**
     * 硬件版本
     */
    private String hardware_version;

    /**
     * MCU软件版本
     */
    private String mcu_version;

    /**
     * 蓝牙软件版本
     */
    private String ble_version;

    /**
     * 指纹软件版本
     */
    private String fp_version;

    /**
     * 人脸识别模块软件版本
     */
    private String face_version;

    /**
     * 设备bit：是否支持管理开除管理员功能
     */
    private int has_super;

    /**
     * 设备的帐号cid
     */
    private String cid;

    /**
     * 设备app软件版本
     */
    private String app_version;

    /**
     * zigbee软件版本
     */
    private String zigbee_version;

    /**
     * 设备通信协议版本
     */
    private String protocol_version;

    /**
     * 设备摄像头软件版本
     */
    private String media_version;

    /**
     * 雷达升级版本号
     */
    private String radar_version;

    /**
     *
     * nb 信息
     */
    private NBInfo nbInfo;

    public String getApp_version() {
        return app_version;
    }

    /**
     * Returned exactly as stored; no MAC formatting, separator or letter case is normalized here.
     */
    public String getBle_mac() {
        return ble_mac;
    }

    public String getBle_version() {
        return ble_version;
    }

    public String getCid() {
        return cid;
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

    /**
     * Kept as an int rather than a boolean, so callers test the value themselves. An instance
     * where it was never set reads 0, the same as a device reporting 0.
     */
    public int getHas_super() {
        return has_super;
    }

    public String getMcu_version() {
        return mcu_version;
    }

    public String getMedia_version() {
        return media_version;
    }

    public String getModel() {
        return model;
    }

    /**
     * Returns the stored NBInfo reference, or null when none was set; the string fields here
     * likewise read null until assigned.
     */
    public NBInfo getNbInfo() {
        return nbInfo;
    }

    /**
     * Every version here, including this protocol version, is a plain string, so comparing two
     * versions needs parsing by the caller; string order would put "10" before "9".
     */
    public String getProtocol_version() {
        return protocol_version;
    }

    public String getRadar_version() {
        return radar_version;
    }

    public String getSn() {
        return sn;
    }

    public String getZigbee_version() {
        return zigbee_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setBle_mac(String ble_mac) {
        this.ble_mac = ble_mac;
    }

    public void setBle_version(String ble_version) {
        this.ble_version = ble_version;
    }

    public void setCid(String cid) {
        this.cid = cid;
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

    public void setHas_super(int has_super) {
        this.has_super = has_super;
    }

    public void setMcu_version(String mcu_version) {
        this.mcu_version = mcu_version;
    }

    public void setMedia_version(String media_version) {
        this.media_version = media_version;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Stores the reference itself without copying, so later changes to the passed NBInfo object
     * are visible through this response.
     */
    public void setNbInfo(NBInfo nbInfo) {
        this.nbInfo = nbInfo;
    }

    public void setProtocol_version(String protocol_version) {
        this.protocol_version = protocol_version;
    }

    public void setRadar_version(String radar_version) {
        this.radar_version = radar_version;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setZigbee_version(String zigbee_version) {
        this.zigbee_version = zigbee_version;
    }

    @Override
    public String toString() {
        // has_super is the only unquoted value. nbInfo is quoted and printed with its own
        // toString, so a missing NBInfo shows as nbInfo='null'. A null version string likewise
        // shows as 'null' in quotes rather than being left out.
        return "DevInfoResponse{" +
                "sn='" + sn + '\'' +
                ", model='" + model + '\'' +
                ", ble_mac='" + ble_mac + '\'' +
                ", hardware_version='" + hardware_version + '\'' +
                ", mcu_version='" + mcu_version + '\'' +
                ", ble_version='" + ble_version + '\'' +
                ", fp_version='" + fp_version + '\'' +
                ", face_version='" + face_version + '\'' +
                ", has_super=" + has_super +
                ", cid='" + cid + '\'' +
                ", app_version='" + app_version + '\'' +
                ", zigbee_version='" + zigbee_version + '\'' +
                ", protocol_version='" + protocol_version + '\'' +
                ", media_version='" + media_version + '\'' +
                ", radar_version='" + radar_version + '\'' +
                ", nbInfo='" + nbInfo + '\''  +
                '}';
    }
}
