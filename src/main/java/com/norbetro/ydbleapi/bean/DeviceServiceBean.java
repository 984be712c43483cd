/*
 * Has the same wrapper shape as DeviceInfoBean but holds a GetDeviceServerResponse: one params
 * field with a getter, a setter and a toString that embeds the response's own text.
 */
package com.norbetro.ydbleapi.bean;

import com.norbetro.ydbleapi.response.GetDeviceServerResponse;

import java.io.Serializable;

/**
 * 设备服务信息
 */
public class DeviceServiceBean implements Serializable {

    private GetDeviceServerResponse params;

    public GetDeviceServerResponse getParams() {
        return params;
    }

    public void setParams(GetDeviceServerResponse params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // A null params prints as "params=null" rather than throwing, because string concatenation
        // accepts null.
        return "DeviceServiceBean{" +
                "params=" + params +
                '}';
    }
}
