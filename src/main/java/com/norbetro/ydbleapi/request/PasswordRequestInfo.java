/*
 * A request holder whose Params carries a key id, user and member ids, admin, coerce, freeze and
 * back-rent-remind flags, a password value string, a state and a YDPermission. The fields are
 * boxed and start null, while the getters and setters use primitives, so a caller must set a field
 * before reading it. Nothing is validated or derived; the object is filled through setters and
 * read back as it is.
 */
package com.norbetro.ydbleapi.request;

import com.norbetro.ydbleapi.bean.YDPermission;

import java.io.Serializable;

public class PasswordRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {

        /**
         * getKeyId, getUserId, getMemberId, getState and the boolean getters unbox these fields.
         * Reading one before its setter has run throws NullPointerException.
         */
        private Integer keyId;
        private Integer userId;
        private Integer memberId;
        private Boolean isAdmin;
        private Boolean isCoerce;
        private Boolean isFreeze;
        private Boolean backRentRemind;
        /**
         * The only String field; it is kept and printed unchanged.
         */
        private String pwdValue;
        private Integer state;
        private YDPermission permission;

        public boolean getBackRentRemind() {
            return backRentRemind;
        }

        public boolean getIsCoerce() {
            return isCoerce;
        }

        public boolean getIsFreeze() {
            return isFreeze;
        }

        public int getKeyId() {
            return keyId;
        }

        public int getMemberId() {
            return memberId;
        }

        public YDPermission getPermission() {
            return permission;
        }

        public String getPwdValue() {
            return pwdValue;
        }

        public int getState() {
            return state;
        }

        public int getUserId() {
            return userId;
        }

        /**
         * This flag pairs isAdmin with setAdmin, while the others use getIsX and setIsX. Bean
         * tools therefore see this one as the property admin and the rest as isCoerce, isFreeze
         * and backRentRemind.
         */
        public boolean isAdmin() {
            return isAdmin;
        }

        /**
         * Autoboxes its argument, so once a field is set through these setters it cannot be put
         * back to null.
         */
        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        public void setBackRentRemind(boolean backRentRemind) {
            this.backRentRemind = backRentRemind;
        }

        public void setIsCoerce(boolean coerce) {
            isCoerce = coerce;
        }

        public void setIsFreeze(boolean freeze) {
            isFreeze = freeze;
        }

        public void setKeyId(int keyId) {
            this.keyId = keyId;
        }

        public void setMemberId(int memberId) {
            this.memberId = memberId;
        }

        public void setPermission(YDPermission permission) {
            this.permission = permission;
        }

        public void setPwdValue(String pwdValue) {
            this.pwdValue = pwdValue;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        /**
         * Prints the boxed fields directly, so unset ones show as null here instead of raising the
         * exception the getters would.
         */
        @Override
        public String toString() {
            return "Params{" +
                    "keyId=" + keyId +
                    ", userId=" + userId +
                    ", memberId=" + memberId +
                    ", isCoerce=" + isCoerce +
                    ", isFreeze=" + isFreeze +
                    ", backRentRemind=" + backRentRemind +
                    ", pwdValue=" + pwdValue +
                    ", state=" + state +
                    ", permission=" + permission +
                    '}';
        }
    }
}
