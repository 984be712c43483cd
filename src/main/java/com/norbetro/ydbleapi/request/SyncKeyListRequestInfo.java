/*
 * Request carrying one string, keyType, in its nested Params, set through setKeyType and attached
 * with setParams.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class SyncKeyListRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {
        /**
         * Null until set.
         */
        private String keyType;

        public void setKeyType(String keyType) {
            this.keyType = keyType;
        }
    }
}
