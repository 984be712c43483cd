package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * Fields a fingerprint and a face entry share, in the pattern of LockPasswordInfo and LockNFCInfo.
 */
public class BaseOptionInfo implements Serializable {

    private int id;
    private String name;
    private int operation;
    private int operation_stage;
    private YDPermission permission;
    /**
     * Boxed so that null means not set; callers check it for null before use.
     */
    private Integer back_rent_remind;

    public Integer getBack_rent_remind() {
        return back_rent_remind;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public void setBack_rent_remind(Integer back_rent_remind) {
        this.back_rent_remind = back_rent_remind;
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
}
