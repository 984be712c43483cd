package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

// Members used here but declared in other parts of the class:
//   private Handler handler
//   void closeGatt()
//   private void connectKnownDevice()
//   private void setActionMode2(int mode)
//   private void startScanTask()
//   private void startOta(BluetoothDevice device)
//   private void sendBytes(byte[] payload)
//   private void sendBleKeyCommand(BleKeyInfo info, String uuid, String key)
//   private void sendBleKeyNewProtocolCommand(BleKeyInfo info, String sessionToken, String sessionSecret)
//   private void sendPwdCommand(LockPasswordInfo info, String uuid, String key)
//   private void sendUpdatePwdCommand(LockPasswordInfo info, int counter, String uuid, String key)
//   private void sendDelPwdCommand(String uuid, int pwdId, String key)
//   private void sendTimestampCommand(String uuid, String key, long timestamp)
//   private void sendTimeCommand(BluetoothGatt gatt, String uuid, String key, long timestamp)
//   private void sendGetBatteryCommand(String uuid, String key)
//   private void sendUpdateFingerprintCommand(FingerPrintInfo info, int step)
//   private void sendDeleteFingerprintCommand(int state)
//   private void sendAddFingerPrintCommand()
//   private void sendFingerPrintTemplateCommand()
//   private void sendGetFingerPrintListCommand()
//   private void sendMasterControlOtaCommand()
//   private void sendDeleteBleKeyCommand()
//   private void sendUpdateBleKey()
//   private void sendRequestConfigCommand()
//   private void requestLockConfig()
//   private void requestVersion()
//   private void requestLongConnection()
//   private void syncTimeFromServer()
//   public void sendEnterOtaCommand()
//   private void sendGetNfcCommand()
//   private void sendBindNbLockCommand()
//   private void dispatchConnectTask()
//   private void flushPendingCommand()
//   private void fetchRoomInfo()
//   private void sendStep39Command()
//   private void sendChallengeCodeCommand()
//   private void uploadHistoryDone()
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    private String bleMac;
    private String logTag = "YDBleManager";
    private BluetoothManager bluetoothManager = null;
    private BluetoothGatt gatt = null;
    public Context context = null;
    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.HistoryCallback historyCallback = null;
    private YDBleCallback.GeneralCallback batteryCallback = null;
    private YDBleCallback.OtaCallback otaCallback = null;
    private YDBleCallback.GeneralCallback connectCallback = null;
    private YDBleCallback.GeneralCallback faceCallback = null;
    private YDBleCallback.GeneralCallback syncTimeCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.GeneralCallback bindCallback = null;
    private YDBleCallback.GeneralCallback offlineCallback = null;
    private YDBleCallback.GeneralCallback readCallback = null;
    private YDBleCallback.GeneralCallback generalCallback = null;
    private YDBleCallback.GeneralCallback configCallback = null;
    /**
     * Static, so one HTTP client is shared by every instance.
     */
    private static BleApiClient httpClient = new BleApiClient();
    private int ackRetryCount = 0;
    private Timer scanTimer = null;
    private String lockUuid = "";
    private ArrayList<LockPasswordInfo> passwordList = new ArrayList<>();
    private YDBleCallback.GeneralCallback bindNbCallback2 = null;
    FirmwareUpdateNewApiWorker commandCallbackHandler;
    private boolean connecting = false;
    private YDBleCallback.GeneralCallback bindNbCallback = null;
    private String connectingAddress;
    private boolean isPendingFlag;
    private long lastNotifyTime = 0;
    private long historyLatestTime = 0;
    public String encryptKey;
    private BleKeyInfo bleKeyInfo;
    /**
     * Used only by old-protocol commands. The new protocol signs with sessionToken and
     * sessionSecret instead.
     */
    private String transKey = "";
    private int usedCount = 0;
    private LockPasswordInfo currentPassword = null;
    /**
     * This and the static fields below hold per-operation values (password id, counter,
     * fingerprint step and state). Being static, they are shared by all instances, and the last
     * write wins.
     */
    private static int pwdId;
    private static int pendingCounter;
    private static int fpIndex = 1;
    private FingerPrintInfo fingerPrintInfo;
    private static int bleState;
    private static int actionStep = 1;
    private boolean historySynced = false;
    private int historyType = 1;
    /**
     * Static store, shared across instances. It must be assigned before setLockInfo runs, which
     * dereferences it.
     */
    private static DeviceInfoManager keyStore;
    private boolean apiInProgress;
    private String pendingOtaVersion;
    private boolean useNewProtocol;
    private String sessionToken;
    private String sessionSecret;
    private BluetoothDevice bleDevice = null;
    private int connectCount = 0;
    private boolean connected = false;
    public String deviceId = "";
    private boolean firstDisconnect;

    /**
     * Opens the lock in action mode 1. A locally stored key is used at once. If there is none, the
     * key is fetched from the server, its token and AES secret are decrypted with encryptKey, and
     * it is cached before the connection step. A null key or a server error falls back to
     * resetKey. onWrong only reports to generalCallback2 and does not reset.
     */
    @Override
    public void setLockInfo(final Context context, final String macAddr, String lockId, String otaVersion, YDBleCallback.GeneralCallback callback) {
        Logger2.tag(this.logTag).debug("call api openLock-------------");
        this.context = context;
        this.bleMac = macAddr;
        this.apiInProgress = true;
        this.lockUuid = lockId;
        this.pendingOtaVersion = otaVersion;
        this.generalCallback2 = callback;
        // Reset on every open so the next disconnect is treated as the first one.
        this.firstDisconnect = true;
        this.connecting = false;
        // Marks the start of this operation for later timing comparisons.
        this.lastNotifyTime = System.currentTimeMillis();
        Logger2.tag(this.logTag).debug("start open lock, uuid is: " + lockId);
        setActionMode2(1);
        BleKeyInfo localKey = keyStore.getBleKeyByUuid(this.lockUuid);
        if (localKey == null) {
            Logger2.tag(this.logTag).debug("本地没有蓝牙钥匙，开始从服务器上取钥匙");
            ApiRequests.getBleKey(this.deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                @Override
                public void onSuccess(BleKeyInfo bleKeyInfo) {
                    if (bleKeyInfo != null) {
                        Logger2.tag(LegacyOperatorFactory.this.logTag).debug(bleKeyInfo);
                        Logger2.tag(LegacyOperatorFactory.this.logTag).debug("从服务器上获取到蓝牙钥匙");
                        try {
                            String encrypytKey = LegacyOperatorFactory.this.encryptKey;
                            bleKeyInfo.setToken(AesUtil.decrypt(bleKeyInfo.getToken(), encrypytKey));
                            bleKeyInfo.setAesSecret(AesUtil.decrypt(bleKeyInfo.getAesSecret(), encrypytKey));
                            LegacyOperatorFactory.this.bleKeyInfo = bleKeyInfo;
                            LegacyOperatorFactory.this.usedCount = bleKeyInfo.getUsed();
                            LegacyOperatorFactory.keyStore.saveBleKey(bleKeyInfo);
                            // The connection step has three outcomes. With no GATT or no live
                            // connection, connect. On a live connection to the same MAC, send the
                            // key. On a live connection to another device, disconnect it and
                            // connect to bleMac.
                            if (LegacyOperatorFactory.this.gatt == null || !LegacyOperatorFactory.this.connected) {
                                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("start connect Gatt, mCurGatt is null");
                                LegacyOperatorFactory.this.connectKnownDevice();
                            } else {
                                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("start connect Gatt, mCurGatt is connected");
                                // MAC strings are compared case-insensitively, so "aa:bb:…" and
                                // "AA:BB:…" count as the same lock.
                                if (CommonUtils.isSameIgnoreCase(LegacyOperatorFactory.this.bleDevice.getAddress(), LegacyOperatorFactory.this.bleMac)) {
                                    if (LegacyOperatorFactory.this.useNewProtocol) {
                                        LegacyOperatorFactory.this.dispatchStep(1);
                                    } else {
                                        LegacyOperatorFactory.this.sendBleKeyCommand(LegacyOperatorFactory.this.bleKeyInfo, LegacyOperatorFactory.this.lockUuid, LegacyOperatorFactory.this.transKey);
                                    }
                                } else {
                                    if (LegacyOperatorFactory.this.gatt != null) {
                                        LegacyOperatorFactory.this.gatt.disconnect();
                                    }
                                    LegacyOperatorFactory.this.connectKnownDevice();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null key from the server is handled like an error: the cached key is
                        // discarded and a reset is requested.
                        resetKey();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug(msg);
                    resetKey();
                }

                @Override
                public void onWrong(int code, String msg) {
                    if (LegacyOperatorFactory.this.generalCallback2 != null) {
                        LegacyOperatorFactory.this.generalCallback2.onError(code, msg);
                    }
                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug(msg);
                }

                // Drops every copy of the key (the field, keyStore and the per-phone-number disk
                // cache) before asking the server for a reset key. A stale key cannot then be
                // picked up again on the next open.
                private void resetKey() {
                    LegacyOperatorFactory.this.bleKeyInfo = null;
                    LegacyOperatorFactory.keyStore.removeBleKey(LegacyOperatorFactory.this.lockUuid);
                    final DiskCache diskCache = DiskCache.open(LegacyOperatorFactory.this.context, BleApiManager.getInstance().getPhoneNumber());
                    // The disk cache may fail to open, and the entry is removed only if one
                    // exists.
                    if (diskCache != null && ((BleKeyInfo) diskCache.getObject(LegacyOperatorFactory.this.lockUuid)) != null) {
                        diskCache.remove(LegacyOperatorFactory.this.lockUuid);
                    }
                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug("从服务器上没有获取到蓝牙钥匙，开始reset");
                    ApiRequests.fetchBleKeyInfo(LegacyOperatorFactory.this.deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                        @Override
                        public void onSuccess(BleKeyInfo bleKeyInfo) {
                            Logger2.tag(LegacyOperatorFactory.this.logTag).debug("reset bleKey 成功:");
                            try {
                                String encrypytKey = LegacyOperatorFactory.this.encryptKey;
                                bleKeyInfo.setToken(AesUtil.decrypt(bleKeyInfo.getToken(), encrypytKey));
                                bleKeyInfo.setAesSecret(AesUtil.decrypt(bleKeyInfo.getAesSecret(), encrypytKey));
                                LegacyOperatorFactory.this.bleKeyInfo = bleKeyInfo;
                                LegacyOperatorFactory.this.usedCount = bleKeyInfo.getUsed();
                                LegacyOperatorFactory.keyStore.saveBleKey(bleKeyInfo);
                                if (LegacyOperatorFactory.this.gatt == null || !LegacyOperatorFactory.this.connected) {
                                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug("start connect Gatt, mCurGatt is null");
                                    LegacyOperatorFactory.this.connectKnownDevice();
                                    // Same three-way connection step as after the first fetch. The
                                    // early return replaces the else branch.
                                    return;
                                }
                                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("start connect Gatt, mCurGatt is connected");
                                if (CommonUtils.isSameIgnoreCase(LegacyOperatorFactory.this.bleDevice.getAddress(), LegacyOperatorFactory.this.bleMac)) {
                                    if (LegacyOperatorFactory.this.useNewProtocol) {
                                        LegacyOperatorFactory.this.dispatchStep(1);
                                    } else {
                                        LegacyOperatorFactory.this.sendBleKeyCommand(LegacyOperatorFactory.this.bleKeyInfo, LegacyOperatorFactory.this.lockUuid, LegacyOperatorFactory.this.transKey);
                                    }
                                } else {
                                    if (LegacyOperatorFactory.this.gatt != null) {
                                        LegacyOperatorFactory.this.gatt.disconnect();
                                    }
                                    LegacyOperatorFactory.this.connectKnownDevice();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // A failed reset ends the flow. The error goes to the caller and there
                            // is no further retry.
                            if (LegacyOperatorFactory.this.generalCallback2 != null) {
                                LegacyOperatorFactory.this.generalCallback2.onError(code, msg);
                            }
                            Logger2.tag(LegacyOperatorFactory.this.logTag).debug(msg);
                        }

                        @Override
                        public void onWrong(int code, String msg) {
                            if (LegacyOperatorFactory.this.generalCallback2 != null) {
                                LegacyOperatorFactory.this.generalCallback2.onError(code, msg);
                            }
                            Logger2.tag(LegacyOperatorFactory.this.logTag).debug(msg);
                        }
                    });
                }
            });
            return;
        }
        Logger2.tag(this.logTag).debug("获取蓝牙钥匙id = " + localKey.getId());
        Logger2.tag(this.logTag).debug("本地有蓝牙钥匙，开始开锁 protocol: " + this.useNewProtocol);
        this.bleKeyInfo = localKey;
        this.usedCount = localKey.getUsed();
        Logger2.tag(this.logTag).debug("ble token loaded");
        // A GATT object can exist without a live connection. It is closed first so the new
        // connection does not sit beside a stale one.
        if (this.gatt == null || !this.connected) {
            closeGatt();
            Logger2.tag(this.logTag).debug("start connect Gatt, mCurGatt is null");
            connectKnownDevice();
        } else if (this.usedCount == 1) {
            Logger2.tag(this.logTag).debug("本地锁使用过");
            if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                if (this.useNewProtocol) {
                    dispatchStep(1);
                    return;
                } else {
                    // Both branches return, so the reconnect below runs only when the addresses
                    // differ.
                    unlockWithKey(this.bleKeyInfo, -255, 1);
                    return;
                }
            }
            if (this.gatt != null) {
                this.gatt.disconnect();
            }
            connectKnownDevice();
        } else {
            Logger2.tag(this.logTag).debug("本地锁没有使用过");
            if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                if (this.useNewProtocol) {
                    dispatchStep(1);
                } else {
                    sendBleKeyCommand(this.bleKeyInfo, this.lockUuid, this.transKey);
                }
            } else {
                if (this.gatt != null) {
                    this.gatt.disconnect();
                }
                connectKnownDevice();
            }
        }
    }

    @Override
    public void syncLockData(Context context, String macAddr, String lockUuid, Map<String, Object> syncBills, YDBleCallback.GeneralCallback callback) {
        // Always fails with -1. The callback must be non-null.
        callback.onError(-1, "功能不支持");
    }

    /**
     * After the server accepts the upload, history type 1 sends a time command to the lock. The
     * timestamp goes from milliseconds to seconds, e.g. 1700000000123 → 1700000000. Any other type
     * finishes directly. historyCallback is dereferenced without a null check and must be set
     * before this runs.
     */
    private void uploadHistory(String energy, String aes, final long timestamp) {
        Logger2.tag(this.logTag).debug("开始向服务器上传历史记录");
        ApiRequests.submitStringTriple(this.deviceId, energy, aes, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void para) {
                LegacyOperatorFactory.this.historyCallback.onStage(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS, "上传开门历史记录成功");
                LegacyOperatorFactory.this.historySynced = true;
                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("向锁发送删除锁里的旧的记录的命令 mSyncHistoryType: " + LegacyOperatorFactory.this.historyType);
                if (LegacyOperatorFactory.this.historyType == 1) {
                    LegacyOperatorFactory.this.sendTimeCommand(LegacyOperatorFactory.this.gatt, LegacyOperatorFactory.this.lockUuid, LegacyOperatorFactory.this.transKey, timestamp / 1000);
                } else {
                    LegacyOperatorFactory.this.uploadHistoryDone();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LegacyOperatorFactory.this.historyCallback.onError(code, msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("upload history: inform server failed");
                LegacyOperatorFactory.this.historyCallback.onError(code, "更新历史失败");
            }
        });
    }

    /**
     * Runs action mode 11, which on a connected lock sends the battery query and reports through
     * batteryCallback. With no live connection, or a connection to a different MAC, it rescans
     * with connectingAddress cleared.
     */
    @Override
    public void syncTime(Context context, String macAddr, String lockUuid, YDBleCallback.GeneralCallback callback) {
        Logger2.tag(this.logTag).debug("call api getBatteryInfo----------");
        this.context = context;
        this.bleMac = macAddr;
        this.apiInProgress = true;
        this.lockUuid = lockUuid;
        this.batteryCallback = callback;
        setActionMode2(11);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag(this.logTag).debug("getBatteryInfo, bleMAC is:" + macAddr + "mCurGatt is null");
                this.connectingAddress = null;
                startScanTask();
            } else {
                Logger2.tag(this.logTag).debug("getBatteryInfo, device is:" + this.bleDevice.toString() + "mCurGatt has connected");
                if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                    if (this.useNewProtocol) {
                        dispatchStep(11);
                    } else {
                        sendGetBatteryCommand(lockUuid, this.transKey);
                    }
                } else if (this.gatt != null) {
                    this.gatt.disconnect();
                    this.connectingAddress = null;
                    startScanTask();
                }
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag(this.logTag).debug("get bluetooth device failed");
        }
    }

    /**
     * Command 3 is sent with an empty parameter map. The new protocol signs it with the session
     * token and secret, the old one with the lock identifier and transKey.
     */
    private void sendGetPwdList(String lockIdentifier, String transKey2) {
        HashMap params = new HashMap();
        Logger2.tag(this.logTag).debug("sendGetPwdListCommand uuid=" + lockIdentifier);
        sendBytes(this.useNewProtocol ? BleCommandBuilder.buildSignedCommandAlt(this.sessionToken, this.sessionSecret, 3, params) : BleCommandBuilder.buildSignedCommand(lockIdentifier, transKey2, 3, params));
    }

    /**
     * An unbound lock reports false together with the auth token and the server time parsed as a
     * long. A bound lock reports only true. A null response invokes no callback at all. A
     * non-numeric time throws NumberFormatException inside onSuccess.
     */
    private void checkDarkBind(Context context, String macAddr, final YDBleCallback.GeneralCallback callback) {
        Logger2.tag(this.logTag).debug("调用dark_bind");
        ApiRequests.fetchDarkBindState(this.deviceId, new HttpInterface.NetCallback<DarkBindStateResponseInfo>() {
            @Override
            public void onSuccess(DarkBindStateResponseInfo response) {
                if (response != null) {
                    boolean bind = response.isBind();
                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug("检查token成功， bind is：" + bind);
                    if (!bind) {
                        callback.onSuccess(Boolean.valueOf(bind), response.getAuth_token(), Long.parseLong(response.getTime()));
                    } else {
                        callback.onSuccess(Boolean.valueOf(bind));
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    @Override
    public void release() {
        Logger2.tag(this.logTag).info("-------------call api stopConnect-------------mCurGatt: " + this.gatt);
        closeGatt();
    }

    /**
     * Switches to action mode 14 before the transfer starts. Failures are logged or printed and
     * are not reported through otaCallback here.
     */
    private void startOta2(BluetoothDevice device) {
        Logger2.tag(this.logTag).debug("已经进入OTA模式，开始传输");
        setActionMode2(14);
        try {
            Logger2.tag(this.logTag).debug("entry into updateOtaFile, device is:" + device.toString());
            startOta(device);
        } catch (IllegalArgumentException e) {
            Logger2.tag(this.logTag).debug("get bluetooth device failed");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Both session values must be present before any step runs. If either is empty, a
     * challenge-code command is sent instead and the requested step is dropped here, so the caller
     * has to dispatch it again once the session is set. Steps with no case are ignored.
     */
    private void dispatchStep(int step) {
        if (TextUtils.isEmpty(this.sessionSecret) || TextUtils.isEmpty(this.sessionToken)) {
            sendChallengeCodeCommand();
            return;
        }
        switch (step) {
            case 1:
                // A key already marked used (getUsed() == 1) unlocks directly. It reloads the key
                // from keyStore by lockUuid rather than using the bleKeyInfo field. Otherwise the
                // key is first sent over the new protocol.
                if (this.bleKeyInfo.getUsed() == 1) {
                    unlockWithKey(keyStore.getBleKeyByUuid(this.lockUuid), -255, 1);
                    return;
                } else {
                    sendBleKeyNewProtocolCommand(this.bleKeyInfo, this.sessionToken, this.sessionSecret);
                    return;
                }
            case 3:
                sendGetPwdList(this.lockUuid, this.transKey);
                return;
            case 4:
                sendPwdCommand(this.currentPassword, this.lockUuid, this.transKey);
                return;
            case 5:
                sendDelPwdCommand(this.lockUuid, pwdId, this.transKey);
                return;
            case 6:
                long beginTime = 0;
                // A historyLatestTime of 0 means no history time is stored yet, so a fixed start
                // date is used. Otherwise the stored milliseconds become seconds, e.g.
                // 1600000000000 → 1600000000.
                if (this.historyLatestTime == 0) {
                    beginTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
                } else {
                    beginTime = this.historyLatestTime / 1000;
                }
                sendTimestampCommand(this.lockUuid, this.transKey, beginTime);
                return;
            case 11:
                sendGetBatteryCommand(this.lockUuid, this.transKey);
                return;
            case 13:
                sendEnterOtaCommand();
                return;
            case 15:
            // Steps 15 and 31 both end in the same version request.
            case 31:
                requestVersion();
                return;
            case 18:
                requestLongConnection();
                return;
            case 19:
                syncTimeFromServer();
                return;
            case 20:
                sendUpdatePwdCommand(this.currentPassword, pendingCounter, this.lockUuid, this.transKey);
                return;
            case 21:
                sendAddFingerPrintCommand();
                return;
            case 22:
                sendDeleteFingerprintCommand(bleState);
                return;
            case 23:
                sendFingerPrintTemplateCommand();
                return;
            case 24:
                sendUpdateFingerprintCommand(this.fingerPrintInfo, actionStep);
                return;
            case 25:
                sendGetFingerPrintListCommand();
                return;
            case 26:
                sendMasterControlOtaCommand();
                return;
            case 27:
                sendDeleteBleKeyCommand();
                return;
            case 30:
                sendUpdateBleKey();
                return;
            case 32:
                sendRequestConfigCommand();
                return;
            case 33:
                requestLockConfig();
                return;
            case 35:
                sendGetNfcCommand();
                return;
            case 36:
                dispatchConnectTask();
                return;
            case 37:
                flushPendingCommand();
                return;
            case 38:
                FirmwareUpdateNewApiWorker.sendOtaModeCmd(this, this.sessionToken, this.sessionSecret);
                return;
            case 39:
                sendStep39Command();
                return;
            case 40:
                sendBindNbLockCommand();
                return;
            case 41:
                fetchRoomInfo();
                return;
            default:
                return;
        }
    }

    /**
     * If the builder returns null, nothing is sent and no callback is invoked.
     */
    private void unlockWithKey(BleKeyInfo bleKeyInfo2, int dir, int type) {
        Logger2.tag(this.logTag).debug("unlock blekey");
        byte[] dataPkg = null;
        if (this.useNewProtocol) {
            dataPkg = BleCommandBuilder.buildUnlockCommandWithChallenge(bleKeyInfo2, this.sessionSecret, dir, type);
        } else {
            dataPkg = BleCommandBuilder.buildUnlockCommand(bleKeyInfo2, dir, type);
        }
        if (dataPkg == null) {
            return;
        }
        sendBytes(dataPkg);
    }

    /**
     * Status 0 in paras[0] means paras[1] holds the DeviceInfo. Any other status reports success
     * with no arguments. A wrong response is not reported; instead message 103 is posted to the
     * handler 3000 ms later.
     */
    private void queryDeviceInfo(Context context, String deviceName) {
        httpClient.getDeviceInfo(context, deviceName, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... paras) {
                if (((Integer) paras[0]).intValue() == 0) {
                    DeviceInfo deviceInfo = (DeviceInfo) paras[1];
                    if (LegacyOperatorFactory.this.generalCallback2 != null) {
                        LegacyOperatorFactory.this.generalCallback2.onSuccess(deviceInfo);
                    }
                } else if (LegacyOperatorFactory.this.generalCallback2 != null) {
                    LegacyOperatorFactory.this.generalCallback2.onSuccess(new Object[0]);
                }
            }

            @Override
            public void onWrong(String msg) {
                Message msgg = new Message();
                msgg.what = 103;
                LegacyOperatorFactory.this.handler.sendMessageDelayed(msgg, 3000);
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (LegacyOperatorFactory.this.generalCallback2 != null) {
                    LegacyOperatorFactory.this.generalCallback2.onError(errorCode, msg);
                }
            }
        });
    }

    /**
     * Adds a password in action mode 4. passwordList is emptied first so entries from an earlier
     * run are not mixed in. A permission status of 5 is refused with -1 unless isPendingFlag is
     * set.
     */
    @Override
    public void updatePassword(Context context, String macAddr, String lockUuid, LockPasswordInfo passwordLockInfo, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag(this.logTag).debug("call api writePassword2Lock----------");
        this.context = context;
        this.bleMac = macAddr;
        this.apiInProgress = true;
        this.lockUuid = lockUuid;
        this.currentPassword = passwordLockInfo;
        this.pwdCallback = callback;
        if (this.passwordList != null) {
            this.passwordList.clear();
        }
        setActionMode2(4);
        if (passwordLockInfo.getPermission().getStatus() != 5 || this.isPendingFlag) {
            try {
                if (this.gatt == null || !this.connected) {
                    Logger2.tag(this.logTag).debug("start connect Gatt, mCurGatt is null");
                    this.connectingAddress = null;
                    startScanTask();
                } else {
                    Logger2.tag(this.logTag).debug("start connect Gatt, mCurGatt has connected");
                    if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                        if (this.useNewProtocol) {
                            dispatchStep(4);
                            return;
                        }
                        // The old protocol sends the argument passwordLockInfo. This is the same
                        // object stored in currentPassword above.
                        sendPwdCommand(passwordLockInfo, lockUuid, this.transKey);
                    } else if (this.gatt != null) {
                        this.gatt.disconnect();
                        this.connectingAddress = null;
                        startScanTask();
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger2.tag(this.logTag).debug("get bluetoothdevice failed");
            }
        } else if (this.pwdCallback != null) {
            this.pwdCallback.onError(-1, "该门锁不支持添加次数密码");
        }
    }

}
