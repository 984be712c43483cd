/*
 * Describes a BLE WiFi configuration result as one nested WifiConfig object; both classes are
 * Serializable so the whole result can be passed as a unit. WifiConfig holds the address mode
 * flag, the static addressing values, the device's MAC, SSID and signal strengths, and a success
 * flag. Each value has a getter and setter, with no checks between them.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

/**
 * 功能：Ble配网的返回信息
 */

public class ConfigWifiResponse implements Serializable {
    /**
     * 配网结果
     */
    private WifiConfig wifi_config;

    /**
     * Returns null until setWifi_config assigns a value, so callers should check before reading
     * its fields.
     */
    public WifiConfig getWifi_config() {
        return wifi_config;
    }

    public void setWifi_config(WifiConfig wifi_config) {
        this.wifi_config = wifi_config;
    }

    @Override
    public String toString() {
        // The printed label reads SettingInfo rather than this class's name, so search logs for
        // that text when tracing these results.
        return "SettingInfo{" +
                "wifi_config=" + wifi_config +
                '}';
    }

    /**
     * wifi
     */
    public static class WifiConfig implements Serializable {

        /**
         * @param wifi_static_ip WiFi IP获取方式
         * 		- \b false : 自动获取IP
         * 		- \b true : 固定IP
         */
        private boolean wifi_static_ip;

        /**
         * @param wifi_ip WiFi IP地址
         * 		只有在 \a wifi_static_ip 为 \b true 时，才需要填写
         */
        private String wifi_ip;

        /**
         * @param wifi_mask WiFi 子网掩码
         * 		只有在 \a wifi_static_ip 为 \b true 时，才需要填写
         */
        private String wifi_mask;

        /**
         * @param wifi_gate WiFi 网关
         * 		只有在 \a wifi_static_ip 为 \b true 时，才需要填写
         */
        private String wifi_gate;

        /**
         *     @param wifi_dns WiFi DNS
         * 		只有在 \a wifi_static_ip 为 \b true 时，才需要填写
         */
        private String wifi_dns;

        /**
         * 	@param wifi_mac 设备WiFi mac地址
         * 		只有在成功返回时才有需要设置
         */
        private String wifi_mac;
        /**
         * 设备WiFi SSID
         */
        private String wifi_ssid;

        /**
         * @param wifi_rssi 设备WiFi强度
         * 		只有在成功返回时才有需要设置
         */
        private String wifi_rssi;

        /**
         * 路由器WiFi强度
         */
        private String route_rssi;

        /**
         * 配网是否成功
         */
        private boolean config_valid;

        /**
         * Both signal strengths, route_rssi and wifi_rssi, are stored as strings, so callers parse
         * them before comparing; for example "-60" must become the int -60 first.
         */
        public String getRoute_rssi() {
            return route_rssi;
        }

        public String getWifi_dns() {
            return wifi_dns;
        }

        public String getWifi_gate() {
            return wifi_gate;
        }

        /**
         * The IP, mask, gateway and DNS values only need content when wifi_static_ip is true. With
         * automatic addressing they may stay null, so read them only after checking
         * isWifi_static_ip.
         */
        public String getWifi_ip() {
            return wifi_ip;
        }

        public String getWifi_mac() {
            return wifi_mac;
        }

        public String getWifi_mask() {
            return wifi_mask;
        }

        public String getWifi_rssi() {
            return wifi_rssi;
        }

        public String getWifi_ssid() {
            return wifi_ssid;
        }

        /**
         * This flag reports whether configuration succeeded; it defaults to false, so an instance
         * where it was never set reads as a failure.
         */
        public boolean isConfig_valid() {
            return config_valid;
        }

        /**
         * false means the address is obtained automatically and the four address fields can be
         * ignored.
         */
        public boolean isWifi_static_ip() {
            return wifi_static_ip;
        }

        public void setConfig_valid(boolean config_valid) {
            this.config_valid = config_valid;
        }

        public void setRoute_rssi(String route_rssi) {
            this.route_rssi = route_rssi;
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

        public void setWifi_mac(String wifi_mac) {
            this.wifi_mac = wifi_mac;
        }

        public void setWifi_mask(String wifi_mask) {
            this.wifi_mask = wifi_mask;
        }

        public void setWifi_rssi(String wifi_rssi) {
            this.wifi_rssi = wifi_rssi;
        }

        public void setWifi_ssid(String wifi_ssid) {
            this.wifi_ssid = wifi_ssid;
        }

        public void setWifi_static_ip(boolean wifi_static_ip) {
            this.wifi_static_ip = wifi_static_ip;
        }

        /**
         * Prints every field except config_valid, so the success flag has to be read through
         * isConfig_valid rather than taken from log output.
         */
        @Override
        public String toString() {
            return "WifiConfig{" +
                    "wifi_static_ip=" + wifi_static_ip +
                    ", wifi_ip='" + wifi_ip + '\'' +
                    ", wifi_mask='" + wifi_mask + '\'' +
                    ", wifi_gate='" + wifi_gate + '\'' +
                    ", wifi_dns='" + wifi_dns + '\'' +
                    ", wifi_mac='" + wifi_mac + '\'' +
                    ", wifi_ssid='" + wifi_ssid + '\'' +
                    ", wifi_rssi='" + wifi_rssi + '\'' +
                    ", route_rssi='" + route_rssi + '\'' +
                    '}';
        }
    }
}
