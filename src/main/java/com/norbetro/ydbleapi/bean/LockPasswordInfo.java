/*
 * Models one lock password: id, labels, time, value, who authorised it, a default flag, operation
 * and stage, permission state, status, password state, notify setting, permission and period-limit
 * objects, and a return-reminder flag. Integer constants name the codes for operation, stage,
 * notify and password state, and setters accept any int without checking it against them.
 * judgeSupportBackRent is the only method with logic: for four model names it sets
 * back_rent_remind to 1 only while that field is still null, so a value already set is kept.
 */
package com.norbetro.ydbleapi.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class LockPasswordInfo implements Serializable {

    private int id;
    /**
     * Starts as an empty string rather than null, so callers and toString see "" until a name is
     * set.
     */
    private String name = "";
    private String myLabel;
    private long time;
    private String description;
    private String pwdValue;
    private String authBy;
    private int is_default;
    private int operation;
    private int operation_stage;
    private int permission_state;// 1 无权限,2有权限
    /**
     * Starts at 3, the value of PASSWORD_STATUS_ADD_SUCCESS and STAGE_SUCCSS.
     */
    private int status = 3;
    /**
     * Starts at 2, the value of PWD_STATE_IN_USE.
     */
    private int pwd_state = 2;
    /**
     * Starts at 2, the value of NOTIFY_OFF, so notifications count as off until set.
     */
    private int notify = 2;

    private YDPermission permission;
    /**
     * Declared as an Integer so null can mean not set, and judgeSupportBackRent relies on that
     * null to decide whether to fill in 1.
     */
    private Integer back_rent_remind; // 是否开启归还提醒
    private YDPeriodLimit period_limit;

    //操作-添加
    public static final int ADD_OPERATION = 1;
    //操作-删除
    public static final int DEL_OPERATION = 2;
    //操作-更新
    public static final int UPDATE_OPERATION = 3;
    //操作-冻结
    public static final int FROZEN_OPERATION = 4;
    //操作-解冻
    public static final int UNFROZEN_OPERATION = 5;

    //过程-进行中
    public static final int STAGE_GOING = 1;
    //过程-失败
    public static final int STAGE_FAILED = 2;
    //过程-成功
    public static final int STAGE_SUCCSS = 3;
    //过程-无效
    public static final int STAGE_INVALID = 2;
    //过程-有效
    public static final int STATE_VALID = 1;

    /**
     * Has the value 3, the same as STAGE_SUCCSS and the initial status.
     */
    public static final int PASSWORD_STATUS_ADD_SUCCESS = 3;

    //打开应用推送，关闭推送
    public static final int NOTIFY_ON = 1;
    public static final int NOTIFY_OFF = 2;

    /**
     * 密码初始状态
     */
    public static final int PWD_STATE_INIT = 1;

    /**
     * 密码生效中, 允许开锁
     */
    public static final int PWD_STATE_IN_USE = 2;
    /**
     * 密码已被设置过，但暂时未到生效时间，不允许开锁
     */
    public static final int PWD_STATE_WILL_USE = 3;
    /**
     * 密码已无使用权限，不允许开锁
     */
    public static final int PWD_STATE_OUT_OF_PERMISSION = 4;
    /**
     * 密码已被冻结，不允许开锁
     */
    public static final int PWD_STATE_UNDER_FROZEN = 5;


    /**
     * Returns null when neither the setter nor judgeSupportBackRent has given a value.
     */
    public Integer getBack_rent_remind() {
        return back_rent_remind;
    }

    public String getAuthBy() {
        return authBy;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getIs_default() {
        return is_default;
    }

    public String getMyLabel() {
        return myLabel;
    }

    public String getName() {
        return name;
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

    /**
     * The getter and setter use camel case, while the field and toString use period_limit.
     */
    public YDPeriodLimit getPeriodLimit() {
        return period_limit;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public int getPermission_state() {
        return permission_state;
    }

    public String getPwdValue() {
        return pwdValue;
    }

    public int getPwd_state() {
        return pwd_state;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    // 判断密码是否支持归还提醒
    public void judgeSupportBackRent(String model) {
        // TextUtils.equals returns false when a null model is compared with these literals, so a
        // null model leaves the field alone. For example, model "DSL-PB15" with back_rent_remind
        // null sets it to 1, the same model with back_rent_remind 0 keeps 0, and any other model
        // leaves a null as null.
        if ((TextUtils.equals(model, "DSL-PB10") || TextUtils.equals(model, "DSL-PB11")
                || TextUtils.equals(model, "DSL-PB16") || TextUtils.equals(model, "DSL-PB15"))
                && back_rent_remind == null) {
            back_rent_remind = 1;
        }
    }

    public void setAuthBy(String authBy) {
        this.authBy = authBy;
    }

    public void setBack_rent_remind(Integer back_rent_remind) {
        this.back_rent_remind = back_rent_remind;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    public void setMyLabel(String myLabel) {
        this.myLabel = myLabel;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setPeriodLimit(YDPeriodLimit period_limit) {
        this.period_limit = period_limit;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }

    public void setPermission_state(int permission_state) {
        this.permission_state = permission_state;
    }

    public void setPwdValue(String pwdValue) {
        this.pwdValue = pwdValue;
    }

    public void setPwd_state(int pwd_state) {
        this.pwd_state = pwd_state;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Null objects such as permission and period_limit print as null.
        return "LockPasswordInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", myLabel='" + myLabel + '\'' +
                ", time=" + time +
                ", description='" + description + '\'' +
                ", pwdValue='" + pwdValue + '\'' +
                ", authBy='" + authBy + '\'' +
                ", is_default=" + is_default +
                ", operation=" + operation +
                ", operation_stage=" + operation_stage +
                ", permission_state=" + permission_state +
                ", status=" + status +
                ", pwd_state=" + pwd_state +
                ", notify=" + notify +
                ", permission=" + permission +
                ", back_rent_remind=" + back_rent_remind +
                ", period_limit=" + period_limit +
                '}';
    }
}
