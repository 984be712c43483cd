/*
 * Holds a token-check result: an error code and message, a phone number and a request id, with
 * plain accessors and no logic.
 */
package com.norbetro.ydbleapi.bean;

public class OpenApiCheckTokenResult {
    /**
     * An int reads 0 when never set, and 0 is also the sample value in the comment, so an unset
     * code and a returned 0 look the same.
     */
    private int err_code; //0	错误码
    private String err_msg;    //描述信息
    private String phone;  //手机号
    private String req_id; //request调用ID，校验使用

    public int getErr_code() {
        return err_code;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public String getPhone() {
        return phone;
    }

    public String getReq_id() {
        return req_id;
    }

    public void setErr_code(int err_code) {
        this.err_code = err_code;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setReq_id(String req_id) {
        this.req_id = req_id;
    }
}
