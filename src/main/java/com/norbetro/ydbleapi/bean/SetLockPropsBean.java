/*
 * Wraps a single ConfigWifiResponse under the name params, so the wrapped object sits one level
 * down when this bean is serialized.
 */
package com.norbetro.ydbleapi.bean;

import com.norbetro.ydbleapi.response.ConfigWifiResponse;

import java.io.Serializable;

public class SetLockPropsBean implements Serializable {

    private ConfigWifiResponse params;

    public ConfigWifiResponse getParams() {
        return params;
    }

    public void setParams(ConfigWifiResponse params) {
        this.params = params;
    }

}
