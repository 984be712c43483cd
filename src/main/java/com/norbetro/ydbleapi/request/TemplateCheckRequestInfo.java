/*
 * A request holder whose Params carries a key id, an Integer audio_id, a type string and a nested
 * Fileinfo with a CRC, a length and an MD5 string. It also carries freeze, back-rent-remind, state
 * and permission values. A caller fills a Fileinfo, attaches it with setFileinfo, fills the rest
 * of Params, then sets that on the request. Boxed fields start null while most accessors are
 * primitive, so each value must be set before it is read.
 */
package com.norbetro.ydbleapi.request;

import com.norbetro.ydbleapi.bean.YDPermission;

import java.io.Serializable;

public class TemplateCheckRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public TemplateCheckRequestInfo.Params getParams() {
        return params;
    }

    public void setParams(TemplateCheckRequestInfo.Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {
        /**
         * keyId, audio_id and state are Integer and start null. getKeyId and getState unbox, so
         * they throw NullPointerException if read first, while getAudio_id returns the Integer and
         * lets null through.
         */
        private Integer keyId;
        private Integer audio_id;
        private String type;
        /**
         * Null until setFileinfo is called. It is held by reference, so edits to the Fileinfo
         * after it is set show in this Params.
         */
        private Fileinfo fileinfo;
        /**
         * Unlike keyId and state, these two flags are primitive and default to false.
         */
        private boolean isFreeze;
        private boolean backRentRemind;
        private Integer state;
        private YDPermission permission;

        public Integer getAudio_id() {
            return audio_id;
        }

        public boolean getBackRentRemind() {
            return backRentRemind;
        }

        public Fileinfo getFileinfo() {
            return fileinfo;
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

        public String getType() {
            return type;
        }

        public void setAudio_id(int audio_id) {
            this.audio_id = audio_id;
        }

        public void setBackRentRemind(boolean backRentRemind) {
            this.backRentRemind = backRentRemind;
        }

        public void setFileinfo(Fileinfo fileinfo) {
            this.fileinfo = fileinfo;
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

        public void setType(String type) {
            this.type = type;
        }

        /**
         * The fileinfo value is printed through Fileinfo.toString, so its part of the output comes
         * from that nested method.
         */
        @Override
        public String toString() {
            return "Params{" +
                    "keyId=" + keyId +
                    ", fileinfo=" + fileinfo +
                    ", isFreeze=" + isFreeze +
                    ", backRentRemind=" + backRentRemind +
                    ", state=" + state +
                    ", permission=" + permission +
                    '}';
        }

        /**
         * Holds the data's crc and length as ints and its MD5 as a String. Nothing here computes
         * them or checks them against the data.
         */
        public static class Fileinfo implements Serializable {
            /**
             * A signed int, so a CRC above Integer.MAX_VALUE must be given in signed form, e.g.
             * 0xFFFFFFFF as -1.
             */
            private int data_crc;
            private int data_length;
            private String data_md5;

            /**
             * The crc and length accessors use camel case (getDataCrc, setDataLength) while the
             * fields keep underscores. The MD5 accessors keep the underscore form, getData_md5.
             */
            public int getDataCrc() {
                return data_crc;
            }

            public int getDataLength() {
                return data_length;
            }

            public String getData_md5() {
                return data_md5;
            }

            public void setDataCrc(int dataCrc) {
                this.data_crc = dataCrc;
            }

            public void setDataLength(int dataLength) {
                this.data_length = dataLength;
            }

            public void setData_md5(String data_md5) {
                this.data_md5 = data_md5;
            }

            @Override
            public String toString() {
                return "Fileinfo{" +
                        "data_crc=" + data_crc +
                        ", data_length=" + data_length +
                        '}';
            }
        }
    }
}
