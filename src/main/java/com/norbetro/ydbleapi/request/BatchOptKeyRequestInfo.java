/*
 * A request holder whose Params targets several keys at once. It holds a count, a list of key ids,
 * a key type and an option string, plus permission, freeze, back-rent-remind and state values that
 * apply to them. The fields are boxed and start null, yet most getters and setters use primitives,
 * so each field must be set before it is read.
 */
package com.norbetro.ydbleapi.request;

import com.norbetro.ydbleapi.bean.YDPermission;

import java.io.Serializable;
import java.util.List;

public class BatchOptKeyRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "BatchOptKeyRequestInfo{" +
                "params=" + params +
                '}';
    }

    public static class Params implements Serializable {

        /**
         * keyIdCnt is set separately from keyIdList, and nothing here keeps it equal to the list
         * size. Callers keep the two in step, e.g. keyIdCnt=3 with a list of three ids.
         */
        private Integer keyIdCnt;
        /**
         * setKeyIdList stores the reference without copying, so later edits to the caller's list
         * show in this request.
         */
        private List<Integer> keyIdList;
        private String keyType;
        private String option;
        private YDPermission permission;
        private Boolean isFreeze;
        private Boolean backRentRemind;
        private Integer state;

        /**
         * Returns a primitive from a Boolean field. Precondition: setBackRentRemind must have run
         * first, because unboxing an unset field throws NullPointerException; the same holds for
         * getIsFreeze, getKeyIdCnt and getState.
         */
        public boolean getBackRentRemind() {
            return backRentRemind;
        }

        public boolean getIsFreeze() {
            return isFreeze;
        }

        public int getKeyIdCnt() {
            return keyIdCnt;
        }

        public List<Integer> getKeyIdList() {
            return keyIdList;
        }

        public String getKeyType() {
            return keyType;
        }

        public String getOption() {
            return option;
        }

        public YDPermission getPermission() {
            return permission;
        }

        public int getState() {
            return state;
        }

        /**
         * The setters take primitives and autobox them, so once set through them a field cannot be
         * put back to null.
         */
        public void setBackRentRemind(boolean backRentRemind) {
            this.backRentRemind = backRentRemind;
        }

        public void setIsFreeze(boolean freeze) {
            isFreeze = freeze;
        }

        public void setKeyIdCnt(int keyIdCnt) {
            this.keyIdCnt = keyIdCnt;
        }

        public void setKeyIdList(List<Integer> keyIdList) {
            this.keyIdList = keyIdList;
        }

        public void setKeyType(String keyType) {
            this.keyType = keyType;
        }

        public void setOption(String option) {
            this.option = option;
        }

        public void setPermission(YDPermission permission) {
            this.permission = permission;
        }

        public void setState(int state) {
            this.state = state;
        }

        /**
         * Prints the boxed fields directly, so unset ones show as null here, while the getters
         * would throw.
         */
        @Override
        public String toString() {
            return "Params{" +
                    "keyType='" + keyType + '\'' +
                    ", option='" + option + '\'' +
                    ", keyIdCnt=" + keyIdCnt +
                    ", keyIdList=" + keyIdList +
                    ", isFreeze=" + isFreeze +
                    ", backRentRemind=" + backRentRemind +
                    ", state=" + state +
                    ", permission=" + permission +
                    '}';
        }
    }
}
