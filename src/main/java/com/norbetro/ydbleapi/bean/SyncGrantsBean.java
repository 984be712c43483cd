/*
 * Wraps a SyncKeyListResponse as params together with a time value. Because time is public, it can
 * be read directly or through getTime.
 */
package com.norbetro.ydbleapi.bean;

import com.norbetro.ydbleapi.response.SyncKeyListResponse;

public class SyncGrantsBean {

    private SyncKeyListResponse params;
    public long time;

    public SyncKeyListResponse getParams() {
        return params;
    }

    public long getTime() {
        return time;
    }

    public void setParams(SyncKeyListResponse params) {
        this.params = params;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Only params goes into the string, through its own toString. time is left out, and a null
     * params prints as "null".
     */
    @Override
    public String toString() {
        return "DeviceServiceBean{" +
                "params=" + params +
                '}';
    }

}
