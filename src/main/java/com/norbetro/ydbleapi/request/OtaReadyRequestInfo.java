/*
 * Request whose params are an OtaVerifyInfo, which holds an int type plus five strings: md5, three
 * signatures and a digest, each stored by its own setter.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class OtaReadyRequestInfo extends BaseRequest implements Serializable {

    /**
     * Stays null until setParams is called.
     */
    private OtaVerifyInfo params;

    public void setParams(OtaVerifyInfo params) {
        this.params = params;
    }

    /**
     * Until their setters run, type stays 0 and all five strings stay null; nothing here checks
     * the values or how they relate.
     */
    public static class OtaVerifyInfo implements Serializable {
        private int type;

        private String md5;

        private String sign1;

        private String sign2;

        private String sign3;

        private String digest;

        public void setType(int type) {
            this.type = type;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public void setSign1(String sign1) {
            this.sign1 = sign1;
        }

        public void setSign2(String sign2) {
            this.sign2 = sign2;
        }

        public void setSign3(String sign3) {
            this.sign3 = sign3;
        }

        public void setDigest(String digest) {
            this.digest = digest;
        }
    }
}
