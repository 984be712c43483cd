/*
 * Carries a challenge code, a raw value and a session key as strings in one Serializable object.
 * No serialVersionUID is declared, so changing the fields changes the computed one, and copies
 * serialized before the change can no longer be read.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class SessionKeyInfo implements Serializable {

    private String challenge_code;
    private String raw;
    private String session_key;

    public String getChallenge_code() {
        return challenge_code;
    }

    public String getRaw() {
        return raw;
    }

    public String getSession_key() {
        return session_key;
    }

    public void setChallenge_code(String challenge_code) {
        this.challenge_code = challenge_code;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setSession_key(String session_key) {
        this.session_key = session_key;
    }
}
