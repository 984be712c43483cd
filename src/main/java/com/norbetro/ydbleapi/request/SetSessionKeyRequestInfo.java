/*
 * A request holder whose params, a SessionKey, pairs a session-key string with an int key_auth.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

/**
 * Without its own toString, it prints through BaseRequest.toString and leaves params out.
 */
public class SetSessionKeyRequestInfo extends BaseRequest implements Serializable {

    private SetSessionKeyRequestInfo.SessionKey params;

    public SetSessionKeyRequestInfo.SessionKey getParams() {
        return params;
    }

    public void setParams(SetSessionKeyRequestInfo.SessionKey params) {
        this.params = params;
    }

    public static class SessionKey implements Serializable {
        private String sessionkey;
        /**
         * A primitive, so it is 0 until setKey_auth is called. The accessors keep the underscore,
         * unlike getKeyAuth in AddBleKeyRequestInfo.Params.
         */
        private int key_auth;

        public int getKey_auth() {
            return key_auth;
        }

        public String getSessionkey() {
            return sessionkey;
        }

        public void setKey_auth(int key_auth) {
            this.key_auth = key_auth;
        }

        public void setSessionkey(String session) {
            this.sessionkey = session;
        }
    }
}
