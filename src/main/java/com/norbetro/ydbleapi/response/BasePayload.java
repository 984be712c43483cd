/*
 * Holds a decoded device reply on top of the inherited packet header fields: a method name, a
 * request id, a numeric code and a string body. Plain getters and setters fill and read these
 * values, and toString prints all four for logging.
 */
package com.norbetro.ydbleapi.response;

/**
 * 功能：数据基本类
 */

public class BasePayload extends BaseResponse {

    private static final String TAG = BasePayload.class.getSimpleName();

    /**
     * Starts at -1 rather than Java's default 0, so an instance whose code was never assigned
     * reads -1.
     */
    private int code = -1;


    private String data;

    private String method;

    private int reqid;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMethod() {
        return method;
    }

    public int getReqid() {
        return reqid;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setReqid(int reqid) {
        this.reqid = reqid;
    }

    @Override
    public String toString() {
        return "BasePayload{" +
                "method='" + method + '\'' +
                ", reqid=" + reqid +
                ", code=" + code +
                ", data='" + data + '\'' +
                '}';
    }
}
