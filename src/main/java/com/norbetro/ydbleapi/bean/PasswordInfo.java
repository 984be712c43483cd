/*
 * Holds one password record: its id, name, value, description, authorizer, creation time and
 * several integer status flags. All of these are read and written through unchecked accessors.
 * Nothing here interprets the flags or ties fields to one another, so what a value of isDefault,
 * status or actionType means is decided by the code that fills the object.
 */
package com.norbetro.ydbleapi.bean;

public class PasswordInfo {

    private int actionStatus;
    private int actionType;
    private String authorizer;
    /**
     * createTime is a long while stayTime is an int. This class fixes no unit for either, so
     * producer and consumer must agree on one.
     */
    private long createTime;
    private int id;
    /**
     * isDefault and isNotify are ints rather than booleans, so any value other than 0 or 1 is
     * stored unchanged.
     */
    private int isDefault;
    private int isNotify;
    private int permissionStatus;
    private String pwdDescription;
    private String pwdName;
    /**
     * pwdValue is kept as a plain String and getPwdValue returns it exactly as set.
     */
    private String pwdValue;
    private int status;
    private int stayTime;

    public int getActionStatus() {
        return actionStatus;
    }

    public int getActionType() {
        return actionType;
    }

    public String getAuthorizer() {
        return authorizer;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public int getIsNotify() {
        return isNotify;
    }

    public int getPermissionStatus() {
        return permissionStatus;
    }

    public String getPwdDescription() {
        return pwdDescription;
    }

    public String getPwdName() {
        return pwdName;
    }

    public String getPwdValue() {
        return pwdValue;
    }

    public int getStatus() {
        return status;
    }

    public int getStayTime() {
        return stayTime;
    }

    public void setActionStatus(int actionStatus) {
        this.actionStatus = actionStatus;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setAuthorizer(String authorizer) {
        this.authorizer = authorizer;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public void setIsNotify(int isNotify) {
        this.isNotify = isNotify;
    }

    public void setPermissionStatus(int permissionStatus) {
        this.permissionStatus = permissionStatus;
    }

    public void setPwdDescription(String pwdDescription) {
        this.pwdDescription = pwdDescription;
    }

    public void setPwdName(String pwdName) {
        this.pwdName = pwdName;
    }

    public void setPwdValue(String pwdValue) {
        this.pwdValue = pwdValue;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStayTime(int stayTime) {
        this.stayTime = stayTime;
    }
}
