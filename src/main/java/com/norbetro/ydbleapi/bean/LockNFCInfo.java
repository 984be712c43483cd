/*
 * Models one NFC card entry on a lock: id, cid, name, description, the current operation and its
 * stage, a permission state and object, a status, a return-reminder flag and a card type. Integer
 * constants name the codes used in those int fields: operation kinds 1 to 5, stage codes 1 to 3,
 * card states 1 to 6 and notify on or off. Setters store values without checking them against
 * these constants, so any int passes through.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class LockNFCInfo implements Serializable {

    //开锁权限
    private int id;
    private String cid;
    private String name;
    private String description;
    private int operation;
    private int operation_stage;
    /**
     * The int default of 0 matches neither 1 nor 2, so an unset state is neither of the two listed
     * cases.
     */
    private int permission_state;// 1 无权限,2有权限
    /**
     * Starts at 0, which matches none of the stage, state or success constants below, so a new
     * object has no known status until one is set.
     */
    private int status = 0;
    /**
     * Null until setPermission is called.
     */
    private YDPermission permission;
    /**
     * This is a plain int, so it reads 0 when unset and can never be null, unlike the Integer
     * field of the same name in LockPasswordInfo.
     */
    private int back_rent_remind; // 是否开启归还提醒
    /**
     * Declared as an Integer, so null means no card type was given.
     */
    private Integer card_type;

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


    /**
     * The card state codes run from 1 to 6.
     */
    public static final int STATE_UNKOWN = 1;
    public static final int STATE_USING = 2;
    public static final int STATE_WILL_USE = 3;
    public static final int STATE_EXPIRATION = 4;
    public static final int STATE_FROZENED = 5;
    public static final int STATE_LOSSED = 6;

    /**
     * Shares the value 1 with STATE_UNKOWN, so a state of 1 compares equal to both names.
     */
    public static final int STATE_VALID = 1;

    /**
     * Has the value 3, the same as STAGE_SUCCSS, so a status of 3 compares equal to either
     * constant.
     */
    public static final int NFC_STATUS_ADD_SUCCESS = 3;

    //打开应用推送，关闭推送
    public static final int NOTIFY_ON = 1;
    public static final int NOTIFY_OFF = 2;


    public int getBack_rent_remind() {
        return back_rent_remind;
    }

    public Integer getCard_type() {
        return card_type;
    }

    public String getCid() {
        return cid;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public int getStatus() {
        return status;
    }

    public void setBack_rent_remind(int back_rent_remind) {
        this.back_rent_remind = back_rent_remind;
    }

    public void setCard_type(Integer card_type) {
        this.card_type = card_type;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // A null permission or card_type prints as null, because concatenation accepts null.
        return "LockPasswordInfo{" +
                "id=" + id +
                "cid=" + cid +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", operation=" + operation +
                ", operation_stage=" + operation_stage +
                ", permission_state=" + permission_state +
                ", status=" + status +
                ", card_type=" + card_type +
                ", permission=" + permission +
                ", back_rent_remind=" + back_rent_remind +
                '}';
    }
}
