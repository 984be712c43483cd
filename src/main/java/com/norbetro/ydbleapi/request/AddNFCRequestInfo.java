/*
 * A request holder whose Params carries admin, coerce and freeze flags plus member and user ids,
 * all as boxed types. Each field starts null, so a caller sets only the ones it needs and an unset
 * field stays null rather than false or 0.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class AddNFCRequestInfo extends BaseRequest implements Serializable {

    private AddNFCRequestInfo.Params params;

    public AddNFCRequestInfo.Params getParams() {
        return params;
    }

    public void setParams(AddNFCRequestInfo.Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {

        /**
         * The Boolean and Integer getters return the boxed value as is, so a caller that unboxes
         * must first handle null.
         */
        private Boolean isAdmin;
        private Boolean isCoerce;
        private Boolean isFreeze;
        private Integer memberId;
        private Integer userId;

        public Boolean getAdmin() {
            return isAdmin;
        }

        public Boolean getCoerce() {
            return isCoerce;
        }

        public Boolean getFreeze() {
            return isFreeze;
        }

        public Integer getMemberId() {
            return memberId;
        }

        public Integer getUserId() {
            return userId;
        }

        public void setAdmin(Boolean admin) {
            isAdmin = admin;
        }

        public void setCoerce(Boolean coerce) {
            isCoerce = coerce;
        }

        public void setFreeze(Boolean freeze) {
            isFreeze = freeze;
        }

        public void setMemberId(Integer memberId) {
            this.memberId = memberId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }
    }
}
