package com.norbetro.ydbleapi.bean;

import com.norbetro.ydbleapi.request.BatchOptKeyRequestInfo;

/**
 * Wraps the batch key parameters as params, like SyncGrantsBean and DeviceServiceBean.
 */
public class BatchKeyIsBean {

    private BatchOptKeyRequestInfo.Params params;

    public void setParams(BatchOptKeyRequestInfo.Params params) {
        this.params = params;
    }
}
