/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: what initGateway
 * configures a gateway with.
 */
package com.ttlock.bl.sdk.gateway.model;

public class ConfigureGatewayInfo {

    public int uid;
    public String userPwd;
    public String ssid;
    public String wifiPwd;
    public String plugName;
    public int plugVersion;
}
