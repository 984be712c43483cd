package com.norbetro.ydbleapi.manager;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.FpTemplateResponse;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.CryptoUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

// 蓝牙管理类
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, BleOperationHandler {
    /**
     * These statics are shared by every instance of the class, so one instance changing them
     * affects the next command built by another.
     */
    private static int curPwdId;
    private static int pendingCounter;
    private static int upPwdOpenlockNum = 1;
    private static int fingerMattingState;
    private static int bleCfgQueryActionIndex = 1;
    private static BleKeyStore keyStore;
    private boolean isBleCheckPending;
    private boolean bFirmwareReading;
    private int fpTemplateCrc;
    private String fpTempFileName;
    private FingerPrintInfo fingerPrintInfo;
    OtaModeHelper otaModeHelper;
    private String connectingAddress;
    private boolean useNewProtocol;
    private String sessionKey;
    private String sessionKeyConn;
    private boolean isMacFound;
    private boolean apiInProgress;
    private String deviceNickName;
    public String initialAesKey;
    private byte[] data;
    private String bleMac;
    private BleKeyInfo curBleKeyInfo;
    private BleKeyInfo curBleKeyInfo2;
    private boolean isNbBinding;
    private String logTag = "YDBleManager";
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    public Context context = null;
    private YDBleCallback.BindLockCallback bindLockCallback = null;
    private YDBleCallback.GeneralCallback generalCallback = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.HistoryCallback historyCallback = null;
    private YDBleCallback.GeneralCallback batteryCallback = null;
    private YDBleCallback.OtaCallback otaCallback = null;
    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.GeneralCallback generalCallback3 = null;
    private YDBleCallback.GeneralCallback syncTimeCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OtaCallback otaCallback2 = null;
    private YDBleCallback.GeneralCallback generalCallback4 = null;
    private YDBleCallback.GeneralCallback generalCallback5 = null;
    private YDBleCallback.GeneralCallback generalCallback6 = null;
    private YDBleCallback.GeneralCallback generalCallback7 = null;
    private YDBleCallback.GeneralCallback generalCallback8 = null;
    private YDBleCallback.GeneralCallback generalCallback9 = null;
    private YDBleCallback.GeneralCallback generalCallback10 = null;
    private int connectCount = 0;
    private Timer timer = null;
    private int actionMode = 0;
    private BluetoothDevice bleDevice = null;
    private int ydV3BleConnNum = 0;
    private boolean isContinueBindBle = false;
    public String deviceId = "";
    private String lockUuid = "";
    private String transKey = "";
    private int usedCount = 0;
    private ArrayList<Integer> fpIds = new ArrayList<>();
    private LockPasswordInfo curPwdInfo = null;
    private long historyLatestTime = 0L;
    private String encryptToken = "";
    private boolean connected = false;
    private BluetoothDevice cachedDevice = null;
    private boolean connecting = false;
    private String deviceModel = "";
    /**
     * Starts at 2, so offline unlock (mode 28) writes the raw key unless this is set to 1 first.
     */
    private int cacheBleUsed = 2;

    /**
     * Every failure here, including an empty reply, is reported with the same code 6051. A reply
     * with a time goes straight to the lock as the history timestamp.
     */
    private void syncTimeFromServer() {
        ApiRequests.fetchOpenDoorHistoryAll(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                if (null != info) {
                    long time = info.getTime();
                    Logger2.forTag(LegacyOperatorFactory.this.logTag).debug("从服务器获取时间成功" + time);
                    sendHistoryTimestamp(lockUuid, transKey, time);
                } else {
                    syncTimeCallback.onError(6051, "没有从服务器获取到时间");
                }
            }
            @Override
            public void onError(int errorCode, String message) {
                syncTimeCallback.onError(6051, message);
            }

            @Override
            public void onWrong(int errorCode, String message) {
                syncTimeCallback.onError(6051, message);
            }
        });
    }

    //告诉蓝牙该执行什么操作了
    private void dispatchActionMode() {
        Logger2.forTag(this.logTag).debug("L2_CMD_ID_BLE_SET_SESSIONKEY-------------mActionMode:" + this.actionMode);

        if (this.actionMode == 11) {
            sendCachedPwdList(lockUuid, transKey);
        } else if (this.actionMode == 1) {
            // A key already marked used unlocks with the copy held in the static key store for
            // this lock, not with curBleKeyInfo itself.
            if (curBleKeyInfo.getUsed() == 1) {
                BleKeyInfo key = keyStore.getBleKeyByUuid(this.lockUuid);
                unlockWithKey(key, -255, 1);
            } else {
                sendBleKeyNewProtocolCommand(curBleKeyInfo, sessionKey, sessionKeyConn);
            }
        } else if (this.actionMode == 4) {
            sendPwdCommand(curPwdInfo, lockUuid, transKey);
        } else if (this.actionMode == 5) {
            sendDelPwdCommand(lockUuid, curPwdId, transKey);
        } else if (this.actionMode == 3) {
            sendGetPwdList(lockUuid, transKey);
        } else if (this.actionMode == 6) {
            // 没有历史记录时间时从20010101开始
            long mapHistoryTime;
            if (this.historyLatestTime == 0) {
                mapHistoryTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
            } else {
                mapHistoryTime = this.historyLatestTime / 1000;
            }
            sendTimestampCommand(lockUuid, transKey, mapHistoryTime);
        } else if (this.actionMode == 13) {
            sendEnterOtaCommand();
        } else if (this.actionMode == 15 || this.actionMode == 31) {
            requestVersion();
        } else if (this.actionMode == 20) {
            sendUpdatePwdCommand(curPwdInfo, pendingCounter, lockUuid, transKey);
        } else if (this.actionMode == 21) {
            sendAddFingerPrintCommand();
        } else if (this.actionMode == 22) {
            sendDeleteFingerprintCommand(fingerMattingState);
        } else if (this.actionMode == 23) {
            sendFingerPrintTemplateCommand();
        } else if (this.actionMode == 24) {
            // bleCfgQueryActionIndex is a static field that starts at 1 and is shared by every
            // instance.
            sendUpdateFingerprintCommand(fingerPrintInfo, bleCfgQueryActionIndex);
        } else if (this.actionMode == 25) {
            sendGetFingerPrintListCommand();
        } else if (this.actionMode == 26) {
            sendMasterControlOtaCommand();
        } else if (this.actionMode == 27) {
            sendDeleteBleKeyCommand();
        } else if (this.actionMode == 30) {
            sendUpdateBleKey();
        } else if (this.actionMode == 19) {
            syncTimeFromServer();
        } else if (this.actionMode == 18) {
            requestLongConnection();
        } else if (this.actionMode == 32) {
            sendSecondaryCommand();
        } else if (this.actionMode == 33) {
            sendRequestConfigCommand();
        } else if (this.actionMode == 35) {
            requestLockConfig();
        } else if (this.actionMode == 36) {
            sendGetNfcCommand();
        } else if (this.actionMode == 37) {
            dispatchConnectTask();
        } else if (this.actionMode == 41) {
            flushPendingCommand();
        } else if (this.actionMode == 38) {
            OtaModeHelper.sendOtaModeCmd(this, this.sessionKey, this.sessionKeyConn);
        } else if (this.actionMode == 39) {
            sendBindNbLockCommand();
        } else if (this.actionMode == 40) {
            fetchRoomInfo();
        }


    }

    private boolean isBluetoothEnabled() {
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }


    /**
     * Scans all running services for the DFU service class name; true means a firmware transfer
     * service is still alive in this process.
     */
    private boolean isDfuServiceRunning2() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disconnect comes before close, and the field is nulled so that later null checks on gatt
     * treat the link as gone. connected is reset even when there was no gatt.
     */
    void closeGatt()
    {
        if (gatt != null){
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        connected = false;
    }

    //发送进入OTA模式的指令
    public void sendEnterOtaCommand() {
        byte data[];
        HashMap<String, Object> paramObject = new HashMap<String, Object>();

        if (this.useNewProtocol) {
            data =  BleCommandBuilder.buildNamedDataCommand(sessionKey, sessionKeyConn, 24, 6, encryptToken, paramObject);
        } else {
            data = BleCommandBuilder.buildSignedCommand(lockUuid, transKey, 24, paramObject);
        }

        sendBytes(data);
    }


    //延时3秒左右，开始查找OTA地址
    void startOtaSearchDelayed() {
        this.connecting = true;


        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger2.forTag(LegacyOperatorFactory.this.logTag).debug("已经进入OTA模式后，开始查找OTA地址");
                connecting = false;
                setActionMode2(16);
                connectingAddress = null;
                startScanTask();
            }
        }, 3000);
    }

    //上传指纹模板到服务器
    public void uploadFingerprintTemplate() {
        Logger2.forTag(this.logTag).debug("call api uploadFingerprintTemplateToServer----------");
        String dir = FileUtils.ensureSubDir(this.context, "/fingerprint/");
        this.fpTempFileName = dir + "template.jpeg";
        File file = new File(fpTempFileName);
        Integer crcJavaLevel = (Integer) PreferenceHelper.getInstance(this.context).getValue("fp_template_crc", Integer.valueOf(this.fpTemplateCrc));
        this.fingerPrintInfo.setData_crc(crcJavaLevel);

        ApiRequests.uploadFingerprintTemplate(this.deviceId, this.fingerPrintInfo.getRenter_id(),
                this.fingerPrintInfo.getName(), this.fingerPrintInfo.getData_crc(), file,
                new HttpInterface.NetCallback<FpTemplateResponse>() {
                    @Override
                    public void onSuccess(FpTemplateResponse response) {

                        Log.d("uploadFp", "success");
                        // The finish command goes to the lock only when checkFingerprintTemplate
                        // passes; otherwise nothing more is reported after the upload.
                        if (checkFingerprintTemplate()) {
                            if (null != fpCallback) {
                                fpCallback.onProgress(6043, response.getFp_id());
                            }
                            sendFinishAddFingerPrintCommand();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d("uploadFp", errorCode + message);
                        if (null != fpCallback) {
                            fpCallback.onProgress(errorCode, message);
                        }
                    }

                    @Override
                    public void onWrong(int errorCode, String message) {
                    }

                });
    }


    /**
     * Mode 15 and bFirmwareReading are set before any connect, so the step run after connecting is
     * the version request.
     */
    void getFirmwareInfo() {
        Logger2.forTag(this.logTag).debug("开始取设备固件信息");
        setActionMode2(15);
        this.bFirmwareReading = true;
        try {
            if (null == this.gatt || connected == false) {
                Logger2.forTag(this.logTag).debug("getFirmwareInfo start connect Gatt, mCurGatt is null");
                startScanTask();
            } else {
                Logger2.forTag(this.logTag).debug("getFirmwareInfo start connect Gatt, mCurGatt has connected");
                Logger2.forTag(this.logTag).debug("getFirmwareInfo mBleMac" + this.bleMac);
                Logger2.forTag(this.logTag).debug("getFirmwareInfo mBleMac" + this.bleDevice.getAddress());
                // An open link to a different device is dropped and a new scan started, with
                // bFirmwareReading cleared.
                if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                    if (this.useNewProtocol) {
                        dispatchStep(15);
                    } else {
                        requestVersion();
                    }
                } else {
                    if (null != this.gatt) {
                        bFirmwareReading = false;
                        this.gatt.disconnect();
                    }
                    startScanTask();
                }
            }
        } catch (IllegalArgumentException e) {
            Logger2.forTag(this.logTag).debug("upgradeMasterControl get bluetoothdevice failed");
        }

    }


    public List<File> getLogFiles() {
        return Logger2.getInstance().getLogFiles();
    }

    public String getSdkVersionInfo() {
        String version = " sdk version：" + CommonUtils.getAppVersionName(this.context);
        return version;
    }

    private void setActionMode2(int actionMode) {
        Logger2.forTag(this.logTag).info("setActionMode: " + actionMode);
        this.actionMode = actionMode;
    }

    //检查扫描结果，找到设备就开始连接
    private void checkScanResult3() {
        Logger2.forTag(this.logTag).debug("checkScanResult()---------needDirectConnectAddress:" + this.connectingAddress);
        if (null == this.connectingAddress || this.connectingAddress.isEmpty()) {

            Logger2.forTag(this.logTag).debug("checkScanResult()---------mIsScanBluetoothDevice:" + this.isMacFound);
            // While an API call is running, only cachedDevice is used; the strongest device from
            // the scan is ignored.
            if (this.apiInProgress) {
                if (null != this.cachedDevice) {
                    stopScanTask();
                    //延时后连接蓝牙
                    LegacyOperatorFactory.this.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            gatt = connectToDevice(cachedDevice);
                        }
                    }, 50);

                }

            } else {
                final BluetoothDevice device = this.getStrongestDevice();
                if (null != device) {
                    this.stopScanTask();
                    //延时后连接蓝牙
                    LegacyOperatorFactory.this.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //connectToDevice连接蓝牙
                            gatt = connectToDevice(device);
                        }
                    }, 50);

                } else {
                    Logger2.forTag(LegacyOperatorFactory.this.logTag).debug("not found device");
                }
            }
        } else {

            // Returns and waits for a later scan result until the wanted address has been seen.
            if (!this.hasScannedDevice()) {
                return;
            }
            this.stopScanTask();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(connectingAddress);
            // Any earlier link is closed before the new connect, so only one gatt is held.
            closeGatt();
            this.gatt = connectToDevice(device);
            Logger2.forTag(LegacyOperatorFactory.this.logTag).info("连接需bond设备");
            // Cleared so the next scan result is not treated as a direct connect again.
            connectingAddress = null;

        }

    }

    /**
     * Only the listed models connect straight to the known MAC, keeping the device as cachedDevice
     * and setting isBleCheckPending. Other models, and a null device, both post message 130.
     */
    private void connectKnownDevice() {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bleMac);
        if (null == device) {
            this.mHandler.sendEmptyMessage(130);
        } else {
            if (TextUtils.equals(this.deviceModel, "DSL-PB09") || TextUtils.equals(this.deviceModel, "DSL-PB10") ||
                    TextUtils.equals(this.deviceModel, "DSL-PB11") || TextUtils.equals(this.deviceModel, "DSL-PB16") ||
                    TextUtils.equals(this.deviceModel, "DSL-PB15")) {
                this.isBleCheckPending = true;
                this.cachedDevice = device;
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt = connectToDevice(device);
                    }
                }, 50);
                return;
            }

            this.mHandler.sendEmptyMessage(130);
        }
    }

    /**
     * Always returns 0. Modes that send on their own return early; modes 2, 7, 10, part of 1, and
     * part of 28 leave their bytes in data and reach the single sendBytes at the end.
     */
    private int doSendRequest() {
        Logger2.forTag(this.logTag).debug("doSendReq mActionMode:" + this.actionMode);
        if (this.actionMode == 2) {
            this.data = BleCommandBuilder.buildPingCommand();
        } else if (this.actionMode == 3) {
            // For each mode below, the new protocol goes through dispatchStep with the same
            // number, while the legacy protocol calls the command builder directly.
            Logger2.forTag(this.logTag).debug("YD_BLE_MODE_MANAGER_PWD_UPLOAD");
            if (this.useNewProtocol) {
                dispatchStep(3);
            } else {
                this.sendGetPwdList(lockUuid, transKey);
            }
            return 0;
        } else if (this.actionMode == 4) {
            if (this.useNewProtocol) {
                dispatchStep(4);
            } else {
                this.sendPwdCommand(this.curPwdInfo, lockUuid, transKey);
            }
            return 0;
        } else if (this.actionMode == 5) {
            if (this.useNewProtocol) {
                dispatchStep(5);
            } else {
                this.sendDelPwdCommand(lockUuid, curPwdId, transKey);
            }
            return 0;
        } else if (this.actionMode == 31) {
            // Mode 31 uses step 15, the same version request as mode 15.
            if (this.useNewProtocol) {
                dispatchStep(15);
            } else {
                this.requestVersion();
            }
            return 0;
        } else if (this.actionMode == 15) {
            if (useNewProtocol) {
                dispatchStep(15);
            } else {
                this.requestVersion();
            }
            return 0;
        } else if (this.actionMode == 6) {
            // 没有历史记录时间时从20010101开始
            long mapHistoryTime;
            if (this.historyLatestTime == 0) {
                mapHistoryTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
            } else {
                mapHistoryTime = this.historyLatestTime / 1000;
            }
            Logger2.forTag(this.logTag).debug("服务器最新历史记录时间 mHistoryLatestTime is: " + this.historyLatestTime);
            if (this.useNewProtocol) {
                dispatchStep(6);
            } else {
                // The legacy history request is passed through ensureTransKey with 0x01 and the
                // start time.
                this.ensureTransKey(0x01, mapHistoryTime);
            }
            return 0;
        } else if (this.actionMode == 7) {
            Logger2.forTag(this.logTag).debug("构建配置请求");
            this.data = BleCommandBuilder.buildSimpleCommand(0x01);
        } else if (this.actionMode == 10) {
            this.data = BleCommandBuilder.buildSyncBleKeyIdsCommand(this.fpIds, this.lockUuid, this.transKey);
        } else if (this.actionMode == 11) {
            if (this.useNewProtocol) {
                dispatchStep(11);
            } else {
                this.sendCachedPwdList(lockUuid, transKey);
            }
            return 0;
        } else if (this.actionMode == 12) {
            // The dark bind goes ahead only when the server says the lock is not yet bound. The
            // auth token is decrypted with initialAesKey, and an empty result reports failure and
            // stops. A null reply reports nothing.
            Logger2.forTag(this.logTag).debug("开始暗绑");
            ApiRequests.fetchDarkBindState(this.deviceId, new HttpInterface.NetCallback<DarkBindStateResponseInfo>() {
                @Override
                public void onSuccess(DarkBindStateResponseInfo info) {
                    if (null != info) {
                        if (!info.isBind()) {
                            String authToken = info.getAuth_token();
                            String aesKey = LegacyOperatorFactory.this.initialAesKey;
                            String token = null;
                            try {
                                token = CryptoUtils.decrypt(authToken, aesKey);
                                if (TextUtils.isEmpty(token)) {
                                    bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED,
                                            "连接门锁失败，请稍候重试");
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Logger2.forTag(LegacyOperatorFactory.this.logTag).debug("token is set: " + (token != null));
                            startDarkBind(info.getTime(), token);
                        } else {
                            bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED,
                                    "连接门锁失败，请稍候重试");
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    bindLockCallback.onError(errorCode, message);
                }

                @Override
                public void onWrong(int errorCode, String message) {
                    bindLockCallback.onError(errorCode, message);
                }
            });
            return 0;
        } else if (this.actionMode == 1) {
            Logger2.forTag(this.logTag).debug("门锁已配置过 mBleKeyUsed:" + this.usedCount + ", mIsUseNewProtocol:" + this.useNewProtocol);
            // A key used count of 1 builds the unlock bytes here and sends them at the end; a
            // count of 2 sends through its own command and returns.
            if (this.usedCount == 0x1) {
                if (this.useNewProtocol) {
                    dispatchStep(1);
                    return 0;
                }
                this.data = BleCommandBuilder.buildUnlockCommand(curBleKeyInfo, -255, 1);
                if (null == this.data) {
                    Logger2.forTag(this.logTag).debugObject("sendData data" + this.data);
                }

            } else if (this.usedCount == 0x2) {
                //处理ydv3蓝牙开门调用
                if (this.useNewProtocol) {
                    dispatchStep(1);
                } else {
                    Logger2.forTag(this.logTag).debug("bleKey token set: " + (curBleKeyInfo.getToken() != null));
                    sendBleKeyCommand(curBleKeyInfo, lockUuid, transKey);
                }

                return 0;
            }
        } else if (this.actionMode == 13) {
            Logger2.forTag(this.logTag).debug("开始发送打开ota模式命令");
            if (this.useNewProtocol) {
                dispatchStep(13);
            } else {
                sendEnterOtaCommand();
            }
            return 0;

        } else if (this.actionMode == 14) {
            // Exceptions from starting OTA are only printed; the method still returns 0.
            try {
                startOta(this.gatt.getDevice());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        } else if (this.actionMode == 18) {
            if (this.useNewProtocol) {
                dispatchStep(18);
            } else {
                this.requestLongConnection();
            }
            return 0;
        } else if (this.actionMode == 19) {
            if (this.useNewProtocol) {
                dispatchStep(19);
            } else {
                this.syncTimeFromServer();
            }
            return 0;

        } else if (this.actionMode == 20) {
            if (this.useNewProtocol) {
                dispatchStep(20);
            } else {
                this.sendUpdatePwdCommand(this.curPwdInfo, pendingCounter, lockUuid, transKey);
            }
            return 0;
        } else if (this.actionMode == 24) {

            if (this.useNewProtocol) {
                dispatchStep(24);
            }

            return 0;
        } else if (this.actionMode == 22) {
            if (this.useNewProtocol) {
                dispatchStep(22);
            }
            return 0;
        } else if (this.actionMode == 21) {
            if (this.useNewProtocol) {
                dispatchStep(21);
            }
            return 0;
        } else if (this.actionMode == 23) {
            if (this.useNewProtocol) {
                dispatchStep(23);
            }
            return 0;
        } else if (this.actionMode == 25) {
            if (this.useNewProtocol) {
                dispatchStep(25);
            }
            return 0;
        } else if (this.actionMode == 26) {
            Logger2.forTag(this.logTag).debug("mIsUseNewProtocol" + this.useNewProtocol);
            if (this.useNewProtocol) {
                dispatchStep(26);
            }
            return 0;
        } else if (this.actionMode == 27) {
            if (this.useNewProtocol) {
                dispatchStep(27);
            }
            return 0;
        } else if (this.actionMode == 30) {
            if (this.useNewProtocol) {
                dispatchStep(30);
            }
            return 0;
        } else if (this.actionMode == 33) {
            if (this.useNewProtocol) {
                dispatchStep(33);
            }
            return 0;
        } else if (this.actionMode == 35) {

            if (this.useNewProtocol) {
                dispatchStep(35);
            }
            return 0;
        } else if (this.actionMode == 36) {
            if (this.useNewProtocol) {
                dispatchStep(36);
            }
            return 0;
        } else if (this.actionMode == 37) {
            if (this.useNewProtocol) {
                dispatchStep(37);
            }
            return 0;
        } else if (this.actionMode == 41) {
            if (this.useNewProtocol) {
                dispatchStep(41);
            }
            return 0;
        } else if (this.actionMode == 38) {
            if (this.useNewProtocol) {
                dispatchStep(38);
            }
            return 0;
        } else if (this.actionMode == 32) {
            if (this.useNewProtocol) {
                dispatchStep(32);
            }
            return 0;
        } else if (this.actionMode == 39) {
            if (this.useNewProtocol) {
                dispatchStep(39);
            }
            return 0;
        } else if (this.actionMode == 40) {

            if (this.useNewProtocol) {
                dispatchStep(40);
            }
            return 0;
        } else if(this.actionMode == 29){
            // The battery is read only when a battery callback is set; otherwise mode 29 sends
            // nothing.
            if (this.batteryCallback != null){
                this.readBatteryLevel();
            }
            return 0;
        }else if (this.actionMode == 28) {
            // Offline unlock uses the cached key curBleKeyInfo2. With cacheBleUsed 1 and an NB
            // bind in progress it sends a challenge code instead. Any other cacheBleUsed value
            // writes the raw key and returns.
            Logger2.forTag(this.logTag).debug("离线开门 mCacheBleUsed:" + this.cacheBleUsed);
            if (this.cacheBleUsed == 1) {
                if (this.isNbBinding) {
                    Logger2.forTag(this.logTag).debug("离线开门 mIsSessionKey:" + this.isNbBinding);
                    this.sendChallengeCodeCommand();
                    return 0;
                }
                this.data = BleCommandBuilder.buildUnlockCommand(curBleKeyInfo2, -255, 1);
                if (null == this.data) {
                    Logger2.forTag(this.logTag).debugObject("sendData data" + this.data);
                }
            } else {
                Logger2.forTag(this.logTag).debug("离线开门 mCacheBleKeyInfo:" + curBleKeyInfo2.getWrite_raw());
                this.writeRawKey(curBleKeyInfo2);
                return 0;

            }
        }

        this.sendBytes(this.data);

        return 0;
    }

}
