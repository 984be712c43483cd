/*
 * A mutable data holder for one request. It carries the method string and reqid inherited from
 * BaseRequest, plus a nested Params with a key id, an authorization int, admin, freeze and
 * back-rent-remind flags, a secret, a token, a state int and a YDPermission. A caller builds a
 * Params, fills it through its setters and attaches it with setParams, then reads it back through
 * the getters or toString. Nothing is validated or derived along the way.
 */
package com.norbetro.ydbleapi.request;

import com.norbetro.ydbleapi.bean.YDPermission;

import java.io.Serializable;

public class AddBleKeyRequestInfo extends BaseRequest implements Serializable {

    /**
     * Stays null until setParams is called; until then getParams returns null and toString prints
     * params=null.
     */
    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "AddBleKeyRequestInfo{" +
                "params=" + params +
                '}';
    }

    /**
     * The fields are primitives or references, so an unset Params reads as 0, false or null
     * instead of failing. For example, a fresh Params prints keyId=0, isAdmin=false,
     * secret='null'.
     */
    public static class Params implements Serializable {

        private int keyId;
        /**
         * The field is named with an underscore while its accessors are getKeyAuth and setKeyAuth.
         * Code that works on field names sees key_auth; code that follows bean accessors sees
         * keyAuth.
         */
        private int key_auth;
        private boolean isAdmin;
        private boolean isFreeze;
        private boolean backRentRemind;
        private String secret;
        private String token;
        private int state;
        /**
         * Stored by reference: setPermission keeps the object it is given, so later changes to
         * that YDPermission show through getPermission and toString.
         */
        private YDPermission permission;

        public boolean getBackRentRemind() {
            return backRentRemind;
        }

        public boolean getIsAdmin() {
            return isAdmin;
        }

        public boolean getIsFreeze() {
            return isFreeze;
        }

        public int getKeyAuth() {
            return key_auth;
        }

        public int getKeyId() {
            return keyId;
        }

        public YDPermission getPermission() {
            return permission;
        }

        public String getSecret() {
            return secret;
        }

        public int getState() {
            return state;
        }

        public String getToken() {
            return token;
        }

        public void setBackRentRemind(boolean backRentRemind) {
            this.backRentRemind = backRentRemind;
        }

        /**
         * The accessors keep the Is prefix (setIsAdmin, getIsAdmin) instead of the bean form
         * isAdmin/setAdmin, so bean-property tools see a property named isAdmin.
         */
        public void setIsAdmin(boolean admin) {
            isAdmin = admin;
        }

        public void setIsFreeze(boolean freeze) {
            isFreeze = freeze;
        }

        public void setKeyAuth(int key_auth) {
            this.key_auth = key_auth;
        }

        public void setKeyId(int keyId) {
            this.keyId = keyId;
        }

        public void setPermission(YDPermission permission) {
            this.permission = permission;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setToken(String token) {
            this.token = token;
        }

        /**
         * Lists every field in declaration order, with secret and token quoted, so the output
         * holds their plain values; permission is printed through its own toString.
         */
        @Override
        public String toString() {
            return "Params{" +
                    "keyId=" + keyId +
                    ", key_auth=" + key_auth +
                    ", isAdmin=" + isAdmin +
                    ", isFreeze=" + isFreeze +
                    ", backRentRemind=" + backRentRemind +
                    ", secret='" + secret + '\'' +
                    ", token='" + token + '\'' +
                    ", state=" + state +
                    ", permission=" + permission +
                    '}';
        }
    }
}
