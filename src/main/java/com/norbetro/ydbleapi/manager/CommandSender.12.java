package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.request.BatchOptKeyRequestInfo;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BatchOptKeyResponse;
import com.norbetro.ydbleapi.response.DevInfoResponse;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.ErrorMessages;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;

public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {
    /**
     * These fields are static, so every CommandSender instance shares one set of pending operation
     * parameters. The last caller to set them decides what dispatchAction sends.
     */
    private static int currentIndex = -1;
    private static int pwdSlot;
    private static int operateMode;
    private static int deleteIndex;
    private static int sSetType;
    private static int fpTemplateType = 1;
    private static int batchSize = 1;
    private FingerPrintInfo fingerPrintInfo;
    private FaceInfo faceInfo;
    private String lockMac;
    private String connectedAddress;
    private String lockName;
    private LockConfigInfo lockConfigInfo;
    private BleKeyInfo bleKeyInfo;
    private BatchOptKeyRequestInfo batchKeyRequest;
    private YDBleCallback.HistoryCallback historyCallback;
    private YDBleCallback.GeneralCallback batteryCallback;
    private YDBleCallback.GeneralCallback connectCallback;
    private YDBleCallback.GeneralCallback unlockCallback;
    private YDBleCallback.GeneralCallback addKeyCallback;
    private YDBleCallback.OperateFpCallback fpCallback;
    private YDBleCallback.OperateFaceCallback faceCallback;
    private YDBleCallback.GeneralCallback deleteKeyCallback;
    private YDBleCallback.GeneralCallback configCallback;
    private YDBleCallback.GeneralCallback syncTimeCallback;
    private YDBleCallback.GeneralCallback readCallback;
    private YDBleCallback.GeneralCallback versionCallback;
    private YDBleCallback.GeneralCallback wifiCallback;
    private YDBleCallback.OperateNFCCallback nfcCallback;
    private YDBleCallback.GeneralCallback bindNbCallback;
    private TimerTask timeoutTask;
    private BluetoothDevice bluetoothDevice;
    private int connectRetryCount;
    private int scanRetryCount;
    private boolean scanning;
    private Gson gson;
    private int mtuPayload;
    public Context context;
    public String deviceName;
    public String deviceId;
    private String bleMac;
    private boolean needReconnect;
    private List<String> scannedAddresses;
    private BluetoothGatt gatt;
    private DiskCache bleKeyCache;
    private Handler handler;
    private boolean bindPending;
    private boolean connected;
    private int connectState;
    private int actionMode;

    /**
     * Runs after the lock answers a batch key command. The server upload happens only when the
     * lock reports code 0, so the server record is changed only after the lock accepted the batch.
     */
    private void handleBatchOptKey(BasePayload basePayload) {
        Logger2.get("LKBleManager").info("handleBatchOptKey" + basePayload);
        if (basePayload.getCode() != 0) {
            this.generalCallback.onError(6251, ErrorMessages.getErrorMessage(basePayload.getCode(), "批量修改钥匙失败"));
            return;
        }
        ApiRequests.batchOptKey(CommandSender.this.deviceId, this.batchKeyRequest.getParams(), new HttpInterface.NetCallback<BatchOptKeyResponse>() {
            @Override
            public void onSuccess(BatchOptKeyResponse response) {
                Logger2.get("LKBleManager").info("handleBatchOptKey: onSuccess" + response);
                if (CommandSender.this.generalCallback != null) {
                    CommandSender.this.generalCallback.onSuccess(6250, "批量处理钥匙成功，上传服务器成功");
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Logger2.get("LKBleManager").info("handleBatchOptKey: onError" + error);
                if (CommandSender.this.generalCallback != null) {
                    CommandSender.this.generalCallback.onError(6251, error);
                }
            }

            @Override
            public void onWrong(int errorCode, String error) {
                Logger2.get("LKBleManager").info("handleBatchOptKey: onWrong" + error);
                if (CommandSender.this.generalCallback != null) {
                    CommandSender.this.generalCallback.onError(6251, error);
                }
            }
        });
    }

    @Override
    public void getPasswordsFromServerWithoutUpdate(Context context, String uuid, final YDBleCallback.OperatePwdCallback pwdCallback) {
        //通过接口获取服务器上 uuid 的密码列表
        Logger2.get("LKBleManager").info("call api getPasswordsFromServerWithoutUpdate----------");
        Logger2.get("LKBleManager").info("开始从服务器读取密码列表");
        ApiRequests.fetchPwdAndFp(deviceId, new HttpInterface.NetCallback<PwdAndFp>() {
            @Override
            public void onSuccess(PwdAndFp result) {
                if (result != null && result.getInfo() != null && result.getInfo().getPasswords() != null && pwdCallback != null) {
                    pwdCallback.onSuccess(result.getInfo().getPasswords());
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (pwdCallback != null) {
                    pwdCallback.onError(errorCode, error);
                }
            }

            @Override
            public void onWrong(int errorCode, String error) {
                // onWrong loses the server code and reports -1.
                if (pwdCallback != null) {
                    pwdCallback.onError(-1, error);
                }
            }
        });

    }

    /**
     * needReconnect allows one delayed reconnect if the link drops with status 133 or 62.
     * connectForAction(50) leads to dispatchAction sending "add_nfc" with params.
     */
    @Override
    public void addNFC2Lock(Context context, String bleMAC, String uuid,
                             Map<String, Object> params, YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api addNFC2Lock----------mac :" + bleMAC + ",uuid:" +
                uuid + ",keyInfo:" + gson.toJson(params));
        this.needReconnect = true;
        this.context = context;
        this.bleMac = bleMAC;
        this.uuid = uuid;
        this.extraParams = params;
        this.generalCallback = callback;
        connectForAction(50);
    }

    private YDBleCallback.BindLockCallback bindLockCallback;
    private YDBleCallback.GeneralCallback generalCallback;
    private YDBleCallback.OperatePwdCallback operatePwdCallback;
    private LockPasswordInfo passwordInfo;
    private String uuid;
    private String keyCacheName;
    private long historyLatestTime;
    private boolean batteryQuery;

    private Map<String, Object> extraParams;

    @Override
    public void getBatteryInfo(Context context, String bleMAC,  String uuid, YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api getBatteryInfo---------,mac" + bleMAC);
        this.context = context;
        this.bleMac = bleMAC;
        this.batteryQuery = true;
        this.uuid = uuid;
        this.batteryCallback = callback;
        // The mode is set before connecting so that the action dispatched once the session is
        // ready is the battery query.
        setActionMode(11);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.get("LKBleManager").info("getBatteryInfo, bleMAC is:" + bleMAC + "mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            Logger2.get("LKBleManager").info("getBatteryInfo, device is:" + this.bluetoothDevice.toString()
                    + "mCurGatt has connected");
            // Already connected to the requested lock (addresses compared ignoring case): send the
            // command on the open link.
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(11);
                return;
            }
            if (this.gatt != null) {
                // connected to another lock: drop it and scan for the requested one
                this.gatt.disconnect();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.get("LKBleManager").info("get bluetooth device failed");
        }
    }

    /**
     * Pushes the firmware versions read from the lock to the server. A null response is reported
     * to versionCallback as error -1 without any request.
     */
    private void uploadVersionsToServer(DevInfoResponse response) {
        Logger2.get("LKBleManager").info("同步版本号开始向服务器上传固件版本信息");
        if (response == null) {
            Logger2.get("LKBleManager").info("upload versions to server fail: versions null");
            if (this.versionCallback != null) {
                this.versionCallback.onError(-1, "versions null");
            }
            return;
        }
        ApiRequests.uploadVersions(this.deviceId, response.getApp_version(), response.getZigbee_version(),
                response.getHardware_version(), response.getProtocol_version(), response.getBle_version(),
                response.getFp_version(), response.getFace_version(), response.getRadar_version(), response.getNbInfo(),
                new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger2.get("LKBleManager").info("同步版本号成功: ");
                if (CommandSender.this.versionCallback != null) {
                    CommandSender.this.versionCallback.onSuccess(1, "同步版本号成功");
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Logger2.get("LKBleManager").info("upload versions to server: " + error);
                if (CommandSender.this.versionCallback != null) {
                    CommandSender.this.versionCallback.onError(errorCode, error);
                }
            }

            @Override
            public void onWrong(int errorCode, String error) {
                Logger2.get("LKBleManager").info("pload versions to server: " + error);
                if (CommandSender.this.versionCallback != null) {
                    CommandSender.this.versionCallback.onError(-1, error);
                }
            }
        });
    }

    /**
     * Runs the command for actionMode once a session exists. Every connection state change clears
     * connectedAddress and lockMac, so each new connection goes through the challenge code
     * exchange before any command.
     */
    private void dispatchAction(int actionMode) {
        // no session with the lock yet: start with the challenge code exchange
        if (TextUtils.isEmpty(this.connectedAddress) || TextUtils.isEmpty(this.lockMac)) {
            sendChallengeCodeCommand();
            return;
        }
        switch (actionMode) {
            case 1:
                // A key whose used flag is not 1 is added to the lock first instead of being used
                // to unlock.
                if (bleKeyInfo.getUsed() == 1) {
                    sendUnlockCommand();
                } else {
                    sendAddBleKeyCommand();
                }
                return;
            case 3:
                sendGetPwdListCommand(this.uuid, this.keyCacheName);
                return;
            case 4:
                sendAddPwdCommand(this.passwordInfo, this.uuid);
                return;
            case 5:
                sendDelPwdCommand(this.uuid, pwdSlot);
                return;
            case 6:
                // A value of 0 means no earlier sync, so history is read from a fixed start date
                // instead of a stored time.
                long latestTime = this.historyLatestTime;
                syncHistoryEvents(latestTime == 0L ? CommonUtils.parseDateToMillis("20010101", "yyyymmdd") : latestTime);
                return;
            case 11:
                sendBatteryCommand();
                return;
            // Modes 15 and 31 both read device info. Callers tell the results apart by their own
            // callbacks.
            case 15:
            case 31:
                sendGetDevInfoCommand();
                return;
            case 18:
                sendLongConnectCommand();
                return;
            case 19:
                syncHistoryTime();
                return;
            case 20:
                sendUpdatePwdCommand(this.passwordInfo, operateMode, this.uuid);
                return;
            // These modes send no command. They only report the disconnection.
            case 21:
            case 23:
            case 43:
            case 45:
                notifyDisconnected();
                return;
            case 22:
                sendDeleteFingerPrintCommand(deleteIndex);
                return;
            case 24:
                sendUpdateFpCommand(this.fingerPrintInfo, fpTemplateType);
                return;
            case 25:
                sendGetFingerPrintListCommand();
                return;
            case 27:
                sendDeleteBleKeyCommand();
                return;
            case 30:
                sendUpdateBleKeyCommand();
                return;
            case 32:
                sendRequestConfigCommand();
                return;
            case 33:
                sendConfigCommand();
                return;
            case 35:
                sendGetNfcListCommand();
                return;
            case 36:
                reportLockInfo();
                return;
            case 37:
                notifyConnectionListener();
                return;
            case 39:
                sendSyncNfcCommand();
                return;
            case 40:
                sendBindNbLockCommand();
                return;
            case 41:
                fetchRoomInfo(false);
                return;
            case 42:
                sendBatchOptKeyCommand();
                return;
            case 44:
                deleteFace(sSetType);
                return;
            case 46:
                sendUpdateFaceCommand(this.faceInfo, batchSize);
                return;
            case 47:
                sendGetFaceListCommand();
                return;
            case 48:
                sendGetBlackNfcCommand();
                return;
            case 49:
                sendConfigWifiCommand();
                return;
            // Modes 50 and 52 to 54 send extraParams as they are. It must be set before
            // connecting, as addNFC2Lock does.
            case 50:
                sendMapParamsCommand("add_nfc", this.extraParams);
                return;
            case 51:
                sendCancelAddNfcCommand();
                return;
            case 52:
                sendMapParamsCommand("add_pwd", this.extraParams);
                return;
            case 53:
                sendMapParamsCommand("add_fp", this.extraParams);
                return;
            case 54:
                sendMapParamsCommand("add_face", this.extraParams);
                return;
            // Unknown modes do nothing and invoke no callback.
            default:
                return;
        }
    }

    /**
     * Returns, for each uuid, the cached key's valid duration in milliseconds. A uuid with no
     * cached key maps to 0. Duplicate uuids collapse to one map entry.
     */
    @Override
    public void getCacheExpireTime(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {
        // The cache is opened on first use and is keyed by the current phone number, so keys
        // cached for one number are not seen under another.
        if (this.bleKeyCache == null) {
            this.bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }
        List<String> uuidList = Arrays.asList(uuids);
        if (uuidList != null) {
            Map<String, Long> map = new HashMap<>();
            for (int i = 0; i < uuidList.size(); i++) {
                String uuid = uuidList.get(i);
                long cacheExpireTime = 0;
                BleKeyInfo info = (BleKeyInfo) this.bleKeyCache.getObject(uuid);
                if (info != null) {
                    // valid_duration is in seconds. For example, 3600 becomes 3,600,000 ms.
                    cacheExpireTime = info.getValid_duration() * 1000L;
                }
                Logger2.get("LKBleManager").info("getCacheExpireTime:" + cacheExpireTime);
                map.put(uuid, cacheExpireTime);
            }
            callback.onSuccess(map);
            return;
        }
        callback.onError(5032, "获取指定缓存有效期失败：传入uuids为空");
    }

    PassThroughManager authHandler;
    AckHandler ackHandler;
    OtaManager upgradeSender;

    /**
     * Sends the "connected" stage to the callback that belongs to the current action mode. Modes
     * without a case here get no stage event.
     */
    private void notifyConnectState() {
        if (this.actionMode == 4 || this.actionMode == 5 || this.actionMode == 20 || this.actionMode == 3) {
            if (this.operatePwdCallback != null) {
                this.operatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }

        if (this.actionMode == 6) {
            if (this.historyCallback != null) {
                this.historyCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }

        // Cancels the pending messages 104 and 105 for modes 1 and 18 now that the link is up.
        if (this.actionMode == 1 || this.actionMode == 18) {
            this.handler.removeMessages(104);
            this.handler.removeMessages(105);
        }

        if (this.actionMode == 17) {
            if (this.connectCallback != null) {
                Logger2.get("LKBleManager").info("连接成功！！！");
                this.connectCallback.onSuccess();
            }
            this.handler.removeMessages(104);
        }
    }

    /**
     * Runs on the Bluetooth binder thread. The sleeps below block that thread.
     */
    private class GattCallback extends BluetoothGattCallback {
        /**
         * Used only in the log line.
         */
        private int connectionCount = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger2.get("LKBleManager").info(
                    "onConnectionStateChanged status: " + status
                            + " newState: " + newState
                            + " addr:" + gatt.getDevice().getAddress()
                            + ", count:" + connectionCount++
                            + " mActionMode:" + CommandSender.this.actionMode);
            // Cleared on every state change, so a reconnect never reuses the previous session.
            connectedAddress = null;
            lockMac = null;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Any connect event uses up the single reconnect allowed by needReconnect.
                CommandSender.this.needReconnect = false;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // During a pending bind, a failed connect is handed to message 130 instead of
                    // being reported as a failure.
                    if (bindPending) {
                        bindPending = false;
                        handler.sendEmptyMessage(130);
                        return;
                    }
                    CommandSender.this.onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
                    Logger2.get("LKBleManager").info("connection is wrong, status is: " + status);
                    gatt.disconnect();
                    gatt.close();
                    CommandSender.this.release();
                    connected = false;
                    connectedAddress = null;
                    lockMac = null;
                    return;
                }

                // Stored before discovery because later callbacks, such as onMtuChanged and the
                // write path, use CommandSender.this.gatt rather than their gatt argument.
                CommandSender.this.gatt = gatt;
                connected = true;
                bindPending = false;
                notifyConnectState();
                try {
                    // Short delay between connecting and discoverServices.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                gatt.discoverServices();
                // service discovery timeout
                CommandSender.this.handler.sendEmptyMessageDelayed(113, 3000);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger2.get("LKBleManager").info("BluetoothProfile.STATE_DISCONNECTED " + gatt +
                        ", mNotScanConnect: " + bindPending +
                        ", mIsFirstDisconnect: " + needReconnect);

                // During a pending bind, a disconnect hands control to message 130 without closing
                // the gatt.
                if (bindPending) {
                    bindPending = false;
                    handler.sendEmptyMessage(130);
                    return;
                }

                // retry once after a typical transient GATT error
                if (CommandSender.this.needReconnect && (status == 133 || status == 62)) {
                    CommandSender.this.needReconnect = false;
                    handler.sendEmptyMessageDelayed(130, 1500);
                } else {
                    CommandSender.this.onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT);
                    gatt.disconnect();
                    gatt.close();
                    CommandSender.this.release();
                    // Clears the cached service table after close, so the next connection
                    // discovers services afresh.
                    refreshGattCache(gatt);
                    connected = false;
                    connectedAddress = null;
                    lockMac = null;
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Logger2.get("LKBleManager").info("onMtuChanged " + mtu);
            // 3 bytes of each ATT packet are header. The MTU of 183 requested below gives 180
            // bytes of payload per chunk.
            CommandSender.this.mtuPayload = mtu - 3;
            // requestConnectionPriority exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                CommandSender.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger2.get("LKBleManager").info("onServiceDiscovered status: " + status);
            // Cancels the discovery timeout posted after discoverServices.
            CommandSender.this.handler.removeMessages(113);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                setMtu(183);

                // short pause after the MTU request
                connectState = 200;
                try {
                    Thread.sleep(connectState);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                UUID serviceUUID = UUID.fromString("00005000-0000-6b63-6f6c-2e6b636f6f6c");
                BluetoothGattService service = gatt.getService(serviceUUID);
                // If the lock service is missing, every discovered service UUID is logged to help
                // find the cause.
                if (service == null) {
                    for (int i = 0; i < gatt.getServices().size(); ++i) {
                        Logger2.get("LKBleManager").verbose("service:" + gatt.getServices().get(i).getUuid());
                    }

                    Logger2.get("LKBleManager").info("not get dingding service");
                    return;
                }

                // Enable notify service
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00000003-0000-6b63-6f6c-2e6b636f6f6c"));
                // Setup continues in onDescriptorWrite once the notification descriptor write
                // completes.
                if (!enableNotification(gatt, characteristic, true)) {
                    Logger2.get("LKBleManager").info("setCharacteristicNotification error");
                    return;
                }

            } else {
                if (CommandSender.this.bindLockCallback != null) {
                    CommandSender.this.bindLockCallback.onError(
                            Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                }
                CommandSender.this.gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger2.get("LKBleManager").debug(
                    "onCharacteristicRead serviceUuid: " + characteristic.getService().getUuid().toString()
                            + ", characteristicUuid: " + characteristic.getUuid().toString()
                            + ", status: " + status);
            if (CommandSender.this.readCallback != null) {
                // The value is passed on whatever the status is.
                CommandSender.this.readCallback.onSuccess(characteristic.getValue(), characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger2.get("LKBleManager").verbose("onCharacteristicChanged: " + HexUtil.toSpacedHex(characteristic.getValue()));
            String characteristicUuid = characteristic.getUuid().toString();
            // UUID.toString() returns lowercase text, so this literal must stay lowercase to
            // match.
            if ("00000003-0000-6b63-6f6c-2e6b636f6f6c".equals(characteristicUuid)) {
                receiveData(characteristic.getValue());
            } else {
                Logger2.get("LKBleManager").info(" onCharacteristicChanged not support charactoristic: " + characteristicUuid);
            }
        }

        /**
         * Sending is chunked. Each next chunk is written only after the lock confirms the previous
         * write, so at most one write is outstanding.
         */
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String characteristicUuid = characteristic.getUuid().toString();
            if ("00000002-0000-6b63-6f6c-2e6b636f6f6c".equals(characteristicUuid)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Posted to the handler so the next chunk is written on the handler thread,
                    // not inside this binder callback.
                    CommandSender.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            writeNextChunk(gatt);
                            Logger2.get("LKBleManager").info("onCharacteristicWrite write data");
                        }
                    });
                    return;
                }
                // A failed write stops the chunk chain. Nothing is reported to callbacks here.
                Logger2.get("LKBleManager").info("onCharacteristicWrite write failed");
                return;
            }
            Logger2.get("LKBleManager").info(" onCharacteristicWrite not support characteristic: " + characteristicUuid);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger2.get("LKBleManager").info("onDescriptorWrite descriptor:" + descriptor.getUuid().toString()
                    + " in charatoristic:" + descriptor.getCharacteristic().getUuid().toString());
            String characteristUuid = descriptor.getCharacteristic().getUuid().toString();

            if ("00000003-0000-6b63-6f6c-2e6b636f6f6c".equals(characteristUuid)) {
                Logger2.get("LKBleManager").info("write uart rx charactor notify status:" + status);
                // Notifications are on, so the link is ready and the first queued request can be
                // sent.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    CommandSender.this.sendNextRequest();
                } else {
                    // Without notifications no reply can arrive, so the link is dropped and both
                    // bind and general callers get a connect failure.
                    CommandSender.this.gatt.disconnect();
                    if (CommandSender.this.bindLockCallback != null) {
                        CommandSender.this.bindLockCallback.onError(
                                Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if (CommandSender.this.generalCallback != null) {
                        CommandSender.this.generalCallback.onError(
                                Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }

                }
            } else {
                Logger2.get("LKBleManager").info("should not write to this charactoristic: " + characteristUuid);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger2.get("LKBleManager").info("onReadRemoteRssi rssi=" + rssi + " status=" + status);
        }
    }




}
