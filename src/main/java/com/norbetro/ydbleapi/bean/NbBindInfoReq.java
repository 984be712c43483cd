/*
 * Holds the four strings for an NB binding request, imei, imsi, platform and sn_scr, with plain
 * accessors and no checks, so any field that is never set stays null.
 */
package com.norbetro.ydbleapi.bean;

public class NbBindInfoReq {
    private String imei; // 移远imei
    private String imsi; // 移远imsi
    private String platform; // 移远平台标识
    private String sn_scr;

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getPlatform() {
        return platform;
    }

    public String getSn_scr() {
        return sn_scr;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSn_scr(String sn_scr) {
        this.sn_scr = sn_scr;
    }
}
