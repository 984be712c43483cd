/*
 * Holds one page of a paged key-list sync: a packageInfo string giving the packet number and loop
 * count, a key type, and two nested lists of longs named data and list. Each field is set and read
 * through accessors. Nothing here splits packageInfo, such as "3 / 0", into numbers or pairs
 * entries across the two lists.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;
import java.util.List;

/**
 * 功能：同步钥匙的列表指令的分页序号以及各个参数类
 */

public class SyncKeyListResponse implements Serializable {

    /**
     *     分包下发的包信息，如：“3 / 0”，第1个数字表示数据包的序号，第2个数字表示列表的最大循环次数（根据锁中钥匙总数确定）
     */
    private String packageInfo;

    /**
     *     钥匙类型
     */
    private String keyType;

    /**
     * 失效时间
     */
    private List<List<Long>> data;


    public List<List<Long>> getData() {
        return data;
    }

    public String getKeyType() {
        return keyType;
    }

    /**
     * Returns the separate list field declared near the end of the class, not data.
     */
    public List<List<Long>> getList() {
        return list;
    }

    public String getPackageInfo() {
        return packageInfo;
    }

    public void setData(List<List<Long>> data) {
        this.data = data;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setList(List<List<Long>> list) {
        this.list = list;
    }

    public void setPackageInfo(String packageInfo) {
        this.packageInfo = packageInfo;
    }

    private List<List<Long>> list;

    /**
     * Prints data but not list, so list contents never appear in logs.
     */
    @Override
    public String toString() {
        return "SyncKeyListResponse{" +
                "packageInfo='" + packageInfo + '\'' +
                ", keyType='" + keyType + '\'' +
                ", data=" + data +
                '}';
    }
}
