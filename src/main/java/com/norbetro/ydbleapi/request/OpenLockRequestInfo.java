/*
 * A request holder whose Params pairs a key id with a token string. The outer and inner toString
 * methods nest to print both values.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class OpenLockRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * Leaves out the inherited method and reqid.
     */
    @Override
    public String toString() {
        return "OpenLockRequestInfo{" +
                "params=" + params +
                '}';
    }

    public static class Params implements Serializable {

        /**
         * A primitive int, so an unset keyId reads and prints as 0, e.g. Params{keyId=0,
         * token='null'}.
         */
        private int keyId;
        private String token;

        public int getKeyId() {
            return keyId;
        }

        public String getToken() {
            return token;
        }

        public void setKeyId(int keyId) {
            this.keyId = keyId;
        }

        public void setToken(String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "keyId=" + keyId +
                    ", token='" + token + '\'' +
                    '}';
        }
    }
}
