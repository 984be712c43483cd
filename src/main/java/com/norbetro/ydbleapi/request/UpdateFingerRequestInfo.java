/*
 * A request holder whose Params carries a key id, freeze and back-rent-remind flags, an int state
 * and a YDPermission, all stored and returned unchanged. Unlike the boxed fields of
 * BatchOptKeyRequestInfo.Params, these are primitives, so no getter here can fail on unboxing.
 */
package com.norbetro.ydbleapi.request;

import com.norbetro.ydbleapi.bean.YDPermission;

import java.io.Serializable;

public class UpdateFingerRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {

        /**
         * An unset Params reads as keyId 0, isFreeze false, backRentRemind false and state 0,
         * while permission stays null.
         */
        private int keyId;
        private boolean isFreeze;
        private boolean backRentRemind;
        private int state;
        private YDPermission permission;

        public boolean getBackRentRemind() {
            return backRentRemind;
        }

        public boolean getIsFreeze() {
            return isFreeze;
        }

        public int getKeyId() {
            return keyId;
        }

        public YDPermission getPermission() {
            return permission;
        }

        public int getState() {
            return state;
        }

        public void setBackRentRemind(boolean backRentRemind) {
            this.backRentRemind = backRentRemind;
        }

        public void setIsFreeze(boolean freeze) {
            isFreeze = freeze;
        }

        public void setKeyId(int keyId) {
            this.keyId = keyId;
        }

        public void setPermission(YDPermission permission) {
            this.permission = permission;
        }

        public void setState(int state) {
            this.state = state;
        }

        /**
         * The outer request has no toString, so printing it shows only method and reqid; print
         * getParams() to see these five values.
         */
        @Override
        public String toString() {
            return "Params{" +
                    "keyId=" + keyId +
                    ", isFreeze=" + isFreeze +
                    ", backRentRemind=" + backRentRemind +
                    ", state=" + state +
                    ", permission=" + permission +
                    '}';
        }
    }
}
