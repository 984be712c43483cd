/*
 * Holds one device's status record as plain string fields plus a nested HardwareInfo. Getters and
 * setters pass values straight through, with no checks or conversion. Values such as power and
 * time are kept as strings even where the sample is numeric, so callers parse them, and any field
 * never set stays null.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    /**
     * The class is Serializable without a fixed serialVersionUID, so adding or removing a field
     * changes the computed version and breaks reading copies serialized earlier.
     */
    private String device_type;// : 0,
    /**
     * Java serialization writes this object together with the device record, since HardwareInfo is
     * Serializable too.
     */
    private HardwareInfo hardwareInfo;
    private String onoff_line;// : 0,
    private String parent;// : null,
    private String power;// : 0,
    private String time;// : 0,
    private String uuid;// : DEFAULT

    public String getDevice_type() {
        return device_type;
    }

    public HardwareInfo getHardwareInfo() {
        return hardwareInfo;
    }

    public String getOnoff_line() {
        return onoff_line;
    }

    public String getParent() {
        return parent;
    }

    public String getPower() {
        return power;
    }

    public String getTime() {
        return time;
    }

    public String getUuid() {
        return uuid;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setHardwareInfo(HardwareInfo hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    public void setOnoff_line(String onoff_line) {
        this.onoff_line = onoff_line;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
