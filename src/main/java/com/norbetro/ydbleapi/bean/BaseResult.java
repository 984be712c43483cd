package com.norbetro.ydbleapi.bean;

/**
 * Envelope of every v3 reply: err_code 0 means success, and result holds the payload.
 */
public class BaseResult<T> {

    private int err_code;
    private String err_msg;
    private T result;

    public int getErr_code() {
        return err_code;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "BaseResult{" +
                "err_code=" + err_code +
                ", err_msg='" + err_msg + '\'' +
                ", result=" + result +
                '}';
    }
}
