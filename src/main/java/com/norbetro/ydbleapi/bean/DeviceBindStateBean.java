/*
 * Wraps a GetBindStateResponse as its params field, set through the only setter; nothing in the
 * class reads it back.
 */
package com.norbetro.ydbleapi.bean;

import com.norbetro.ydbleapi.response.GetBindStateResponse;

import java.io.Serializable;

/**
 * 设备绑定状态，与DeviceServiceBean相同地包装为params
 */
public class DeviceBindStateBean implements Serializable {

    private GetBindStateResponse params;

    public void setParams(GetBindStateResponse params) {
        this.params = params;
    }
}
