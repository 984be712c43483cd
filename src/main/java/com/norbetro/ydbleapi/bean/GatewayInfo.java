/*
 * Plain record for a gateway device: a numeric id, identifiers such as uuid, sn and mac, display
 * names, a sub-device type, an online flag and a product model id with its name. Every accessor
 * passes its value straight through. The class keeps no rules of its own, so callers decide how
 * online and modelId are read.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class GatewayInfo implements Serializable {
    /**
     * Reads 0 when never set, which callers cannot tell apart from a real id of 0.
     */
    private int id;
    /**
     * The explicit null starting values are the same as Java's default for object fields, and
     * nickname, setting_nickname and subDeviceType, which have no initializer, also start null.
     */
    private String uuid = null;
    private String name = null;
    private String sn = null;
    private String mac = null;
    private String modelName = null;
    private String nickname;
    private String setting_nickname;
    private String subDeviceType;
    /**
     * Declared as an int, so an online state that is never set reads as 0.
     */
    private int online;
    /**
     * Reads 0 when unset, the same as id.
     */
    private int modelId; //产品型号id


    public int getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public int getModelId() {
        return modelId;
    }

    public String getModelName() {
        return modelName;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public int getOnline() {
        return online;
    }

    public String getSetting_nickname() {
        return setting_nickname;
    }

    public String getSn() {
        return sn;
    }

    public String getSubDeviceType() {
        return subDeviceType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public void setSetting_nickname(String setting_nickname) {
        this.setting_nickname = setting_nickname;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSubDeviceType(String subDeviceType) {
        this.subDeviceType = subDeviceType;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
