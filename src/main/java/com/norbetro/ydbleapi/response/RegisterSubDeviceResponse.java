/*
 * Holds a uuid and a seed string, each with a getter and setter, both null until assigned. It has
 * no toString override, so logging prints the default object identity.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

public class RegisterSubDeviceResponse implements Serializable {


    /**
     * uuid
     */
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * seed
     */
    private String seed;

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }
}
