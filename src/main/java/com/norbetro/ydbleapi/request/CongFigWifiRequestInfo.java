/*
 * A request holder whose Params carries Wi-Fi settings: an ssid and pwd, plus a static-address
 * switch with the IP, mask, gateway and DNS strings that go with it. Every value is stored and
 * returned as given, with no format checks.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class CongFigWifiRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {

        private String pwd;
        private String ssid;
        private String wifi_dns;
        private String wifi_gate;
        private String wifi_ip;
        private String wifi_mask;
        /**
         * A primitive, so it is false until set. The four address strings are kept whatever this
         * flag holds; nothing here clears or checks them when it is false.
         */
        private boolean wifi_static_ip;

        public String getPwd() {
            return pwd;
        }

        public String getSsid() {
            return ssid;
        }

        public String getWifi_dns() {
            return wifi_dns;
        }

        public String getWifi_gate() {
            return wifi_gate;
        }

        public String getWifi_ip() {
            return wifi_ip;
        }

        public String getWifi_mask() {
            return wifi_mask;
        }

        /**
         * Uses the is prefix for the boolean while the strings use get, so bean tools expose it as
         * the property wifi_static_ip.
         */
        public boolean isWifi_static_ip() {
            return wifi_static_ip;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setWifi_dns(String wifi_dns) {
            this.wifi_dns = wifi_dns;
        }

        public void setWifi_gate(String wifi_gate) {
            this.wifi_gate = wifi_gate;
        }

        public void setWifi_ip(String wifi_ip) {
            this.wifi_ip = wifi_ip;
        }

        public void setWifi_mask(String wifi_mask) {
            this.wifi_mask = wifi_mask;
        }

        public void setWifi_static_ip(boolean wifi_static_ip) {
            this.wifi_static_ip = wifi_static_ip;
        }
    }
}
