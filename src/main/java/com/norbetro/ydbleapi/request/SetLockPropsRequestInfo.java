/*
 * Request carrying one boolean property, is_ble_long_Connect_enable, inside its nested Params
 * object.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class SetLockPropsRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {
        /**
         * Defaults to false until the setter runs, so a Params whose setter was never called holds
         * false.
         */
        private boolean is_ble_long_Connect_enable;

        public void setIs_ble_long_Connect_enable(boolean is_ble_long_Connect_enable) {
            this.is_ble_long_Connect_enable = is_ble_long_Connect_enable;
        }
    }
}
