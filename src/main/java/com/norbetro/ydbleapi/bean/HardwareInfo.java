/*
 * Groups a device's hardware identifiers, cid, mac and sn, with a nested VersionInfo, and
 * DeviceInfo holds one of these as its hardwareInfo field.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class HardwareInfo implements Serializable {
    private String cid;
    private String mac;
    private String sn;
    /**
     * Java serialization writes this field along with the others, so a non-null value needs
     * VersionInfo to be Serializable.
     */
    private VersionInfo versionInfo;

    public String getCid() {
        return cid;
    }

    public String getMac() {
        return mac;
    }

    public String getSn() {
        return sn;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }
}
