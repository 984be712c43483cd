/*
 * A request holder whose params, an OtaStartInfo, carries an int type, a version string, a crc and
 * a length. All are stored as given, with no check that crc or length match any data.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class OtaStartRequestInfo extends BaseRequest implements Serializable {

    private OtaStartInfo params;

    public OtaStartInfo getParams() {
        return params;
    }

    public void setParams(OtaStartInfo params) {
        this.params = params;
    }

    public static class OtaStartInfo implements Serializable {

        /**
         * These are primitives and default to 0, so a fresh OtaStartInfo reports type 0, crc 0 and
         * length 0.
         */
        private int type;
        private String version;
        /**
         * A plain signed int, so a checksum above Integer.MAX_VALUE must be passed in its signed
         * form, e.g. 0xFFFFFFFF is stored as -1.
         */
        private int crc;
        private int length;

        public int getCrc() {
            return crc;
        }

        public int getLength() {
            return length;
        }

        public int getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        public void setCrc(int crc) {
            this.crc = crc;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        @Override
        public String toString() {
            return "OtaStartInfo{" +
                    "type='" + type + '\'' +
                    ", version='" + version + '\'' +
                    ", crc=" + crc +
                    ", length=" + length +
                    '}';
        }
    }
}
