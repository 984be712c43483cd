/*
 * Holds an operation name, a raw string and a Gson JsonObject value, and builds a readable string
 * of all three.
 */
package com.norbetro.ydbleapi.bean;

import com.google.gson.JsonObject;

public class UploadPassThroughCmdResult {

    private String operation;
    private String raw;
    private JsonObject value;

    public String getOperation() {
        return operation;
    }

    public String getRaw() {
        return raw;
    }

    public JsonObject getValue() {
        return value;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setValue(JsonObject value) {
        this.value = value;
    }

    /**
     * operation and raw are wrapped in single quotes, so a null prints as 'null'. value is not
     * quoted and prints through the JsonObject's own toString.
     */
    @Override
    public String toString() {
        return "UploadPassThroughCmdResult{" +
                "operation='" + operation + '\'' +
                ", raw='" + raw + '\'' +
                ", value=" + value +
                '}';
    }
}
