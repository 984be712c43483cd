/*
 * Holds a message as a method name, a request id and a Gson JsonObject of parameters, alongside
 * the inherited packet header fields. Unlike BasePayload it has no result code. It keeps params as
 * a parsed JSON tree, so callers read individual values from getParams() themselves.
 */
package com.norbetro.ydbleapi.response;

import com.google.gson.JsonObject;

public class BasePayloadDeviceActive extends BaseResponse {
    private static final String TAG = BasePayloadDeviceActive.class.getSimpleName();

    private String method;

    private JsonObject params;

    private int reqid;

    public String getMethod() {
        return method;
    }

    public JsonObject getParams() {
        return params;
    }

    public int getReqid() {
        return reqid;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }

    public void setReqid(int reqid) {
        this.reqid = reqid;
    }

    @Override
    public String toString() {
        return "BasePayloadDeviceActive{" +
                "method='" + method + '\'' +
                ", reqid=" + reqid +
                ", params='" + params + '\'' +
                '}';
    }
}
