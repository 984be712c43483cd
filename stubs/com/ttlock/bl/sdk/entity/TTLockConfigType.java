/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: the switchable
 * settings of a lock, by the code JS passes.
 */
package com.ttlock.bl.sdk.entity;

public enum TTLockConfigType {
    TAMPER_ALERT(1),
    RESET_BUTTON(2),
    PRIVACY_LOCK(3),
    AUTO_LOCK(4);

    private final int code;

    TTLockConfigType(int code) {
        this.code = code;
    }

    public static TTLockConfigType getInstance(int code) {
        for (TTLockConfigType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
