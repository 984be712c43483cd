/*
 * A request holder whose Params names a key by id and type, along with an option string and an
 * audio_id string.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class GetKeyOptResultRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {

        /**
         * Boxed, so it is null until setKeyId. getKeyId unboxes it to int and throws
         * NullPointerException if called first.
         */
        private Integer keyId;
        private String keyType;
        private String option;
        /**
         * Held as a String here, while TemplateCheckRequestInfo.Params keeps its audio_id as an
         * Integer.
         */
        private String audio_id;

        public String getAudio_id() {
            return audio_id;
        }

        public int getKeyId() {
            return keyId;
        }

        public String getKeyType() {
            return keyType;
        }

        public String getOption() {
            return option;
        }

        public void setAudio_id(String audio_id) {
            this.audio_id = audio_id;
        }

        public void setKeyId(int keyId) {
            this.keyId = keyId;
        }

        public void setKeyType(String keyType) {
            this.keyType = keyType;
        }

        public void setOption(String option) {
            this.option = option;
        }
    }
}
