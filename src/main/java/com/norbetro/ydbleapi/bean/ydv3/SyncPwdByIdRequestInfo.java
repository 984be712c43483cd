/*
 * Describes an operation on one password, identified by device id and password id, with a name, a
 * YDPermission, a YDPeriodLimit and a back_rent_remind value that can be null.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.google.gson.annotations.SerializedName;
import com.norbetro.ydbleapi.bean.YDPeriodLimit;
import com.norbetro.ydbleapi.bean.YDPermission;

import java.io.Serializable;

public class SyncPwdByIdRequestInfo implements Serializable {
	
    /**
     * Gson reads and writes this field under the key device_id, and passwordId under password_id.
     * Every other field uses its own field name as its key.
     */
    @SerializedName("device_id")
    private int deviceId;

    @SerializedName("password_id")
    private int passwordId;
    
    private String name;
    private int operation;

    private YDPermission permission;
    
    /**
     * Gson keys this field as period_limit, taken from the field name, not from the getPeriodLimit
     * and setPeriodLimit accessors.
     */
    private YDPeriodLimit period_limit;

    /**
     * Declared as Integer, not int, so it can be null. By default Gson leaves null fields out of
     * the JSON it writes, so an unset value sends no back_rent_remind key, while 0 sends one.
     */
    private Integer back_rent_remind;

    public Integer getBack_rent_remind() {
        return back_rent_remind;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public int getOperation() {
        return operation;
    }

    public int getPasswordId() {
        return passwordId;
    }

    public YDPeriodLimit getPeriodLimit() {
        return period_limit;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public void setBack_rent_remind(Integer back_rent_remind) {
        this.back_rent_remind = back_rent_remind;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setPasswordId(int passwordId) {
        this.passwordId = passwordId;
    }

    public void setPeriodLimit(YDPeriodLimit period_limit) {
        this.period_limit = period_limit;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }
}
