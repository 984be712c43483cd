/*
 * Groups the values of a session-key exchange (a challenge code, a session key, an AES key and an
 * integer permission) into one Serializable holder with plain accessors and a toString that prints
 * all four.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class structure, and changing the
 * fields stops older serialized copies from being read back.
 */
public class V2SessionKeyInfo implements Serializable {

    private String challenge_code;
    private String session_key;
    private String aes_key;
    /**
     * Reads as 0 until setPermission runs.
     */
    private int permission;

    public String getAes_key() {
        return aes_key;
    }

    public String getChallenge_code() {
        return challenge_code;
    }

    public int getPermission() {
        return permission;
    }

    public String getSession_key() {
        return session_key;
    }

    public void setAes_key(String aes_key) {
        this.aes_key = aes_key;
    }

    public void setChallenge_code(String challenge_code) {
        this.challenge_code = challenge_code;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setSession_key(String session_key) {
        this.session_key = session_key;
    }

    @Override
    public String toString() {
        return "V2SessionKeyInfo{" +
                "challenge_code='" + challenge_code + '\'' +
                ", session_key='" + session_key + '\'' +
                ", aes_key='" + aes_key + '\'' +
                ", permission=" + permission +
                '}';
    }
}
