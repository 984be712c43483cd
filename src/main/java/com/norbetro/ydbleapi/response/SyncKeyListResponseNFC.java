/*
 * Mirrors SyncKeyListResponse but holds the inner list entries as strings instead of longs. It
 * keeps the same packageInfo and keyType fields and the same data and list pair, each read and
 * written through accessors.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;
import java.util.List;

public class SyncKeyListResponseNFC implements Serializable {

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
    private List<List<String>> data;


    public List<List<String>> getData() {
        return data;
    }

    public String getKeyType() {
        return keyType;
    }

    /**
     * Returns the list field declared near the end of the class, separate from data.
     */
    public List<List<String>> getList() {
        return list;
    }

    public String getPackageInfo() {
        return packageInfo;
    }

    public void setData(List<List<String>> data) {
        this.data = data;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setList(List<List<String>> list) {
        this.list = list;
    }

    public void setPackageInfo(String packageInfo) {
        this.packageInfo = packageInfo;
    }

    private List<List<String>> list;

    /**
     * Prints the label SyncKeyListResponse, the same as the long-valued class, and omits list, so
     * logs cannot tell the two types apart by label.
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
