/*
 * Holds a command id and a nested Params block describing the outcome of a key operation: key id
 * and type, an option, an error code and two audio fields. Params is a static nested class, so it
 * can be built without an outer instance. Both classes are Serializable.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class SetKeyOptResult implements Serializable {

    private int cmd_id;
    private Params params;

    /**
     * The accessor is called getId but reads cmd_id. Field-based mappers such as Gson bind the
     * field name, so cmd_id is the key they use.
     */
    public int getId() {
        return cmd_id;
    }

    public Params getParams() {
        return params;
    }

    public void setId(int cmd_id) {
        this.cmd_id = cmd_id;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {

        private String audio_id;
        private String type;
        private int error_code;
        /**
         * keyId is a boxed Integer and is null when unset, whereas error_code reads 0. Unboxing a
         * null keyId into an int throws NullPointerException.
         */
        private Integer keyId;
        private String keyType;
        private String option;

        public String getAudio_id() {
            return audio_id;
        }

        /**
         * getAudio_type and setAudio_type are backed by the field named type, which is the name a
         * field-based mapper would bind.
         */
        public String getAudio_type() {
            return type;
        }

        public int getError_code() {
            return error_code;
        }

        public Integer getKeyId() {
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

        public void setAudio_type(String type) {
            this.type = type;
        }

        public void setError_code(int error_code) {
            this.error_code = error_code;
        }

        public void setKeyId(Integer keyId) {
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
