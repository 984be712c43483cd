/*
 * Stores one lock's record: identifiers such as uuid, sn and mac, names, parent and master values,
 * firmware and protocol version strings, invitation acceptance, a super-password flag, power,
 * creation time, factory state, online flag, role, a used value and a BLE key object. Every
 * accessor copies its value in or out unchanged. The meaning of each code, such as factory_state 0
 * to 5 or role 0 to 2, is kept only in the field comments and left to callers.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class LockerInfo implements Serializable {
    private static final String TAG = "LockerInfo";
    /**
     * The version is fixed at 1, so the serialized form keeps the same version when fields change.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The explicit null starting values match Java's default for object fields, and nickname,
     * setting_nickname and the version strings also start null.
     */
    private String uuid = null;
    private String name = null;
    private String parent = null;
    private String sn = null;
    private String mac = null;
    private String model = null;
    private String nickname;
    private String setting_nickname;

    /**
     * Versions are kept as strings such as the 0.0.0 sample, so ordering them takes parsing by the
     * caller, because a plain string comparison puts "0.10.0" before "0.9.0".
     */
    private String hardware_version;// : 0.0.0,
    private String app_version;// : 0.0.0,
    private String zigbee_version;// : 0,
    private String protocol_version; // 协议版本
    /**
     * Starts at 0, the no-action value, so a record that never sets it reads as neither accepted
     * nor refused.
     */
    private int accepted = 0; //是否接受邀请 1:同意 0:不操作 -1:不同意


    private int has_super; //该门锁是否存在超级密码
    /**
     * Declared as an int with no range check, so any value set is stored as is.
     */
    private int power;       //电量
    private String master = null;
    /**
     * A long with no unit given here, which reads 0 when unset.
     */
    private long createTime;

    /**
     * The int default of 0 means a record that never sets this field reads as waiting for network
     * setup.
     */
    private int factory_state;   //设备状态，
    // 0:待配网,不对设备进行初始化，可以用于把已被重置和删除的设备重新添加回家庭。
    // 1:已被删除,不对设备进行初始化，可以用于把已被重置和删除的设备重新添加回家庭。
    // 2:已被重置,不对设备进行初始化，可以用于把已被重置和删除的设备重新添加回家庭。
    // 3:初始化成功，服务端（开发者）开始对设备进行配网。
    // 4:配网完成，将设备权限，绑关系
    // 5:全部成功

    private int online;// : 0,  0下线，1上线
    /**
     * Reads 0 when unset, the first role in the list.
     */
    private int role;// : 角色（0,表示master,普通用户，1表示管理员，2表示超级管理员
    private int used;// : 0,
    /**
     * Java serialization writes this object as well, so a non-null bleKey needs BleKeyInfo to be
     * Serializable.
     */
    private BleKeyInfo bleKey;


    public int getAccepted() {
        return accepted;
    }

    public String getApp_version() {
        return app_version;
    }

    public BleKeyInfo getBleKey() {
        return bleKey;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getFactory_state() {
        return factory_state;
    }

    public String getHardware_version() {
        return hardware_version;
    }


    public int getHas_super() {
        return has_super;
    }

    public String getMac() {
        return mac;
    }

    public String getMaster() {
        return master;
    }


    /**
     * Returns the field named model, through an accessor pair named getModelName and setModelName.
     */
    public String getModelName() {
        return model;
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

    public String getParent() {
        return parent;
    }


    public int getPower() {
        return power;
    }

    public String getProtocol_version() {
        return protocol_version;
    }

    public int getRole() {
        return role;
    }

    public String getSetting_nickname() {
        return setting_nickname;
    }

    public String getSn() {
        return sn;
    }

    public int getUsed() {
        return used;
    }

    public String getUuid() {
        return uuid;
    }

    public String getZigbee_version() {
        return zigbee_version;
    }

    public void setAccepted(int accepted) {
        this.accepted = accepted;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setBleKey(BleKeyInfo bleKey) {
        this.bleKey = bleKey;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFactory_state(int factory_state) {
        this.factory_state = factory_state;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }


    public void setHas_super(int has_super) {
        this.has_super = has_super;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMaster(String master) {
        this.master = master;
    }


    /**
     * Stores into the field named model.
     */
    public void setModelName(String model) {
        this.model = model;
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

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setProtocol_version(String protocol_version) {
        this.protocol_version = protocol_version;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setSetting_nickname(String setting_nickname) {
        this.setting_nickname = setting_nickname;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setZigbee_version(String zigbee_version) {
        this.zigbee_version = zigbee_version;
    }
}
