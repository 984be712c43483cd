/*
 * All six fields are set once by the constructor, and the class has no getters or setters.
 * back_rent_remind is an Integer and may be null, while the other numbers are plain ints.
 */
package com.norbetro.ydbleapi.bean;

/**
 * Sent once a fingerprint is enrolled on the lock.
 */
public class AddFpFinishInfo {

    private int id;
    private String name;
    private String msg_id;
    private int status;
    private YDPermission permission;
    private Integer back_rent_remind;

    public AddFpFinishInfo(int id, String name, String msg_id, int status, YDPermission permission, Integer back_rent_remind) {
        this.id = id;
        this.name = name;
        this.msg_id = msg_id;
        this.status = status;
        this.permission = permission;
        this.back_rent_remind = back_rent_remind;
    }
}
