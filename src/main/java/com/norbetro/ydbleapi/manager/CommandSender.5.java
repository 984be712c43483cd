package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.ErrorMessages;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Drives one lock over BLE. Each public call stores its callback and overwrites actionMode, then
 * either dispatches at once on a matching open connection or scans and connects first. Several
 * request parameters are static, so they are shared by all instances.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {

    private static CommandSender instance;
    private final String tag;
    private static int deleteIndex;
    private static int fpTemplateType = 1;
    private String deviceName;
    private boolean connected;
    private int cacheBleUsed;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private TimerTask timerTask;
    private List<String> scannedAddresses;
    /**
     * mtuPayload is the chunk size per characteristic write. mtu is the current offset into
     * lastResponseBytes, the message being sent.
     */
    private int mtuPayload;
    private int mtu;
    private byte[] lastResponseBytes;
    public String deviceId;
    private boolean needReconnect;
    private int connectRetries, connectRetries2;
    public String secretKey;
    public String lockName;
    private ArrayList<Integer> indexList;
    private long historyLatestTime;
    private String keyCacheName;
    private static int bindSerial = -1;
    private String uuid, bleMac;
    private int actionMode;
    public Context context;
    private YDBleCallback.BindLockCallback bindLockCallback;
    private static int operateMode;
    private LockPasswordInfo passwordInfo;
    private static int pwdSlot;
    private YDBleCallback.HistoryCallback historyCallback;
    private boolean keyUpdatePending;
    private boolean bindInProgress;
    private boolean batteryQuery;
    private YDBleCallback.GeneralCallback batteryCallback;
    private YDBleCallback.GeneralCallback connectCallback, bindCallback2;

    private YDBleCallback.GeneralCallback actionCallback;
    private boolean connecting;
    private Handler handler;
    private YDBleCallback.OperateFpCallback fpCallback;
    private static int sSetType;
    private YDBleCallback.OperateFaceCallback faceCallback;
    private static int batchSize = 1;
    private Map<String, Object> extraParams;
    private FaceInfo faceInfo;
    private FingerPrintInfo fingerPrintInfo;
    private static BleApiClient httpClient = new BleApiClient();
    private BleKeyInfo bleKeyInfo;
    PassThroughManager authHandler;
    OtaManager upgradeSender;
    PlaceholderHolder ackHandler;
    private YDBleCallback.GeneralCallback cancelOtaCallback;
    private YDBleCallback.GeneralCallback keyListCallback;
    private static DeviceInfoManager bleKeyStore;
    private BleKeyInfo cachedKeyInfo;
    private YDBleCallback.GeneralCallback deleteCallback;
    private YDBleCallback.GeneralCallback bindStateCallback;
    private YDBleCallback.GeneralCallback configCallback;
    private YDBleCallback.OperateNFCCallback nfcCallback;
    private YDBleCallback.GeneralCallback firmwareCallback;

    private Gson gson;

    /**
     * 发送下一条指令
     *
     * @return 0
     */
    private int sendNextRequest() {
        Logger2.getLogger("LKBleManager").info("doSendReq mActionMode:" + actionMode);
        // Mode 29 is handled before the switch. The battery is read only if a battery callback was
        // registered; otherwise nothing is sent.
        int mode = actionMode;
        if (mode == 29) {
            if (batteryCallback != null) {
                readBatteryLevel();
            }
            return 0;
        }
        // Cases that build lastResponseBytes break out to the write at the end. Cases that hand
        // off to dispatchAction return without writing. Modes 1 and default also fall through to
        // the write, sending whatever lastResponseBytes already holds.
        switch (mode) {
            case 1:
                dispatchAction(1);
                break;
            case 2:
                lastResponseBytes = BleCommandBuilder.buildDefaultCommand();
                break;
            case 3:
                Logger2.getLogger("LKBleManager").info("YD_BLE_MODE_MANAGER_PWD_UPLOAD");
                dispatchAction(3);
                return 0;
            case 4:
                dispatchAction(4);
                return 0;
            case 5:
                dispatchAction(5);
                return 0;
            case 6:
                Logger2.getLogger("LKBleManager").info("服务器最新历史记录时间 mHistoryLatestTime is: " + historyLatestTime);
                dispatchAction(6);
                return 0;
            case 7:
                Logger2.getLogger("LKBleManager").info("构建配置请求");
                lastResponseBytes = BleCommandBuilder.buildSimpleCommand(1);
                break;
            case 10:
                lastResponseBytes = BleCommandBuilder.buildMultiDataCommand(indexList, uuid, keyCacheName);
                break;
            case 11:
                dispatchAction(11);
                return 0;
            case 12:
                Logger2.getLogger("LKBleManager").info("开始暗绑");
                ApiRequests.getDarkBindState(deviceId, new HttpInterface.NetCallback<DarkBindStateResponseInfo>() {
                    @Override
                    public void onSuccess(final DarkBindStateResponseInfo darkBindStateResponseInfo) {
                        // A null response ends the flow with no callback. Only an unbound state
                        // continues to the token exchange.
                        if (darkBindStateResponseInfo != null) {
                            if (!darkBindStateResponseInfo.isBind()) {
                                String encAuthToken = darkBindStateResponseInfo.getAuth_token();
                                // 解密
                                String token = null;
                                try {
                                    // The server returns the auth token encrypted with secretKey.
                                    // An empty result is reported as a config failure. If decrypt
                                    // throws, the exception is only printed, token stays null, and
                                    // the send below still runs.
                                    token = AesUtil.decrypt(encAuthToken, secretKey);
                                    if (TextUtils.isEmpty(token)) {
                                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                                        return;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The token is masked in the log; only whether it is null is
                                // recorded.
                                Logger2.getLogger("LKBleManager").info("token is: " + (token == null ? "null" : "***"));
                                sendDarkBindToken(darkBindStateResponseInfo.getTime(), token);
                            } else {
                                bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        bindLockCallback.onError(code, message);
                    }

                    @Override
                    public void onWrong(int code, String message) {
                        bindLockCallback.onError(code, message);
                    }
                });
                return 0;
            // Modes 15 and 31 share one dispatch path. dispatchActionMode also sends both to
            // readFirmwareInfo.
            case 15:
            case 31:
                dispatchAction(15);
                return 0;
            case 18:
                dispatchAction(18);
                return 0;
            case 19:
                dispatchAction(19);
                return 0;
            case 20:
                dispatchAction(20);
                return 0;
            case 21:
                dispatchAction(21);
                return 0;
            case 22:
                dispatchAction(22);
                return 0;
            case 23:
                dispatchAction(23);
                return 0;
            case 24:
                dispatchAction(24);
                return 0;
            case 25:
                dispatchAction(25);
                return 0;
            case 27:
                dispatchAction(27);
                return 0;
            case 28: // 离线开门
                Logger2.getLogger("LKBleManager").info("离线开门 mCacheBleUsed:" + cacheBleUsed);
                // With cacheBleUsed equal to 1, a pending key update takes the session-key path.
                // Otherwise a key command is built from cachedKeyInfo and written through the
                // common write below, even when the build returns null.
                if (cacheBleUsed == 1) {
                    if (keyUpdatePending) {
                        Logger2.getLogger("LKBleManager").info("离线开门 mIsSessionKey:" + keyUpdatePending);
                        openWithSessionKey();
                        return 0;
                    }
                    if ((lastResponseBytes = BleCommandBuilder.buildKeyCommand(cachedKeyInfo, -255, 1)) == null) {
                        Logger2.getLogger("LKBleManager").error((Object) ("sendData data" + lastResponseBytes));
                    }
                    break;
                }
                // This path dereferences cachedKeyInfo, so it must be non-null whenever
                // cacheBleUsed is not 1.
                Logger2.getLogger("LKBleManager").info("离线开门 mCacheBleKeyInfo:" + cachedKeyInfo.getWrite_raw());
                writeKeyInfoToLock(cachedKeyInfo);
                return 0;
            case 30:
                dispatchAction(30);
                return 0;
            case 32:
                dispatchAction(32);
                return 0;
            case 33:
                dispatchAction(33);
                return 0;
            case 35:
                dispatchAction(35);
                return 0;
            case 36:
                dispatchAction(36);
                return 0;
            case 37:
                dispatchAction(37);
                return 0;
            case 38:
                dispatchAction(38);
                return 0;
            case 39:
                dispatchAction(39);
                return 0;
            case 40:
                dispatchAction(40);
                return 0;
            case 41:
                dispatchAction(41);
                return 0;
            case 42:
                dispatchAction(42);
                return 0;
            case 43:
                dispatchAction(43);
                return 0;
            case 44:
                dispatchAction(44);
                return 0;
            case 45:
                dispatchAction(45);
                return 0;
            case 46:
                dispatchAction(46);
                return 0;
            case 47:
                dispatchAction(47);
                return 0;
            case 48:
                dispatchAction(48);
                return 0;
            case 49:
                dispatchAction(49);
                return 0;
            case 50:
                dispatchAction(50);
                return 0;
            case 51:
                dispatchAction(51);
                return 0;
            case 52:
                dispatchAction(52);
                return 0;
            case 53:
                dispatchAction(53);
                return 0;
            case 54:
                dispatchAction(54);
                return 0;

            default:
                break;
        }
        writeBytes(lastResponseBytes);
        return 0;
    }

    /**
     * 从服务器获取蓝牙钥匙，获取失败时重置
     */
    private void fetchKeyFromServer() {

        ApiRequests.getBleKey(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
            @Override
            public void onSuccess(BleKeyInfo bleKeyInfo) {
                if (bleKeyInfo != null) {
                    Logger2.getLogger("LKBleManager").info(bleKeyInfo);
                    Logger2.getLogger("LKBleManager").info("从服务器上获取到蓝牙钥匙成功");
                    try {
                        String token = bleKeyInfo.getToken();
                        String mSecretKey = secretKey;
                        // The token and the AES secret arrive encrypted with secretKey. If either
                        // decrypt throws, the key is neither kept in the field nor saved. The
                        // token may already have been replaced on the response object.
                        bleKeyInfo.setToken(AesUtil.decrypt(token, mSecretKey));
                        String aesSecret = bleKeyInfo.getAesSecret();
                        bleKeyInfo.setAesSecret(AesUtil.decrypt(aesSecret, mSecretKey));
                        CommandSender.this.bleKeyInfo = bleKeyInfo;
                        Logger2.getLogger("LKBleManager").info("从服务器上获取到蓝牙钥匙getUsed" + bleKeyInfo.getUsed());
                        bleKeyStore.saveBleKey(bleKeyInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null key or a network error both trigger a reset. A wrong response is only
                    // logged and leaves any existing key in place.
                    Logger2.getLogger("LKBleManager").info("从服务器上没有获取到蓝牙钥匙，开始reset");
                    resetKey();
                }
            }

            @Override
            public void onError(int code, String message) {
                Logger2.getLogger("LKBleManager").info(message);
                resetKey();

            }

            @Override
            public void onWrong(int code, String message) {
                Logger2.getLogger("LKBleManager").info(message);
            }

            // The reset clears the key from memory, from bleKeyStore and from the disk cache keyed
            // by phone number, before asking the server for a new one. Failures of that reset
            // request are ignored.
            private void resetKey() {
                bleKeyInfo = null;
                bleKeyStore.removeBleKey(uuid);
                DiskCache diskCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                if (diskCache != null) {
                    BleKeyInfo keyBean = (BleKeyInfo) diskCache.getObject(uuid);
                    if (keyBean != null) {
                        diskCache.remove(uuid);
                    }
                }
                ApiRequests.resetBleKey(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                    @Override
                    public void onSuccess(BleKeyInfo bleKeyInfo) {
                        Logger2.getLogger("LKBleManager").info("reset 成功:");
                        try {
                            String token = bleKeyInfo.getToken();
                            String mSecretKey = secretKey;
                            String decryptToken = null;
                            decryptToken = AesUtil.decrypt(token, mSecretKey);
                            bleKeyInfo.setToken(decryptToken);
                            String aesSecret = bleKeyInfo.getAesSecret();
                            String decryptAesSecret = null;
                            decryptAesSecret = AesUtil.decrypt(aesSecret, mSecretKey);
                            bleKeyInfo.setAesSecret(decryptAesSecret);
                            CommandSender.this.bleKeyInfo = bleKeyInfo;
                            bleKeyStore.saveBleKey(bleKeyInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {

                    }

                    @Override
                    public void onWrong(int code, String message) {

                    }
                });
            }
        });
    }

    private void dispatchActionMode() {
        Logger2.getLogger("LKBleManager").info("L2_CMD_ID_BLE_SET_SESSIONKEY-------------mActionMode:" + actionMode);
        int mode = actionMode;
        if (mode == 11) {
            syncOpenRecords();
        } else if (mode == 1) {
            // Mode 1 requires bleKeyInfo to be loaded; getUsed equal to 1 selects the used-key
            // branch.
            if (bleKeyInfo.getUsed() == 1) {
                continueWithUsedKey();
            } else {
                continueWithNewKey();
            }
        } else if (mode == 4) {
            sendAddPwdCommand(passwordInfo, uuid);
        } else if (mode == 5) {
            sendDelPwdCommand(uuid, pwdSlot);
        } else if (mode == 3) {
            sendGetPwdListCommand(uuid, keyCacheName);
        } else if (mode == 6) {
            long startTimestamp = historyLatestTime;
            // A latest time of 0 means the server has no history yet, so syncing starts from a
            // fixed early date.
            syncHistoryEvents(startTimestamp == 0L ? CommonUtils.parseDateToMillis("20010101", "yyyymmdd") : startTimestamp);
        } else if (mode == 15 || mode == 31) {
            readFirmwareInfo();
        } else if (mode == 19) {
            syncHistoryTime();
        } else if (mode == 18) {
            openByPassword();
        } else if (mode == 20) {
            sendUpdatePwdCommand(passwordInfo, operateMode, uuid);
        } else if (mode == 21 || mode == 23 || mode == 43 || mode == 45) {
            startFingerprintCheck();
        } else if (mode == 22) {
            sendDeleteFingerPrintCommand(deleteIndex);
        } else if (mode == 24) {
            sendUpdateFpCommand(fingerPrintInfo, fpTemplateType);
        } else if (mode == 25) {
            queryFingerprintList();
        } else if (mode == 27) {
            openByFingerprint();
        } else if (mode == 30) {
            startFaceConfig();
        } else if (mode == 32) {
            addFaceBehaviour();
        } else if (mode == 33) {
            updateFace();
        } else if (mode == 35) {
            queryFaceList();
        } else if (mode == 48) {
            runTestOperation();
        } else if (mode == 36) {
            startNfcConfig();
        } else if (mode == 37) {
            startFirmwareUpgrade();
        } else if (mode == 38) {
            // 取消升级时无需继续发送
        } else if (mode == 39) {
            queryNfcList();
        } else if (mode == 40) {
            readAdminInfo();
        } else if (mode == 41) {
            fetchRoomInfo(false);
        } else if (mode == 42) {
            syncRoomInfoToLock();
        } else if (mode == 44) {
            deleteFace(sSetType);
        } else if (mode == 46) {
            sendUpdateFaceCommand(faceInfo, batchSize);
        } else if (mode == 47) {
            runFaceLiveTest();
        } else if (mode == 49) {
            sendDebugCommand();
        } else if (mode == 50) {
            // Modes 50 and 52 to 54 send the same extraParams map, differing only in the type
            // string.
            sendMapParamsCommand("add_nfc", extraParams);
        } else if (mode == 51) {
            readLockInfo();
        } else if (mode == 52) {
            sendMapParamsCommand("add_pwd", extraParams);
        } else if (mode == 53) {
            sendMapParamsCommand("add_fp", extraParams);
        } else if (mode == 54) {
            sendMapParamsCommand("add_face", extraParams);
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String errorMessage;

    /**
     * 发送数据，每次最多发送 mtuPayload 字节
     *
     * @return 0 成功，-1 失败
     */
    private int writeNextChunk(BluetoothGatt gatt) {
        if (lastResponseBytes == null) {
            Logger2.getLogger("LKBleManager").debug("data null return");
            // In upgrade mode an empty buffer does not end the transfer while the upgrade sender
            // still reports sending with a positive count. Message 131 is posted again after 50
            // ms.
            if (actionMode == 37) {
                if (upgradeSender != null && upgradeSender.isSending() && upgradeSender.getCount() > 0) {
                    Logger2.getLogger("LKBleManager").info("the upgrade package is being sent until this phase of sending is complete.");
                    handler.sendEmptyMessageDelayed(131, 50L);
                }
            } else if ((actionMode == 21 || actionMode == 23 || actionMode == 43 || actionMode == 45) && ackHandler != null) {
                throw null;
            }
            return -1;
        }

        Logger2.getLogger("LKBleManager").debug("sendData mData:" + HexUtil.toSpacedHex(lastResponseBytes));
        // The field mtu holds the read offset into lastResponseBytes here, not a size. The rest is
        // what remains after that offset. For example, with a 50-byte message and a mtuPayload of
        // 20, the calls send 20, 20 and then 10 bytes, leaving offsets of 20, 40 and 0.
        int sendBytes = lastResponseBytes.length - this.mtu;
        Logger2.getLogger("LKBleManager").debug("sendData mOffset = " + this.mtu);
        Logger2.getLogger("LKBleManager").debug("rest length = " + sendBytes);
        byte[] slice;
        // The comparison is strict, so a rest exactly equal to mtuPayload goes out whole through
        // the else branch, which ends the message.
        if (sendBytes - this.mtuPayload > 0) {
            Logger2.getLogger("LKBleManager").debug("data rest length > " + this.mtuPayload);
            slice = new byte[this.mtuPayload];
            System.arraycopy(lastResponseBytes, this.mtu, slice, 0, this.mtuPayload);
            this.mtu += this.mtuPayload;
        } else {
            Logger2.getLogger("LKBleManager").debug("data rest length <= " + this.mtuPayload);
            slice = new byte[sendBytes];
            System.arraycopy(lastResponseBytes, this.mtu, slice, 0, sendBytes);
            // Clearing the buffer and zeroing the offset marks the message as finished. The next
            // call then sees null and returns -1 until a new message is built.
            lastResponseBytes = null;
            this.mtu = 0;
        }
        Logger2.getLogger("LKBleManager").info("send data every is: " + ByteUtils.bytesToHex(slice));
        boolean ret;
        // On a setValue failure the offset has already advanced, so this slice is not resent by a
        // later call.
        ret = this.notifyCharacteristic.setValue(slice);
        if (!ret) {
            Logger2.getLogger("LKBleManager").info("uart WR charactoristic setValue error");
            return -1;
        }
        // With a null gatt the value is only set on the characteristic, and the method still
        // returns 0.
        if (gatt != null) {
            ret = gatt.writeCharacteristic(this.notifyCharacteristic);
            if (!ret) {
                Logger2.getLogger("LKBleManager").info("uart WR charactoristic write error");
                // A failed write is retried once, 200 ms later, against the current gatt field
                // rather than the parameter, reusing the value already set on the characteristic.
                // If the retry also fails, the connection is released. The caller gets -1 right
                // away either way.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.getLogger("LKBleManager").info("send data postDelayed");
                        if (CommandSender.this.gatt != null) {
                            boolean ret = CommandSender.this.gatt.writeCharacteristic(CommandSender.this.notifyCharacteristic);
                            if (!ret) {
                                release();
                            }
                        }
                    }
                }, 200);
                return -1;
            }
        }
        return 0;
    }

    /**
     * 连接并开始一个动作
     *
     * @param mode 动作指令
     */
    void connectForAction(int mode) {
        // actionMode is stored before any connect attempt, because sendNextRequest and
        // dispatchActionMode branch on it.
        batteryQuery = true;
        setActionMode(mode);
        try {
            if (gatt != null && connected) {
                Logger2.getLogger("LKBleManager").info("start connect Gatt, mCurGatt has connected，mDevice.getAddress()" + bluetoothDevice.getAddress() + "，mBleMac" + bleMac + "，equal:" + CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac));
                // An open connection is reused only when its address matches bleMac, ignoring
                // case. Otherwise the link is dropped and a scan starts with needReconnect set.
                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)) {
                    dispatchAction(mode);
                } else {
                    if (gatt != null) {
                        gatt.disconnect();
                        needReconnect = true;
                        startScanTask();
                    }
                }
            } else {
                Logger2.getLogger("LKBleManager").info("start connect Gatt, mCurGatt is null");
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger2.getLogger("LKBleManager").info("get bluetoothdevice failed");
        }
    }

    /**
     * 同步版本号到服务器
     *
     * @param context  app上下文
     * @param bleMac   门锁mac
     * @param uuid
     * @param callback
     */
    @Override
    public void syncLockVersionToServer(Context context, String bleMac, final String uuid, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger("LKBleManager").info("call api syncLockVersionToServer------------");
        Logger2.getLogger("LKBleManager").info("同步版本号开始获取设备固件信息");
        this.context = context;
        this.bleMac = bleMac;
        batteryQuery = true;
        this.uuid = uuid;
        this.bindStateCallback = callback;
        // Mode 31 reuses the firmware-info read of mode 15. The result goes to bindStateCallback.
        setActionMode(31);
        try {
            Logger2.getLogger("LKBleManager").info("entry into syncLockVersionToServer, mCurGatt:" + gatt + "， mIsConnect：" + connected);
            if (gatt != null && connected) {
                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), this.bleMac)) {
                    dispatchAction(31);
                } else {
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                    needReconnect = true;
                    startScanTask();
                }
            } else {
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.getLogger("LKBleManager").info("get bluetooth device failed");
        }
    }

    /**
     * 取消主控ota
     *
     * @param context
     * @param bleMac
     * @param uuid
     * @param callback 取消成功或者失败的回调
     */
    @Override
    public void cancelMasterControlUpgrade(Context context, String bleMac, final String uuid, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger("LKBleManager").info("call api cancelMasterControlFirmwareUpgradeNewApi-----------,mac" + bleMac);
        Logger2.getLogger("LKBleManager").info("取消主控ota------------");
        this.context = context;
        this.uuid = uuid;
        batteryQuery = true;
        this.bleMac = bleMac;
        this.cancelOtaCallback = callback;
        // dispatchActionMode deliberately does nothing for mode 38, so after the connection step
        // no further request is sent.
        connectForAction(38);
    }

    /**
     * 处理根据ID删除指纹的结果
     *
     * @param baseResp
     */
    private void handleFingerDeleteResult(BasePayload baseResp) {
        Logger2.getLogger("LKBleManager").info("handleFingerDeleteResult" + baseResp);
        // Code 0 means success and is not reported. Any other code reaches fpCallback as 6027,
        // with a mapped message that falls back to the default text. baseResp must be non-null.
        if (baseResp.getCode() == 0) {
            return;
        }
        if (fpCallback != null) {
            fpCallback.onError(6027, ErrorMessages.getErrorMessage(baseResp.getCode(), "删除指纹失败"));
        }

    }

    /**
     * 获取本地log日志文件
     *
     * @return
     */
    public List<File> getLogFiles() {
        Logger2 logger = Logger2.getInstance();
        List<File> files = logger.getLogFiles();
        return files;
    }

    private void syncHistoryTime() {
        ApiRequests.getServerTime(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo syncOpenDoorHistoryInfo) {
                // Every failure to get the server time, including a null body, is reported as
                // 6051. actionCallback must be set before this runs; syncServerTimeToLock sets it.
                if (syncOpenDoorHistoryInfo != null) {
                    long time = syncOpenDoorHistoryInfo.getTime();
                    Logger2.getLogger("LKBleManager").info("从服务器获取时间成功" + time);
                    syncTime(time);
                } else {
                    actionCallback.onError(6051, "没有从服务器获取到时间");
                }
            }

            @Override
            public void onError(int code, String message) {
                actionCallback.onError(6051, message);
            }

            @Override
            public void onWrong(int code, String message) {
                actionCallback.onError(6051, message);
            }
        });
    }

    /**
     * 同步服务器时间到门锁
     *
     * @param context
     * @param bleMac
     * @param uuid
     * @param callback
     */
    @Override
    public void syncServerTimeToLock(Context context, String bleMac, final String uuid, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger("LKBleManager").info("call syncServerTimeToLock matchLock------------uuid is:" + uuid);
        this.context = context;
        this.bleMac = bleMac;
        batteryQuery = true;
        this.uuid = uuid;
        this.actionCallback = callback;
        // Mode 19 first fetches the server time, then writes it to the lock through syncTime.
        setActionMode(19);
        try {
            Logger2.getLogger("LKBleManager").info("syncServerTimeToLock, mCurGatt:" + gatt + "， mIsConnect：" + connected);
            if (gatt != null && connected) {
                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), this.bleMac)) {
                    dispatchAction(19);
                } else {
                    if (gatt != null) {
                        gatt.disconnect();
                        needReconnect = true;
                        startScanTask();
                    }
                }
            } else {
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.getLogger("LKBleManager").info("get bluetooth device failed");
        }
    }

}
