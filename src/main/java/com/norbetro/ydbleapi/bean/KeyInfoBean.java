/*
 * Exposes a key's flags, state and begin and end values as public fields with no accessors, so
 * callers read and write them directly.
 */
package com.norbetro.ydbleapi.bean;

public class KeyInfoBean {
    public boolean backRentRemind;
    public long begin;
    public long end;
    public int keyId;
    public boolean isFreeze;
    public boolean isSuperManager;
    public long state;

    @Override
    public String toString() {
        // Lists keyId first, then the three flags, then state, begin and end, an order that
        // differs from the order the fields are declared.
        return "KeyInfoBean{" +
                "keyId=" + keyId +
                ", isSuperManager=" + isSuperManager +
                ", isFreeze=" + isFreeze +
                ", backRentRemind=" + backRentRemind +
                ", state=" + state +
                ", begin=" + begin +
                ", end=" + end +
                '}';
    }
}
