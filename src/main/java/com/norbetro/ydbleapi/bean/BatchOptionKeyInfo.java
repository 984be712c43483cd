package com.norbetro.ydbleapi.bean;

import java.util.List;

/**
 * Batch key operation as the app passes it in JSON. The Integer flags stay null when absent, and
 * backRentRemind and isFreeze mean true only when they are 2.
 */
public class BatchOptionKeyInfo {

    private Integer keyIdCnt;
    private List<Integer> keyIdList;
    private String keyType;
    private String option;
    private YDPermission permission;
    private Integer isFreeze;
    private Integer backRentRemind;
    private Integer state;

    public Integer getBackRentRemind() {
        return backRentRemind;
    }

    public Integer getIsFreeze() {
        return isFreeze;
    }

    public Integer getKeyIdCnt() {
        return keyIdCnt;
    }

    public List<Integer> getKeyIdList() {
        return keyIdList;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getOption() {
        return option;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public Integer getState() {
        return state;
    }
}
