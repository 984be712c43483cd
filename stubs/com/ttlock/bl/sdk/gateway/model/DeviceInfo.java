/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: a gateway's model
 * and revisions.
 */
package com.ttlock.bl.sdk.gateway.model;

public class DeviceInfo {

    private final String modelNum;
    private final String hardwareRevision;
    private final String firmwareRevision;

    public DeviceInfo(String modelNum, String hardwareRevision, String firmwareRevision) {
        this.modelNum = modelNum;
        this.hardwareRevision = hardwareRevision;
        this.firmwareRevision = firmwareRevision;
    }

    public String getModelNum() {
        return modelNum;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }
}
