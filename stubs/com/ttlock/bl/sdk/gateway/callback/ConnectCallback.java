/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: a callback of the
 * in-memory gateways in com.ttlock.bl.sdk.gateway.api.GatewayClient.
 */
package com.ttlock.bl.sdk.gateway.callback;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;

public interface ConnectCallback {

    void onConnectSuccess(ExtendedBluetoothDevice device);

    void onDisconnected();
}
