/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: what a lock reports
 * after a control action.
 */
package com.ttlock.bl.sdk.entity;

public class ControlLockResult {

    public final int controlAction;
    public final int battery;
    public final long lockTime;

    public ControlLockResult(int controlAction, int battery, long lockTime) {
        this.controlAction = controlAction;
        this.battery = battery;
        this.lockTime = lockTime;
    }
}
