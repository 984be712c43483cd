package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.text.TextUtils;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.UUID;

/**
 * Handles LE scan results and drives one GATT connection to a lock through the inner GattCallback.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback , BleManagerInterface {

    /**
     * These counters are static, so all instances share them.
     */
    private static int pwdId;
    /**
     * This counter starts at 1.
     */
    private static int fpIndex = 1;

    private String logTag = "YDBleManager";
    private BluetoothGatt gatt = null;   // Bluetooth Gatt


    /********************** ble state and callback**********************/
    private YDBleCallback.BindLockCallback bindLockCallback = null;

    private boolean isBleCheckPending;
    private boolean firstDisconnect;
    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.GeneralCallback readCallback = null;
    private int ackRetryCount = 0;
    private int actionMode = 0;
    private  boolean connected = false;
    private boolean mWritePending = false;
    private String deviceModel = "";
    /**
     * 20 is the default 23-byte ATT MTU minus the 3-byte header. It is used until onMtuChanged
     * reports a larger value.
     */
    private  int mMtuPayloadSize = 20;
    private int maxProgressValue = 100;
    private String sessionToken;
    private String sessionSecret;


    /**
     * 连接蓝牙锁回调
     */
    private class GattCallback extends BluetoothGattCallback {

        private int connectionEventCount = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger2.tag(logTag).info("onConnectionStateChanged status: "+status + " newState: "+newState+" addr:"+gatt.getDevice().getAddress()
                    +", count:"+connectionEventCount++ + " mActionMode:"+actionMode);

            // Session credentials are cleared on every connection state change, so any reconnect
            // has to set up a new session.
            sessionSecret = null;sessionToken=null;
            if (newState == BluetoothProfile.STATE_CONNECTED){
                ackRetryCount = 1;
                firstDisconnect=false;
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    LegacyOperatorFactory.this.gatt = gatt;

                    LegacyOperatorFactory.this.connected = true;
                    isBleCheckPending = false;

                    onGattConnected();

                    try {
                        // This blocks the callback thread for 300 ms before service discovery
                        // starts.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    gatt.discoverServices();
                    // This message fires only if no discovery result arrives within 3000 ms,
                    // because onServicesDiscovered removes it first.
                    handler.sendEmptyMessageDelayed(113, 3000);

                } else {
                    // A failed connect during a check is reported the same way as a disconnect
                    // during a check.
                    if(isBleCheckPending){
                        isBleCheckPending = false;
                        handler.sendEmptyMessage(130);
                    }else {
                        onConnectError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
                        Logger2.tag(logTag).info("connection is wrong, status is: " + status);
                        gatt.disconnect();
                        gatt.close();
                        release();
                        connected = false;
                        sessionSecret = null;sessionToken=null;
                    }

                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ackRetryCount = 2;
                Logger2.tag(logTag).info("BluetoothProfile.STATE_DISCONNECTED " + gatt + ", mNotScanConnect: "+isBleCheckPending+", mIsFirstDisconnect: "+firstDisconnect);
                // When the connection was only a check, the result goes out as message 130 and
                // this gatt is neither closed nor released.
                if(isBleCheckPending){
                    isBleCheckPending = false;
                    handler.sendEmptyMessage(130);
                }else {
                    // The first disconnect with status 133 schedules one delayed retry after 5000
                    // ms. Clearing the flag means a second 133 reports an error instead.
                    if(firstDisconnect && status==133){
                        firstDisconnect = false;
                        handler.sendEmptyMessageDelayed(129,5000);
                    }else {
                        onConnectError(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT);
                    }

                    gatt.disconnect();
                    gatt.close();
                    release();
                    refreshGattCache(gatt);
                    connected = false;
                    sessionSecret = null;sessionToken=null;
                }
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger2.tag(logTag).info("onDescriptorWrite descriptor:" + descriptor.getUuid().toString() + " in charatoristic:"
                    + descriptor.getCharacteristic().getUuid().toString());

            String characteristicUuidString = descriptor.getCharacteristic().getUuid().toString();
            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(characteristicUuidString)) {
                Logger2.tag(logTag).info("write uart rx charactor notify status:" + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The request is sent only after notifications on the RX characteristic are
                    // enabled, so the lock's reply cannot arrive unheard.
                    doSendRequest();
                } else {
                    // If enabling notifications fails, the link is dropped and both bind and
                    // general callbacks get a connect failure.
                    LegacyOperatorFactory.this.gatt.disconnect();
                    if (bindLockCallback != null) {
                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if(generalCallback2!=null){
                        generalCallback2.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                }
            }else{
                Logger2.tag(logTag).info("should not write to this charactoristic: "+characteristicUuidString);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger2.tag(logTag).debug((Object) ("onCharacteristicRead serviceUuid: " + characteristic.getService().getUuid().toString()
                    + ", characteristicUuid: " + characteristic.getUuid().toString() + ", status: " + status));

            if (readCallback != null) {
                readCallback.onSuccess(characteristic.getValue(), characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            if("6e400002-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid)){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Each acknowledged write posts the next send to the handler, so sendData does
                    // not run on the GATT callback thread.
                    mWritePending = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendData(gatt);
                            Logger2.tag(logTag).info("onCharacteristicWrite write data");
                        }
                    });
                }else {
                    Logger2.tag(logTag).info("onCharacteristicWrite write failed");
                }
            }else {
                Logger2.tag(logTag).info(" onCharacteristicWrite not support characteristic: "+uuid);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger2.tag(logTag).info("onReadRemoteRssi rssi=" +rssi +" status="+status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger2.tag(logTag).info("onServiceDiscovered status: " + status);
            handler.removeMessages(113);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only these models request an MTU of 183 and get the longer pause before the UART
                // service is looked up.
                if(TextUtils.equals(deviceModel , "DSL-PB09") ||
                        TextUtils.equals(deviceModel,"DSL-PB10") ||
                        TextUtils.equals(deviceModel,"DSL-PB11") ||
                        TextUtils.equals(deviceModel,"DSL-PB16")||
                        TextUtils.equals(deviceModel,"DSL-PB15")){
                    setMtu(183);
                    maxProgressValue = 200;
                }

                try {
                    // maxProgressValue also serves as this pause in milliseconds: 100 by default
                    // and 200 for the models above. Nothing in this callback sets it back to 100.
                    Thread.sleep(maxProgressValue);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BluetoothGatt bluetoothGatt = gatt;
                BluetoothGattService uartService = bluetoothGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                // When the UART service is missing, all found service UUIDs are logged and
                // discovery ends without a callback.
                if (uartService == null) {
                    for (int i = 0; i < gatt.getServices().size(); i++) {
                        Logger2.tag(logTag).debug((Object) ("service:" + ((BluetoothGattService) gatt.getServices().get(i)).getUuid()));
                    }

                    Logger2.tag(logTag).info("not get dingding service");
                    return;
                }

                BluetoothGattCharacteristic uartCharacteristic = uartService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                if (!enableNotification(bluetoothGatt, uartCharacteristic, true)) {
                    Logger2.tag(logTag).info("setCharacteristicNotification error");
                    return;
                }
            }else if(status!=BluetoothGatt.GATT_SUCCESS){
                if (bindLockCallback != null) {
                    bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                }
                LegacyOperatorFactory.this.gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger2.tag(logTag).debug((Object) ("onCharacteristicChanged: " + HexUtil.toSpacedHex(characteristic.getValue())));

            String uuidString = characteristic.getUuid().toString();

            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(uuidString)) {
                onBleDataReceived(characteristic.getValue());
            }else {
                Logger2.tag(logTag).info(" onCharacteristicChanged not support charactoristic: "+uuidString);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Logger2.tag(logTag).info("onMtuChanged " + mtu);

            // The payload is the MTU minus the 3-byte ATT header; for example, an MTU of 183
            // leaves 180 bytes per write.
            mMtuPayloadSize = mtu-3;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // requestConnectionPriority exists only from API 21, hence the version check. High
                // priority speeds up the chunked transfers at the new MTU.
                LegacyOperatorFactory.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }
    }


}
