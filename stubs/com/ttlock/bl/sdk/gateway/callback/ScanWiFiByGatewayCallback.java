/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: a callback of the
 * in-memory gateways in com.ttlock.bl.sdk.gateway.api.GatewayClient.
 */
package com.ttlock.bl.sdk.gateway.callback;

import com.ttlock.bl.sdk.gateway.model.GatewayError;
import com.ttlock.bl.sdk.gateway.model.WiFi;

import java.util.List;

public interface ScanWiFiByGatewayCallback {

    void onScanWiFiByGateway(List<WiFi> wiFiList);

    void onScanWiFiByGatewaySuccess();

    void onFail(GatewayError error);
}
