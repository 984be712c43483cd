package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.request.BatchOptKeyRequestInfo;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BatchOptKeyResponse;
import com.norbetro.ydbleapi.response.OptKeyResponse;
import com.norbetro.ydbleapi.response.SyncKeyListResponseNFC;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.ErrorMessages;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Every public operation follows the same pattern. It stores the context, MAC and callback in
 * fields, sets actionMode, and then either uses the open connection or starts a scan. Later
 * results are routed by whichever actionMode and callbacks were stored last.
 */
public  class CommandSender implements LockOperations, BluetoothAdapter.LeScanCallback {

    public String deviceName;
    public String deviceId;
    public Context context;


    private BluetoothManager bluetoothManager;
    PassThroughManager authHandler ;


    private boolean connecting;
    private Handler handler;
    private int actionMode;
    private boolean needReconnect;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt gatt;
    private LockConfigInfo lockConfig;
    private Gson gson;

    private String bleMac;
    private String uuid;
    private boolean bindPending;
    private int connectRetries;
    private String adminCode;
    private Map<String, Object> extraParams;
    private String lockMac;
    private int connectState;
    private int packetCount;

    private static DeviceInfoManager bleKeyStore;
    private String keyCacheName;
    private boolean batteryQuery;
    private BluetoothDevice connectingDevice;
    private boolean connected;

    private YDBleCallback.BindLockCallback bindLockCallback;
    private YDBleCallback.GeneralCallback generalCallback;
    private String errorMessage;

    private YDBleCallback.OperatePwdCallback operatePwdCallback;
    private YDBleCallback.HistoryCallback historyCallback;
    private YDBleCallback.matchLockCallback matchLockCallback;
    private YDBleCallback.GeneralCallback batteryCallback;
    private YDBleCallback.GeneralCallback bindCallback;
    private YDBleCallback.GeneralCallback connectCallback;
    private YDBleCallback.GeneralCallback bindCallback2;
    private YDBleCallback.GeneralCallback actionCallback;
    private YDBleCallback.OperateFpCallback fpCallback;
    private YDBleCallback.GeneralCallback keyListCallback;
    private YDBleCallback.GeneralCallback configCallback;
    private YDBleCallback.OperateNFCCallback nfcCallback;
    private YDBleCallback.GeneralCallback firmwareCallback;
    private YDBleCallback.GeneralCallback roomInfoCallback;
    private int connectRetries2;

    private boolean bindInProgress;
    private List<List<String>> nfcKeyList;
    private List<List<String>> mBlackNfcList;

    private static int bindSerial = -1;

    @Override
    public void setTimeout(int timeout) {
        packetCount = timeout;
    }

    @Override
    public int addLock(Context context,
                       String uuid,
                       String address,
                       String deviceId,
                       String lockModel,
                       String hardVersion) {
        // Fields are assigned before validation, so a call that fails still overwrites context,
        // uuid, deviceId and bleMac.
        this.context = context;
        this.uuid = uuid;
        this.deviceId = deviceId;
        this.bleMac = address;
        this.errorMessage = lockModel;
        Logger2.getLogger("LKBleManager").debug("initialize uuid is: " + uuid);
        Logger2.getLogger("LKBleManager").debug("initialize phone is: " +
                BleApiManager.getInstance().getPhoneNumber());
        Logger2.getLogger("LKBleManager").debug("initialize deviceId is: " + this.deviceId);
        Logger2.getLogger("LKBleManager").info("this hash :" + this.toString());
        Logger2.getLogger("LKBleManager").info("this bleVersion :" + hardVersion);
        Logger2.getLogger("LKBleManager").info("this bleMac :" + address);
        Logger2.getLogger("LKBleManager").info("this sdk " + getSdkVersion());
        // Each missing argument or access token returns YD_BLE_INITIALIZE_FAILED before any
        // Bluetooth work starts.
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (TextUtils.isEmpty(address)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (TextUtils.isEmpty(deviceId)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (TextUtils.isEmpty(BleApiManager.getInstance().getAccessToken())) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        // Hardware without BLE gets its own code, so callers can tell it apart from bad arguments.
        if (!this.context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger2.getLogger("LKBleManager").debug("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }
        this.connecting = CommonUtils.isD2bNpSupported(lockModel, hardVersion);
        this.batteryQuery = false;
        this.bleKeyStore = DeviceInfoManager.getInstance(this.context);
        this.keyCacheName = "";
        getEncryptKey(this.context, uuid);
        // The manager and the adapter are fetched only on the first successful call and then
        // cached.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(
                    Context.BLUETOOTH_SERVICE);//获取蓝牙管理器
            if (bluetoothManager == null) {
                Logger2.getLogger("LKBleManager").debug("initialize BluetoothManager failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();//获取本地设配器
            if (bluetoothAdapter == null) {
                Logger2.getLogger("LKBleManager").debug("get a BluetoothAdapter failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }
        // The caller's thread is blocked for 3 s while the adapter powers on. The adapter can
        // still be off when the method returns.
        if (!bluetoothAdapter.isEnabled()) {//如果蓝牙不可用，强行开启
            bluetoothAdapter.enable();
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger2.getLogger("LKBleManager").debug(("initialize scanner successful."+ "BleAdapter is empty?"+(bluetoothAdapter == null)));
        // 0 means success. Every failure returns a Constants code.
        return 0;
    }
    public String getSdkVersion() {
        return  " sdk version："
                + CommonUtils.getAppVersionName(context);
    }

    /**
     * gatt is set to null after close, so a non-null gatt always refers to a handle that has not
     * been closed here. connected is cleared even when there was no handle.
     */
    void disconnectGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connected = false;
    }

    @Override
    public void queryLockData(Context context, String bluetoothMac, String uuid,Map<String, Object> extraParams,
                              YDBleCallback.GeneralCallback cbQueryLockData) {
        Logger2.getLogger("LKBleManager").debug("call api addPwd2Lock----------"+
                "mac :"+bluetoothMac+",uuid:" + uuid
                +",keyInfo:"+gson.toJson(extraParams));
        this.needReconnect = true;
        this.context = context;
        this.bleMac = bluetoothMac;
        this.uuid = uuid;
        this.extraParams = extraParams;
        this.generalCallback = cbQueryLockData;
        // Mode 54 is in the retry list of reconnect(), so a dropped connection is retried up to
        // four times.
        connectForAction(54);
    }

    private boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }


    @Override
    public void rebootLock(Context context,String bluetoothMac, String uuid,
                           YDBleCallback.GeneralCallback cbRebootLock) {
        Logger2.getLogger("LKBleManager").debug("call api getBatteryOffline----------" +
                ",mac" + bluetoothMac);
        this.context = context;
        this.bleMac = bluetoothMac;
        this.uuid = uuid;
        batteryQuery = true;
        batteryCallback = cbRebootLock;
        // The mode is set before the connection check, so a scan timeout reaches the mode-29
        // battery branch.
        setActionMode(29);

        try {
            // The open connection is reused only when there is both a handle and the connected
            // flag. Otherwise the handle is dropped and a fresh scan starts.
            if (gatt != null && connected) {
                readBatteryLevel();
            } else {
                Logger2.getLogger("LKBleManager").debug("entry into getBatteryInfo" +
                        ", bleMAC is:" + bluetoothMac + "mCurGatt is null");
                disconnectGatt();
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.getLogger("LKBleManager").debug("get bluetooth device failed");
        }
    }



    // returns 0 when already connected, 1 when a reconnect was started, -1 otherwise
    private int reconnect() {
        int result = -1;
        // Only the modes listed here are retried. Any other mode returns -1 and leaves the
        // connection as it is.
        if (actionMode == 1
                || actionMode == 17
                || actionMode == 18
                || actionMode == 21
                || actionMode == 23
                || actionMode == 24
                || actionMode == 22
                || actionMode == 25
                || actionMode == 42
                || actionMode == 43
                || actionMode == 45
                || actionMode == 46
                || actionMode == 44
                || actionMode == 47
                || actionMode == 27
                || actionMode == 49
                || actionMode == 50
                || actionMode == 6066
                || actionMode == 52
                || actionMode == 53
                || actionMode == 54) {
            //重连
            if (gatt == null || !connected) {
                // The counter is incremented before the check, so connectGatt runs on counts 1 to
                // 4. On the fifth call it gives up and resets the counter to 0. connectRetries2
                // keeps the count from before the reset.
                connectRetries++;
                connectRetries2 = connectRetries;
                if (connectRetries < 5) {
                    // The old handle is closed and connected is cleared before a new connectGatt,
                    // so two GATT handles are never open at once.
                    disconnectGatt();
                    Logger2.getLogger("LKBleManager").debug("重连" + "第"+connectRetries + "次");
                    gatt = bluetoothDevice.connectGatt(context,
                            false, new GattCallback());
                    // Message 105 is queued 8 s after each attempt. It is removed once the link is
                    // up or retrying stops.
                    handler.sendEmptyMessageDelayed(105,
                            8000L);
                    result = 1;
                } else {
                    Logger2.getLogger("LKBleManager").debug("重连" + "第" + connectRetries + "次, " +
                            "停止重连");
                    connectRetries2 = connectRetries;
                    connectRetries = 0;
                    handler.removeMessages(105);
                    // Only modes 1 and 17 report a failure here. The other retried modes stop
                    // without calling a callback.
                    if (actionMode == 1) {
                        Logger2.getLogger("LKBleManager").debug("开锁连接失败");
                        release();
                        if (generalCallback != null) {
                            generalCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                        }
                        // Clearing the callback stops a later timeout or result from reporting a
                        // second time for this open attempt.
                        generalCallback = null;
                    } else if (actionMode == 17) {
                        release();
                        connectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if (actionMode == 1) {
                        uploadLog("connectionLog - connect fail - actionMode = 1", 3, "连接门锁失败", "connect fail" + " -- onSuccess", "connect fail" + " -- onError ", "connect fail" + " -- onWrong ");
                    }

                }
            } else {
                Logger2.getLogger("LKBleManager").debug("重连" + "第" + connectRetries +
                        "次，" + " " + "已连接上");
                connectRetries2 = connectRetries;
                connectRetries = 0;
                handler.removeMessages(105);
                result = 0;
            }
        }
        return result;
    }

    /**
     * Every non-null callback gets -1 "连接超时" no matter the mode. The else-if chain below then adds
     * at most one mode-specific 5039 error. In mode 29 batteryCallback therefore receives two
     * errors.
     */
    private void callbackScanTimeout() {
        Logger2.getLogger("LKBleManager").debug(("callbackScanTimeout mActionMode="+ actionMode));
        if (generalCallback != null) {
            Logger2.getLogger("LKBleManager").debug(("开锁连接超时了，开始回调."));
            generalCallback.onError(-1, "连接超时");
        }
        if (bindCallback2 != null) {
            bindCallback2.onError(-1, "连接超时");
        }
        if (bindLockCallback != null) {
            bindLockCallback.onError(-1, "连接超时");
        }
        if (operatePwdCallback != null) {
            operatePwdCallback.onError(-1, "连接超时");
        }
        if (historyCallback != null) {
            historyCallback.onError(-1, "连接超时");
        }
        if (batteryCallback != null) {
            batteryCallback.onError(-1, "连接超时");
        }
        if (bindCallback != null) {
            bindCallback.onError(-1, "连接超时");
        }
        if (connectCallback != null) {
            connectCallback.onError(-1, "连接超时");
        }
        if (actionCallback != null) {
            actionCallback.onError(-1, "连接超时");
        }
        if (fpCallback != null) {
            fpCallback.onError(-1, "连接超时");
        }
        if (matchLockCallback != null) {
            Logger2.getLogger("LKBleManager").debug(("配置连接门锁超时了，开始回调"));
            matchLockCallback.onError(-1, "连接超时");
        }

        if (actionMode == 28
                && keyListCallback != null) {
            Logger2.getLogger("LKBleManager").debug(("离线开门连接门锁超时了，开始回调"));
            keyListCallback.onError(5039, "离线开门连接超时");
        } else if (actionMode == 29
                && batteryCallback != null) {
            Logger2.getLogger("LKBleManager").debug(("离线获取电量超时了，开始回调"));
            batteryCallback.onError(5039, "离线获取电量连接超时");
        } else if (nfcCallback != null && (actionMode == 35
                || actionMode == 34
                || actionMode == 48)) {
            Logger2.getLogger("LKBleManager").debug(("nfc操作连接超时."));
            nfcCallback.onError(5039, "nfc操作连接超时");
        } else if (configCallback != null && (actionMode == 33 || actionMode == 32)) {
            Logger2.getLogger("LKBleManager").debug(("配置操作连接超时."));
            configCallback.onError(5039, "配置操作连接超时");
        } else if (firmwareCallback != null && actionMode == 40) {
            Logger2.getLogger("LKBleManager").debug(("绑定NB门锁连接超时."));
            firmwareCallback.onError(5039, "绑定NB门锁连接超时");
        } else if (roomInfoCallback != null && actionMode == 41) {
            Logger2.getLogger("LKBleManager").debug(("绑定NB门锁连接超时."));
            roomInfoCallback.onError(5039, "发送卡房信息连接超时");
        } else if (actionMode == 36 &&
                authHandler != null) {
            Logger2.getLogger("LKBleManager").debug("透传指令操作连接超时.");
            authHandler.fail(5039, "透传指令操作连接超时");
        } else if ((actionMode == 1 || actionMode == 17) && !bindInProgress) {
            uploadLog("connectionLog - device not find  -  actionMode = 1", 3, "未找到设备", "device not find" + " -- onSuccess", "device not find" + " -- onError ", "device not find" + " -- onWrong ");
        }
    }



    private void readBatteryLevel() {
        readCharacteristic("00004000-0000-6b63-6f6c-2e6b636f6f6c",
                "00002a19-0000-6b63-6f6c-2e6b636f6f6c",
                new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onError(int code, String message) {
                        batteryCallback.onError(code, message);
                    }

                    @Override
                    public void onSuccess(Object... args) {
                        try {
                            // The battery value is the first byte read as unsigned, so 0x5A gives
                            // 90 and 0xFF gives 255. Only 1 to 100 succeeds, reported as 6048 with
                            // the text "90". An empty array or a non-byte[] argument throws, and
                            // the catch below reports it as -1 with the exception text.
                            int battery = ((byte[]) args[0])[0] & 0xff;
                            Logger2.getLogger("LKBleManager").verbose("lock battery: " + battery);
                            if (battery <= 0 || battery > 100) {
                                batteryCallback.onError(-1, "获取电量异常");
                            } else {
                                batteryCallback.onSuccess(
                                        6048, "" + battery);
                            }
                        } catch (Exception e) {
                            Logger2.getLogger("LKBleManager").debug("e: " + e);
                            batteryCallback.onError(-1, e.toString());
                        }
                    }
                });
    }
    /**
     * If the adapter returns no device, the handler gets message 130 and no connection is tried.
     */
    private void connectToDevice() {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bleMac);
        if (device == null) {
            handler.sendEmptyMessage(130);
            return;
        }
        connectingDevice = device;
        bindPending = true;
        // connectGatt runs 100 ms later on the handler. Right after this method returns, gatt
        // still holds its previous value.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatt = connectGatt(device);
            }
        }, 100L);
    }

    private void handleSyncKeyList(BasePayload payload, byte[] rawBytes) {
        Logger2.getLogger("LKBleManager").debug(("handleSyncKeyList" + payload));
        SyncKeyListResponseNFC data = new Gson().fromJson(payload.getData(),
                SyncKeyListResponseNFC.class);
        String keyType = data.getKeyType();
        // A non-zero code returns only when handleSyncError returns true. Otherwise parsing
        // continues.
        if (payload.getCode() != 0) {
            if (handleSyncError(payload.getCode(), keyType,null)) {
                return;
            }
        }

        String packageInfo = data.getPackageInfo();
        if (TextUtils.isEmpty(packageInfo)) {
            if (handleSyncError(payload.getCode(), keyType, null)) {
                return;
            }
        }

        // packageInfo has the form "total-serial". "3-1" clears the list and appends, "3-2"
        // appends, and "3-3" triggers the upload. "0-1" clears the list, and since 1 >= 0 it
        // uploads the empty list. Input with fewer than two numeric parts throws from split or
        // parseInt.
        String[] packageStr = packageInfo.split("-");
        int totalPackage = Integer.parseInt(packageStr[0]);
        int serialPackage = Integer.parseInt(packageStr[1]);
        // Only "nfc" and "black_nfc" are stored and uploaded. Other key types are parsed and then
        // dropped. Objects.equals tolerates a null keyType.
        if (Objects.equals(keyType, "nfc")) {
            if (serialPackage == 1) {
                nfcKeyList.clear();
            }
            if (totalPackage!=0) {
                nfcKeyList.addAll(data.getList());
            } else{
                nfcKeyList.clear();
            }
        }else if (Objects.equals(keyType, "black_nfc")) {
            if (serialPackage == 1) {
                mBlackNfcList.clear();
            }
            if (totalPackage!=0) {
                mBlackNfcList.addAll(data.getList());
            }else{
                mBlackNfcList.clear();
            }
        }
        if (serialPackage >= totalPackage){
            if (Objects.equals(keyType, "nfc")) {
                syncNfcListToServer();
            }else if (Objects.equals(keyType, "black_nfc")) {
                uploadNfcBlackList();
            }
        }
    }

    private void handleDeleteBleKey(BasePayload payload){
        Logger2.getLogger("LKBleManager").debug("handleDeleteBleKey"+payload);
        if (payload.getCode()==0){
            final OptKeyResponse optKeyResponse = new Gson().fromJson(payload.getData(),
                    OptKeyResponse.class);
            BatchOptKeyRequestInfo.Params params = new BatchOptKeyRequestInfo.Params();
            params.setOption("del");
            params.setKeyIdCnt(1);
            ArrayList<Integer> ints = new ArrayList<>();
            ints.add(optKeyResponse.getKeyId());
            params.setKeyIdList(ints);
            params.setKeyType("blekey");
            // The server-side delete always sends exactly one keyId of type "blekey", taken from
            // the lock's reply.
            ApiRequests.batchOptKey(deviceId, params, new HttpInterface.NetCallback<BatchOptKeyResponse>() {
                @Override
                public void onSuccess(BatchOptKeyResponse response) {
                    Logger2.getLogger("LKBleManager").debug("handleBatchOptKey: onSuccess"+ response);
                    if (generalCallback != null) {
                        // Success is reported before the local cache is updated, and the cache
                        // step is skipped when uuid is null.
                        generalCallback.onSuccess(5053, "删除蓝牙钥匙成功");
                    }
                    if (uuid==null){
                        return;
                    }
                    BleKeyInfo key = bleKeyStore.getBleKeyInfo(uuid);
                    // The cached key is removed only when both its id and its uuid match, so a
                    // cache entry for another key stays untouched.
                    if (key.getId()==optKeyResponse.getKeyId()
                            &&key.getUuid().equals(uuid)){
                        bleKeyStore.removeBleKeyInfo(uuid);
                    }
                }

                @Override
                public void onError(int code, String errorMsg) {
                    Logger2.getLogger("LKBleManager").debug("handleBatchOptKey: onError"+ errorMsg);
                    if (generalCallback != null) {
                        generalCallback.onError(5052, errorMsg);
                    }
                }

                @Override
                public void onWrong(int errorCode, String errorMsg) {
                    Logger2.getLogger("LKBleManager").debug("handleBatchOptKey: onWrong"+ errorMsg);
                    if (generalCallback != null) {
                        generalCallback.onError(5052, errorMsg);
                    }
                }
            });
        }else if (bindCallback != null) {
            bindCallback.onError(5052,
                    ErrorMessages.getErrorMessage(payload.getCode(), "删除蓝牙钥匙失败"));
        }
    }

    @Override
    public void closeLock(Context context, String bluetoothMac,String mac,
                          final YDBleCallback.GeneralCallback cbCloseLock) {
        this.context = context;
        bleMac = bluetoothMac;
        batteryQuery = true;
        bindCallback2 = cbCloseLock;
        setActionMode(18);

        if (gatt != null && connected) {
            // The connection is reused only when it goes to the same MAC, compared without regard
            // to case. A connection to another lock leads to a new scan.
            if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)) {
                dispatchAction(18);
            } else {
                if (gatt != null) {
                    needReconnect = true;
                    startScanTask();
                }
            }
        } else {
            needReconnect = true;
            startScanTask();
        }
    }

    private void sendDeleteFingerPrintCommand(int fingerPrintId) {
        com.norbetro.ydbleapi.util.Logger2.getLogger("LKBleManager").debug("发送sendDeleteFingerPrintCommand");
        com.norbetro.ydbleapi.request.DeleteKeyRequestInfo requestInfo = new com.norbetro.ydbleapi.request.DeleteKeyRequestInfo();
        requestInfo.setMethod("delete_finger");
        requestInfo.setReqid(com.norbetro.ydbleapi.request.RequestIdGenerator.getInstance().nextRequestId());
        com.norbetro.ydbleapi.request.DeleteKeyRequestInfo.Params params = new com.norbetro.ydbleapi.request.DeleteKeyRequestInfo.Params();
        params.setKeyId(fingerPrintId);
        requestInfo.setParams(params);
        // lockMac must be set before this is called. Its bytes use the platform default charset.
        // Each request gets a fresh reqid from RequestIdGenerator.
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo)));
    }
    @Override
    public void bindLock(Context context, String uuid, final YDBleCallback.BindLockCallback cbBindLock) {
        this.context = context;
        this.uuid = uuid;

        this.bindLockCallback = cbBindLock;

        // Mode 7 is not in the retry list of reconnect(), and needReconnect is left unchanged
        // here.
        setActionMode(7);
        startScanTask();
    }


}
