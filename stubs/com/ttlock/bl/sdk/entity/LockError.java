/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: why an operation on
 * one of the stand-in's in-memory locks failed.
 */
package com.ttlock.bl.sdk.entity;

public enum LockError {
    BLUETOOTH_SERVICE_NOT_PREPARED,
    LOCK_NOT_FOUND,
    LOCK_NOT_IN_SETTING_MODE,
    PASSCODE_NOT_FOUND,
    IC_CARD_NOT_FOUND,
    CONFIG_TYPE_UNKNOWN
}
