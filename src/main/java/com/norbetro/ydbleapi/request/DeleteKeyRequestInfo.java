/*
 * Request carrying one int key id inside its nested Params object, which is attached through
 * setParams.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class DeleteKeyRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {
        /**
         * Stays 0 unless setKeyId is called.
         */
        private int keyId;

        public void setKeyId(int keyId) {
            this.keyId = keyId;
        }
    }
}
