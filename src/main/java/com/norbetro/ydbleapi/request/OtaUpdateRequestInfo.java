/*
 * Request whose params are an OtaUpdateInfo describing one piece of a transfer: its offset,
 * length, count and data.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class OtaUpdateRequestInfo extends BaseRequest implements Serializable {

    private OtaUpdateInfo params;

    public void setParams(OtaUpdateInfo params) {
        this.params = params;
    }

    public static class OtaUpdateInfo implements Serializable {
        private int offset;

        private int length;

        private int count;

        /**
         * Held as a String, so binary content must already be encoded as text before setData.
         */
        private String data;

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * Stored without checking it against length or offset.
         */
        public void setData(String data) {
            this.data = data;
        }
    }
}
