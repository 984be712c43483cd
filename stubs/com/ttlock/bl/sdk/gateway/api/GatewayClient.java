/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves. Instead of talking
 * to gateways over Bluetooth it holds the gateways and the Wi-Fi networks they see, as the
 * stand-in's device file (com.ttlock.bl.sdk.api.StandInDevices) names them, in memory.
 */
package com.ttlock.bl.sdk.gateway.api;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.api.StandInDevices;
import com.ttlock.bl.sdk.gateway.callback.ConnectCallback;
import com.ttlock.bl.sdk.gateway.callback.InitGatewayCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanGatewayCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanWiFiByGatewayCallback;
import com.ttlock.bl.sdk.gateway.model.ConfigureGatewayInfo;
import com.ttlock.bl.sdk.gateway.model.DeviceInfo;
import com.ttlock.bl.sdk.gateway.model.GatewayError;
import com.ttlock.bl.sdk.gateway.model.WiFi;

import java.util.ArrayList;
import java.util.List;

public class GatewayClient {

    private static GatewayClient instance;

    private static final class Gateway {
        ExtendedBluetoothDevice device;
        DeviceInfo deviceInfo;
        final List<WiFi> wiFiList = new ArrayList<>();
        boolean connected;
    }

    private final List<Gateway> gateways = new ArrayList<>();

    private GatewayClient() {
        for (String[] fields : StandInDevices.lines("gateway", 7)) {
            Gateway gateway = new Gateway();
            gateway.device = new ExtendedBluetoothDevice(fields[1], fields[0], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), null, false);
            gateway.deviceInfo = new DeviceInfo(fields[4], fields[5], fields[6]);
            for (String[] wifi : StandInDevices.lines("wifi", 3)) {
                if (wifi[0].equals(fields[0])) {
                    gateway.wiFiList.add(new WiFi(wifi[2], Integer.parseInt(wifi[1])));
                }
            }
            gateways.add(gateway);
        }
    }

    public static synchronized GatewayClient getDefault() {
        if (instance == null) {
            instance = new GatewayClient();
        }
        return instance;
    }

    private Gateway find(String mac) {
        for (Gateway gateway : gateways) {
            if (gateway.device.getAddress().equalsIgnoreCase(mac)) {
                return gateway;
            }
        }
        return null;
    }

    /**
     * Reports every stored gateway at once, synchronously, and never calls onScanFailed, unlike
     * the SDK, whose scan reports gateways over Bluetooth as they are found until it is stopped.
     */
    public void startScanGateway(ScanGatewayCallback callback) {
        for (Gateway gateway : gateways) {
            callback.onScanGatewaySuccess(gateway.device);
        }
    }

    /** An unknown MAC ends as a dropped connection. */
    public void connectGateway(String mac, ConnectCallback callback) {
        Gateway gateway = find(mac);
        if (gateway == null) {
            callback.onDisconnected();
            return;
        }
        gateway.connected = true;
        callback.onConnectSuccess(gateway.device);
    }

    public void scanWiFiByGateway(String mac, ScanWiFiByGatewayCallback callback) {
        Gateway gateway = find(mac);
        if (gateway == null || !gateway.connected) {
            callback.onFail(GatewayError.NOT_CONNECTED);
            return;
        }
        callback.onScanWiFiByGateway(gateway.wiFiList);
        callback.onScanWiFiByGatewaySuccess();
    }

    /** The gateway named by plugName (its MAC) joins the Wi-Fi network named by ssid. */
    public void initGateway(ConfigureGatewayInfo info, InitGatewayCallback callback) {
        // Only the MAC and the SSID are checked here; uid, userPwd, wifiPwd and plugVersion are
        // ignored, whereas the SDK sends them to the gateway.
        Gateway gateway = find(info.plugName);
        if (gateway == null || !gateway.connected) {
            callback.onFail(GatewayError.NOT_CONNECTED);
            return;
        }
        for (WiFi wiFi : gateway.wiFiList) {
            if (wiFi.getSsid().equals(info.ssid)) {
                callback.onInitGatewaySuccess(gateway.deviceInfo);
                return;
            }
        }
        callback.onFail(GatewayError.WIFI_NOT_FOUND);
    }
}
