package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.CommandPacket;
import com.norbetro.ydbleapi.protocol.EncryptRetCommand;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.util.MainThreadHandler;
import java.util.Map;

public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {

    private String logTag = "YDBleManager";
    /**
     * Static, so every instance shares one HTTP client.
     */
    private static BleApiClient httpClient = new BleApiClient();
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    public Context context = null;
    private YDBleCallback.BindLockCallback bindLockCallback = null;
    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.HistoryCallback historyCallback = null;
    private YDBleCallback.matchLockCallback matchCallback = null;
    private YDBleCallback.GeneralCallback batteryCallback = null;
    private YDBleCallback.GeneralCallback deleteKeyCallback = null;
    private YDBleCallback.OtaCallback otaCallback = null;
    private YDBleCallback.GeneralCallback connectCallback = null;
    private YDBleCallback.GeneralCallback faceCallback = null;
    private YDBleCallback.GeneralCallback syncTimeCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    // 离线开锁相关
    private YDBleCallback.GeneralCallback offlineCallback = null;
    private YDBleCallback.GeneralCallback generalCallback = null;

    private YDBleCallback.GeneralCallback configCallback = null;
    private YDBleCallback.OperateNFCCallback nfcCallback = null;
    private YDBleCallback.GeneralCallback bindNbCallback = null;
    private YDBleCallback.GeneralCallback bindNbCallback2 = null;
    PassThroughCallback connectTask;

    private int actionMode = 0;
    private BluetoothDevice bleDevice = null;

    private int connectCount = 0;
    private int connectCount2 = 0;

    private boolean connecting = false;
    public String deviceId = "";
    private String bleMac; // 蓝牙地址
    private String connectingAddress;
    private String lockUuid = ""; // 门锁唯一标识
    private String transKey = "";
    private BluetoothGattCharacteristic uartWriteCharacteristic = null;
    private boolean useNewProtocol = false; // 是否使用新协议
    private boolean isPendingFlag = false;
    private boolean connected = false; // 是否处于连接上状态
    private String deviceModel = "";

    private boolean apiInProgress = false;

    private static int pwdId;

    private String sessionToken;
    private String sessionSecret;

    private String fpTemplatePath;
    private int fpTemplateCrc;
    private int fpPacketOffset;
    private int fpPacketIndex;

    /**
     * Static and replaced by each addLock call, so all instances share the latest store.
     */
    private static DeviceInfoManager keyStore;

    // 主控OTA
    private OTAInfo mMasterControlOtaInfo;
    private int mMasterControlOtaOffset;
    private int mMasterControlOtaTotalLength;

    /**
     * Set only through setTimeout.
     */
    private int ackBaseCount = 0;
    // 单包发送的最大长度
    private int mMtuPayloadSize = 20;

    /**
     * Binds the lock on the server and, on success, fetches server time and sends it to the lock
     * with transKey. A non-zero result, or onWrong, ends the chain with no callback.
     */
    private void registerAndBind() {
        httpClient.bindDevice(context, lockUuid, new HttpInterface.GeneralCallback() {

            @Override
            public void onError(int error, String message) {
                // Both branches report the same registration-failed progress, whatever the error
                // code.
                if (error == 4001) {
                    bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                } else {
                    bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                }
            }

            @Override
            public void onSuccess(Object... objects) {
                int result = (Integer) objects[0];
                if (result == 0) {

                    httpClient.getServerTime(context, new HttpInterface.GeneralCallback() {

                        @Override
                        public void onError(int error, String message) {
                            if (error == 4001) {
                                bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                            } else {
                                bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                            }
                        }

                        @Override
                        public void onSuccess(Object... objects) {
                            int result = (Integer) objects[0];
                            if (result == 0) {
                                long timeStamp = (long) objects[1];
                                sendTimestamp(lockUuid, transKey, timeStamp);
                            }
                        }

                        @Override
                        public void onWrong(String message) {
                        }

                    });

                }
            }

            @Override
            public void onWrong(String message) {
            }
        });

    }

    /*
     * 根据fpPacketIndex、fpPacketOffset检查指纹模板长度是否一致
     */
    private boolean checkFingerprintTemplate() {
        Logger2.with(logTag).info(
                "checkFingerprintTemplate mFingerprintTemplateTotalLength:"
                        + fpPacketIndex + ", mFingerprintTemplateLength:"
                        + fpPacketOffset + ", mFingerprintTemplateCRC:"
                        + fpTemplateCrc + "--"
                        + FileUtils.fileCrc(fpTemplatePath));

        if (fpPacketIndex == fpPacketOffset) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the action mode and marks an API call in progress before connecting, so the later
     * dispatch and timeout handling see this mode. An existing connection to the same MAC is
     * reused. A connection to another MAC is dropped and scanning starts over.
     */
    void connectGatt(int actionMode) {
        apiInProgress = true;
        setActionMode2(actionMode);
        try {
            if (gatt != null && connected) { // 已连接上的gatt，进行业务操作
                Logger2.with(logTag).info("start connect Gatt, mCurGatt has connected");
                if (CommonUtils.isSameMac(bleDevice.getAddress(), bleMac)) {
                    dispatchStep(actionMode);
                } else {
                    if (gatt != null) {
                        gatt.disconnect();
                        connectingAddress = null;
                        startScanTask();// 从头开始搜索设备
                    }
                }
            } else { // 扫描设备
                Logger2.with(logTag).info("start connect Gatt, mCurGatt is null");
                connectingAddress = null;
                startScanTask();// 从头开始搜索设备
            }
        } catch (IllegalArgumentException exception) {
            // A device lookup that throws IllegalArgumentException is only logged. No callback is
            // told.
            exception.printStackTrace();
            Logger2.with(logTag).info("get bluetoothdevice failed");
        }
    }

    /**
     * Uses action mode 18. On a connection to the same MAC, the new protocol dispatches directly
     * and the old protocol first requests a long connection.
     */
    @Override
    public void closeLock(Context context1, String bleMAC, String uuid,
                          YDBleCallback.GeneralCallback callback) {
        this.context = context1;
        this.bleMac = bleMAC;
        apiInProgress = true;
        this.faceCallback = callback;
        setActionMode2(18);
        if (gatt != null && connected) {
            if (CommonUtils.isSameMac(bleDevice.getAddress(), bleMac)) {
                if (useNewProtocol) {
                    dispatchStep(18);
                } else {
                    requestLongConnection();
                }
            } else {
                if (gatt != null) {
                    connectingAddress = null;
                    startScanTask(); // 从头开始搜索设备
                }
            }
        } else {
            connectingAddress = null;
            startScanTask(); // 从头开始搜索设备
        }
    }

    /**
     * Read offset into configResponseData. sendData resets it to 0 with the last packet.
     */
    private int attemptCount = 0;
    private byte[] configResponseData;

    /**
     * Sends the next chunk of configResponseData, with attemptCount as the read offset. With 45
     * bytes and a payload size of 20, three calls send bytes 0–19, 20–39 and then the last 5. The
     * last call clears the buffer and resets the offset. Returns -1 when there is no data, when
     * the value cannot be stored, or when the write is refused.
     */
    private int sendData(BluetoothGatt gatt) {
        if (configResponseData == null) {
            Logger2.with(logTag).debug("data null return");
            return -1;
        }
        Logger2.with(logTag).debug("sendData mData:" + HexUtil.toHexString(configResponseData));
        // 发送一个包的数据
        byte[] sendData = null;
        int restLength = configResponseData.length - attemptCount;
        Logger2.with(logTag).debug("sendData mOffset = " + attemptCount);
        Logger2.with(logTag).debug("rest length = " + restLength);

        // A remainder of exactly mMtuPayloadSize takes the else branch, so the final packet may be
        // a full packet.
        if (restLength - mMtuPayloadSize > 0) { // 剩余数据长度大于单包长度，发送一个满包
            Logger2.with(logTag).debug("data rest length > " + mMtuPayloadSize);
            sendData = new byte[mMtuPayloadSize];
            System.arraycopy(configResponseData, attemptCount, sendData, 0,
                    mMtuPayloadSize);
            // The offset moves forward before the write is attempted, so a refused write is not
            // resent by the next call.
            attemptCount += mMtuPayloadSize;
        } else { // 发送最后一包数据并重置
            Logger2.with(logTag).debug("data rest length <= " + mMtuPayloadSize);

            sendData = new byte[restLength];
            System.arraycopy(configResponseData, attemptCount, sendData, 0, restLength);
            configResponseData = null;
            attemptCount = 0;
        }
        Logger2.with(logTag).info("send data every is: " + ByteUtils.toHex(sendData));
        boolean result = uartWriteCharacteristic.setValue(sendData);
        if (!result) { // 特征值未存储值
            Logger2.with(logTag).info("uart WR charactoristic setValue error");
            return -1;
        }

        if (gatt != null) {
            result = gatt.writeCharacteristic(uartWriteCharacteristic); // 向蓝牙发送数据
        }
        if (!result) {
            Logger2.with(logTag).info("uart WR charactoristic write error");
            // Retries the same characteristic once after 200 ms through the field gatt, not the
            // parameter. If that retry is also refused, release() is called.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Logger2.with(logTag).info("send data postDelayed");
                    if (LegacyOperatorFactory.this.gatt != null) {
                        boolean boo = LegacyOperatorFactory.this.gatt.writeCharacteristic(uartWriteCharacteristic);
                        if (!boo) {
                            release();
                        }
                    }
                }

            }, 200);

            return -1;
        }
        return 0;
    }

    /**
     * Sends one master-control OTA packet of at most `length` bytes, starting at
     * mMasterControlOtaOffset. mMasterControlOtaTotalLength and `length` must be non-zero because
     * both are used as divisors.
     */
    private void sendMasterControlOtaData(int length) {
        int condition = (mMasterControlOtaTotalLength - mMasterControlOtaOffset);
        // Progress is computed before this packet is sent, so it shows the bytes already sent.
        // Example: total 1000 and offset 960 report 96.
        int progress = mMasterControlOtaOffset * 100 / mMasterControlOtaTotalLength;
        mMasterControlOtaCallback.onProgress(progress);
        Logger2.with(logTag).info("sendSingleMasterControlOtaData mMasterControlOtaTotalLength:"
                + mMasterControlOtaTotalLength + ", mMasterControlOtaOffset:"
                + mMasterControlOtaOffset + ", condition:" + condition + ", singleLength = " + length);

        int singleLength = length;

        // When nothing remains, only the progress callback fires and nothing is sent.
        if (condition > 0) {
            // 非最后一包数据, 满单包长度处理
            if (condition / singleLength > 0) {
            } else if (condition / singleLength == 0) {
                // 最后一包数据，小于等于单包长度处理
                singleLength = condition;
            } else {
                return;
            }
            byte[] data = new byte[singleLength];
            System.arraycopy(mMasterControlOtaInfo.getData(), mMasterControlOtaOffset, data, 0,
                    singleLength);

            sendMasterControlOtaOriginalCommand(mMasterControlOtaOffset, singleLength, data);
            // The offset advances right after the command is handed off, so the next call
            // continues where this one ended.
            mMasterControlOtaOffset = mMasterControlOtaOffset + singleLength;
        }
    }

    /**
     * Uses action mode 29 and batteryCallback. When not connected, any open gatt is closed before
     * scanning. When connected, the battery level is read straight away.
     */
    @Override
    public void rebootLock(Context context, String bleMAC, String uuid,
                           YDBleCallback.GeneralCallback callback) {
        Logger2.with(logTag).info("call api getBatteryOffline----------");
        this.context = context;
        this.bleMac = bleMAC;
        this.lockUuid = uuid;

        apiInProgress = true;
        this.batteryCallback = callback;
        setActionMode2(29);
        try {
            if (gatt == null || !connected) { // 未连接，扫描设备
                Logger2.with(logTag).info(
                        "entry into getBatteryInfo, bleMAC is:"
                                + bleMac + "mCurGatt is null");
                closeGatt();
                connectingAddress = null;
                startScanTask(); // 从头开始搜索设备
            } else { // 已连接上的gatt，进行业务操作
                readBatteryLevel();
            }

        } catch (IllegalArgumentException exception) {
            Logger2.with(logTag).info("get bluetooth device failed");
        }

    }

    /**
     * First every registered callback receives -1. Then at most one mode-specific 5039 error is
     * sent, chosen by actionMode through the else-if chain.
     */
    private void callbackScanTimeout() {
        Logger2.with(logTag).info("callbackScanTimeout mActionMode="
                + this.actionMode);
        if (this.generalCallback2 != null) {
            Logger2.with(logTag).info("开锁连接超时了，开始回调.");
            this.generalCallback2.onError(-1, "连接超时");
        }

        if (faceCallback != null) {
            faceCallback.onError(-1, "连接超时");
        }
        if (bindLockCallback != null) {
            bindLockCallback.onError(-1, "连接超时");
        }

        if (pwdCallback != null) {
            this.pwdCallback.onError(-1, "连接超时");
        }

        if (historyCallback != null) {
            historyCallback.onError(-1, "连接超时");
        }
        if (batteryCallback != null) {
            batteryCallback.onError(-1, "连接超时");
        }
        if (deleteKeyCallback != null) {
            deleteKeyCallback.onError(-1, "连接超时");
        }
        if (otaCallback != null) {
            otaCallback.onError(-1, "连接超时");
        }
        if (connectCallback != null) {
            connectCallback.onError(-1, "连接超时");
        }
        if (syncTimeCallback != null) {
            syncTimeCallback.onError(-1, "连接超时");
        }
        if (fpCallback != null) {
            fpCallback.onError(-1, "连接超时");
        }
        if (mMasterControlOtaCallback != null) {
            mMasterControlOtaCallback.onError(-1, "连接超时");
        }

        if (matchCallback != null) {
            Logger2.with(logTag)
                    .info("配置连接门锁超时了，开始回调");
            matchCallback.onError(-1, "连接超时");
        }

        // 离线开锁
        if (actionMode == 28 && offlineCallback != null) {
            Logger2.with(logTag)
                    .info("离线开门连接门锁超时了，开始回调");
            offlineCallback.onError(5039, "离线开门连接超时");
        } else if (actionMode == 29 && batteryCallback != null) {
            Logger2.with(logTag)
                    .info("离线获取电量超时了，开始回调");
            batteryCallback.onError(5039, "离线获取电量连接超时");
        } else if (nfcCallback != null && (actionMode == 35 || actionMode == 34)) {
            Logger2.with(logTag).info("nfc操作连接超时.");
            nfcCallback.onError(5039, "nfc操作连接超时");
        } else if (configCallback != null && (actionMode == 33 || actionMode == 32)) {
            Logger2.with(logTag).info("配置操作连接超时.");
            configCallback.onError(5039, "配置操作连接超时");
        } else if (bindNbCallback != null && actionMode == 40) {
            Logger2.with(logTag).info("绑定NB门锁连接超时.");
            bindNbCallback.onError(5039, "绑定NB门锁连接超时");
        } else if (bindNbCallback2 != null && actionMode == 41) {
            Logger2.with(logTag).info("绑定NB门锁连接超时.");
            bindNbCallback2.onError(5039, "发送卡房信息连接超时");
        } else if (actionMode == 36 && connectTask != null) {
            Logger2.with(logTag).info("透传指令操作连接超时.");
            connectTask.onError(5039, "透传指令操作连接超时");
        } else if (actionMode == 1 || actionMode == 17) {
            if (!connecting) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.with(logTag).debug("connectionLog - device not find  -  actionMode = 1");
                        ApiRequests.uploadConnectionLog(lockUuid, 3, connectCount2, 0, "未找到设备", new HttpInterface.NetCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Logger2.with(logTag).log((Object) "device not find -- onSuccess");
                                // The connect counters are reset only when the log upload
                                // succeeds.
                                connectCount = 0;
                                connectCount2 = 0;
                            }

                            @Override
                            public void onError(int code, String msg) {
                                Logger2.with(logTag).log((Object) ("device not find -- onError " + code + " " + msg));
                            }

                            @Override
                            public void onWrong(int reason, String response) {
                                Logger2.with(logTag).log((Object) ("device not find -- onWrong " + reason + " " + response));
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void setTimeout(int timeout) {
        this.ackBaseCount = timeout;
    }

    /*
     * 删除指纹
     */
    private void sendDeleteFingerprintCommand(int fpID) {
        Logger2.with(logTag).info("发送sendDeleteFingerPrintCommand");
        if (useNewProtocol) {
            sendCommandPacket(BleCommandBuilder.deleteFingerprintCommand(fpID, sessionToken, sessionSecret));
        }
    }

    /**
     * Returns 0 on success or a failure code. The checks run in order: uuid, MAC, deviceId, access
     * token, then BLE support, and the first failure returns before any state is reset.
     */
    @Override
    public int addLock(Context context, String uuid, String bleMAC,
                       String deviceId, String deviceModel, String bleVersion) {
        this.context = context;
        this.lockUuid = uuid;
        this.deviceId = deviceId;
        this.bleMac = bleMAC;
        this.deviceModel = deviceModel;

        Logger2.with(logTag).info("initialize uuid is: " + uuid);
        Logger2.with(logTag).info(
                "initialize phone is: " + BleApiManager.getInstance().getPhoneNumber());
        Logger2.with(logTag).info("initialize deviceId is: " + this.deviceId);
        Logger2.with(logTag).debug("this hash :" + toString());
        Logger2.with(logTag).debug("this bleVersion :" + bleVersion);
        Logger2.with(logTag).debug("this bleMac :" + bleMAC);
        Logger2.with(logTag).debug("this sdk " + getSdkVersionInfo());
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (TextUtils.isEmpty(bleMAC)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (TextUtils.isEmpty(deviceId)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (TextUtils.isEmpty(BleApiManager.getInstance().getAccessToken())) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (!this.context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger2.with(logTag).info("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }

        // Protocol choice and pending flag depend on deviceModel and bleVersion. Later calls such
        // as queryLockState rely on the value set here.
        this.useNewProtocol = CommonUtils.isNewProtocol(deviceModel, bleVersion);
        this.isPendingFlag = CommonUtils.checkPendingFlag(deviceModel, bleVersion);
        apiInProgress = false;
        Logger2.with(logTag).info(
                "initialize mIsUseNewProtocol is: " + this.useNewProtocol);
        keyStore = DeviceInfoManager.getInstance(context);

        // The previous key is cleared before a new one is fetched for this uuid.
        transKey = "";
        fetchEncryptKey(context, uuid);
        // 初始化BluetoothManager
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger2.with(logTag).info("initialize BluetoothManager failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }
        // 获取BluetoothAdapter
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Logger2.with(logTag).info("get a BluetoothAdapter failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }
        // Turning Bluetooth on blocks the calling thread for 3 seconds. The adapter is not checked
        // again afterwards.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger2.with(logTag).info(
                "initialize scanner successful.BleAdapter is empty?"
                        + (bluetoothAdapter == null));
        return 0;
    }

    @Override
    public void queryLockData(Context context, String bleMAC, String uuid,
                              Map<String, Object> pwd, YDBleCallback.GeneralCallback callback) {
        // Always reports -1 and does no Bluetooth work.
        callback.onError(-1, "功能不支持");
    }

    /**
     * Rejects old-protocol locks before storing any arguments, using the protocol decided by the
     * last addLock. Uses action mode 32, which the timeout handling pairs with configCallback.
     */
    @Override
    public void queryLockState(Context context, String bleMAC, String uuid,
                               YDBleCallback.GeneralCallback callback) {
        Logger2.with(logTag).info("call api getConfigFromLock ------------");
        if (!useNewProtocol) {
            callback.onError(-1, "该锁不支持获取配置");
            return;
        }

        this.context = context;
        this.bleMac = bleMAC;
        this.lockUuid = uuid;

        this.configCallback = callback;
        connectGatt(32);
    }

    /**
     * Parses on the calling thread and attaches the session token and secret before handing the
     * packet to the main thread. Returns -1 for data that does not parse, and then nothing is
     * posted.
     */
    private int onBleDataReceived(final byte[] rawData) {

        Logger2.with(logTag).info("received ble data: " + HexUtil.toHexString(rawData));

        final CommandPacket packet = BleCommandBuilder.parsePacket(rawData);

        if (packet == null) {
            return -1;
        }

        if (packet instanceof EncryptRetCommand) {
            ((EncryptRetCommand) packet).setSessionKey(sessionToken, sessionSecret);
        }

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                handleReceivedPacket(packet, rawData);
            }
        });
        return 0;
    }

}
