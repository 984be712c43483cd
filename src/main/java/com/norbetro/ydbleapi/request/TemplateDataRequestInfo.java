/*
 * Request whose nested Params describes a piece of raw data: its length, its offset and the data
 * itself as a string.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class TemplateDataRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {
        private int length;

        private int offset;

        /**
         * Stored as given; nothing here checks it against length or offset.
         */
        private String rawdata;

        public void setLength(int length) {
            this.length = length;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setRawdata(String rawdata) {
            this.rawdata = rawdata;
        }
    }
}
