/*
 * Common base of the request holders: it carries a method string and an integer reqid, which each
 * subclass inherits next to its own params.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class BaseRequest implements Serializable {

    private String method;
    /**
     * Defaults to 0 until setReqid is called.
     */
    private int reqid;

    public String getMethod() {
        return method;
    }

    public int getReqid() {
        return reqid;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setReqid(int reqid) {
        this.reqid = reqid;
    }

    @Override
    public String toString() {
        return "BaseRequest{" +
                "method='" + method + '\'' +
                ", reqid=" + reqid +
                '}';
    }
}
