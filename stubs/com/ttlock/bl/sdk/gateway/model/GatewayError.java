/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: why a gateway
 * operation failed.
 */
package com.ttlock.bl.sdk.gateway.model;

public enum GatewayError {
    NOT_CONNECTED("the gateway is not connected"),
    WIFI_NOT_FOUND("the gateway sees no Wi-Fi network of that SSID");

    private final String description;

    GatewayError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
