/*
 * Bundles an access token and a device id with a Gson JsonObject of parameters. Keeping the
 * parameters untyped lets any set of keys pass through. The JsonObject is held by reference, so
 * changes a caller makes to it after setParams are visible here.
 */
package com.norbetro.ydbleapi.bean;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class SetShortDistanceKeyOptResult implements Serializable {

    private String access_token;
    private String device_id;
    private JsonObject params;

    public String getAccess_token() {
        return access_token;
    }

    public String getDevice_id() {
        return device_id;
    }

    public JsonObject getParams() {
        return params;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }
}
