/*
 * Holds one BLE key record field by field, with a getter for every field and setters for a subset.
 * It is Serializable with a fixed serialVersionUID. judgeSupportBackRent holds its only logic: it
 * fills in a missing back_rent_remind for four lock models.
 */
package com.norbetro.ydbleapi.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A BLE key as the server issues it. token and aesSecret arrive encrypted with the crypt_secret
 * passphrase (AesUtil).
 */
public class BleKeyInfo implements Serializable {

    /**
     * A fixed id keeps serialized keys readable after compatible changes to the class. Changing it
     * makes earlier serialized copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String uuid;
    private String token;
    private String aesSecret;
    private String secret;
    private String address;
    private String mac;
    private String transKey;
    private int used;
    private int is_default;
    private long valid_duration;
    private int permission_status;
    private YDPermission permission;
    private int key_auth;
    private String write_raw;
    /**
     * Boxed so that null can stand for a value the server did not send; judgeSupportBackRent
     * depends on that null.
     */
    private Integer back_rent_remind;
    /**
     * Boxed like back_rent_remind, so it may be null.
     */
    private Integer state;
    private boolean admin;
    private boolean freeze;
    private boolean dark_bind;
    private boolean is_session_key;

    public String getAddress() {
        return address;
    }

    public String getAesSecret() {
        return aesSecret;
    }

    public Integer getBack_rent_remind() {
        return back_rent_remind;
    }

    public int getId() {
        return id;
    }

    public int getIs_default() {
        return is_default;
    }

    public int getKey_auth() {
        return key_auth;
    }

    public String getMac() {
        return mac;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public int getPermission_status() {
        return permission_status;
    }

    public String getSecret() {
        return secret;
    }

    public Integer getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    public String getTransKey() {
        return transKey;
    }

    public int getUsed() {
        return used;
    }

    public String getUuid() {
        return uuid;
    }

    public long getValid_duration() {
        return valid_duration;
    }

    public String getWrite_raw() {
        return write_raw;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isDark_bind() {
        return dark_bind;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public boolean isIs_session_key() {
        return is_session_key;
    }

    // 判断钥匙是否支持归还提醒，与LockPasswordInfo相同的型号
    public void judgeSupportBackRent(String model) {
        // The default applies only when model equals one of the four listed strings and
        // back_rent_remind is still null. A value already present is kept, even 0, and a null
        // model matches none. Example: a listed model with no value gets 1, a listed model with 2
        // keeps 2, and an unlisted model stays null.
        if ((TextUtils.equals(model, "DSL-PB10") || TextUtils.equals(model, "DSL-PB11")
                || TextUtils.equals(model, "DSL-PB16") || TextUtils.equals(model, "DSL-PB15"))
                && back_rent_remind == null) {
            back_rent_remind = 1;
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAesSecret(String aesSecret) {
        this.aesSecret = aesSecret;
    }

    public void setDark_bind(boolean dark_bind) {
        this.dark_bind = dark_bind;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    public void setIs_session_key(boolean is_session_key) {
        this.is_session_key = is_session_key;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTransKey(String transKey) {
        this.transKey = transKey;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setValid_duration(long valid_duration) {
        this.valid_duration = valid_duration;
    }
}
