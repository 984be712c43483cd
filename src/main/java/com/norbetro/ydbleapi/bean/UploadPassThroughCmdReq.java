/*
 * Holds a next id, a challenge string and a raw string. The constructor sets all three, and the
 * setters can replace any of them afterwards.
 */
package com.norbetro.ydbleapi.bean;

public class UploadPassThroughCmdReq {

    private int next_id;
    private String challenge;
    private String raw;

    /**
     * This is the only constructor and it takes no defaults, so code creating the object must
     * supply all three values.
     */
    public UploadPassThroughCmdReq(int next_id, String challenge, String raw) {
        this.next_id = next_id;
        this.challenge = challenge;
        this.raw = raw;
    }

    public String getChallenge() {
        return challenge;
    }

    public int getNext_id() {
        return next_id;
    }

    public String getRaw() {
        return raw;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setNext_id(int next_id) {
        this.next_id = next_id;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
