/*
 * Describes one secondary user: id, names, role, a start and end time, a pending operation with
 * its stage, acceptance and BLE sync state, notify flag and a YDPermission object. The static
 * constants name integer codes for status, stage, operation, notify, acceptance and BLE state. No
 * field is typed by these constants or checked against them, so any int can be stored. Each
 * instance field is public and also has a getter and setter, and both paths write the same
 * storage.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class SlaveUserInfo implements Serializable {

    /**
     * Status codes run from 0 to 2. A new instance has status 0, which equals STATUS_NORMAL
     * because int fields default to 0.
     */
    public static final int STATUS_NORMAL = 0;

    public static final int STATUS_IN_CONFIRM = 1;

    public static final int STATUS_DELETING = 2;

    /**
     * Stage codes start at 1, so an operation_stage left at its default of 0 matches none of them.
     */
    public static final int STAGE_GOING = 1;

    public static final int STAGE_FAILED = 2;

    public static final int STAGE_SUCCSS = 3;

    //	操作动作：1: 新增  2:删除 3:更新 4:冻结 5:解冻
    public static final int ADD_OPERATION = 1;
    public static final int DEL_OPERATION = 2;
    public static final int UPDATE_OPERATION = 3;
    public static final int FROZEN_OPERATION = 4;
    public static final int UNFROZEN_OPERATION = 5;

    /**
     * NOTIFY_ON is 1 and NOTIFY_OFF is 2, not 0, so a notify value left at its default of 0 is
     * neither.
     */
    public static final int NOTIFY_OFF = 2;//关闭
    public static final int NOTIFY_ON = 1;//开启

    /**
     * Acceptance codes are 0, then 10 to 14. DELETING (11) is declared after TIMEOUT (13), and
     * DELETE_TIMEOUT (14) sits further down among the BLE codes, so read them by value, not by
     * position.
     */
    public static final int ACCEPT_STATUS_DEFAULT = 0;
    public static final int ACCEPT_STATUS_ACCEPTED = 10;
    public static final int ACCEPT_STATUS_DELETED = 12;
    public static final int ACCEPT_STATUS_TIMEOUT = 13;
    public static final int ACCEPT_STATUS_DELETING = 11;
    /**
     * ble_state codes run from 1 to 5, with BLE_STATE_UNDER_FROZEN declared last. The field
     * default of 0 matches none of them.
     */
    public static final int BLE_STATE_INIT = 1;//未进行过蓝牙配置
    public static final int BLE_STATE_IN_USE = 2;//已进行过蓝牙配置
    public static final int BLE_STATE_WILL_USE = 3;//保存后配置蓝牙
    public static final int BLE_STATE_OUT_OF_PERMISSION = 4;
    public static final int ACCEPT_STATUS_DELETE_TIMEOUT = 14;
    /**
     * The permission labels are String constants rather than int codes, so they must be compared
     * with equals, not ==.
     */
    public static final String PERMISION_TEMP = "临时";
    public static final String PERMISION_FORVER = "永久";
    public static final String PERMISION_UNKNOWN = "未知";
    public static final int BLE_STATE_UNDER_FROZEN = 5;

    public int accepted;
    public int role;
    public int status;
    public int operation;    //	操作动作：1: 新增  2:删除 3:更新 4:冻结 5:解冻
    /**
     * endTime and startTime are longs with no unit fixed here, and nothing checks that startTime
     * comes before endTime.
     */
    public long endTime;    //	结束时间
    public String nickName;   //	昵称
    public String slavename;
    public String description;//	备注
    public long startTime;    //	开始时间
    public int operation_stage;

    public int id;  //	用户ID
    public long time;   //	operation操作的时间
    public long ble_synchronize_time;
    /**
     * permission is an object reference, so copying a SlaveUserInfo field by field leaves both
     * copies sharing the same YDPermission.
     */
    public YDPermission permission;
    public int permission_state;
    public int ble_state;
    public int inhome;
    public int ble_used;
    public int notify;

    public String username;

    public int getAccepted() {
        return accepted;
    }

    public int getBle_state() {
        return ble_state;
    }

    public long getBle_synchronize_time() {
        return ble_synchronize_time;
    }

    public int getBle_used() {
        return ble_used;
    }

    public String getDescription() {
        return description;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getId() {
        return id;
    }

    public int getInhome() {
        return inhome;
    }

    public String getNickName() {
        return nickName;
    }

    public int getNotify() {
        return notify;
    }

    public int getOperation() {
        return operation;
    }

    public int getOperation_stage() {
        return operation_stage;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public int getPermission_state() {
        return permission_state;
    }

    public int getRole() {
        return role;
    }

    public String getSlavename() {
        return slavename;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getUsername() {
        return username;
    }

    public void setAccepted(int accepted) {
        this.accepted = accepted;
    }

    public void setBle_state(int ble_state) {
        this.ble_state = ble_state;
    }

    public void setBle_synchronize_time(long ble_synchronize_time) {
        this.ble_synchronize_time = ble_synchronize_time;
    }

    public void setBle_used(int ble_used) {
        this.ble_used = ble_used;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInhome(int inhome) {
        this.inhome = inhome;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNotify(int notify) {
        this.notify = notify;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setOperation_stage(int operation_stage) {
        this.operation_stage = operation_stage;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }

    public void setPermission_state(int permission_state) {
        this.permission_state = permission_state;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setSlavename(String slavename) {
        this.slavename = slavename;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
