/*
 * Wraps a single DevInfoResponse under the name params, so the device details sit one level down
 * and are reached through getParams.
 */
package com.norbetro.ydbleapi.bean;

import com.norbetro.ydbleapi.response.DevInfoResponse;

import java.io.Serializable;

/**
 * 设备通用信息
 */
public class DeviceInfoBean implements Serializable {

    private DevInfoResponse params;

    public DevInfoResponse getParams() {
        return params;
    }

    public void setParams(DevInfoResponse params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // The output depends on DevInfoResponse's own toString, and a null params prints as
        // "params=null".
        return "DeviceInfoBean{" +
                "params=" + params +
                '}';
    }
}
