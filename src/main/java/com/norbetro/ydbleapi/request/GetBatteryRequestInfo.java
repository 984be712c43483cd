/*
 * Request whose nested Params declares no fields, so any params attached through setParams carries
 * no values.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class GetBatteryRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {
    }
}
