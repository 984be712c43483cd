package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.R;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.crypto.StringCodec;
import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.ControlResultCommand;
import com.norbetro.ydbleapi.protocol.EncryptRetCommand;
import com.norbetro.ydbleapi.protocol.EncryptedDataCommand;
import com.norbetro.ydbleapi.protocol.LockConfigCommand;
import com.norbetro.ydbleapi.protocol.PostDeviceRawCommand;
import com.norbetro.ydbleapi.protocol.StateCommand;
import com.norbetro.ydbleapi.protocol.UuidAckCommand;
import com.norbetro.ydbleapi.protocol.UuidCommand;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.Logger2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    /**
     * Fields declared static here are shared by every instance, so one operation's state can be
     * seen by another.
     */
    public static int timeoutSeconds = 40;
    private static int lastCommandId = -1;
    private static int pwdId = 0;
    private static int pendingCount;
    private static int retryTimes = 1;
    private static String rand = "";
    private static int bleState;
    private static int actionStep = 1;
    private static DeviceInfoManager keyStore;

    private String logTag = "YDBleManager";
    private BluetoothGatt gatt = null;
    public Context context = null;
    private YDBleCallback.BindLockCallback bindLockCallback = null; //注册回调
    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.GeneralCallback batteryCallback = null;
    private YDBleCallback.OtaCallback otaCallback = null;
    private YDBleCallback.GeneralCallback connectCallback = null;
    private YDBleCallback.GeneralCallback faceCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OperateNFCCallback nfcCallback = null;
    private int actionMode = 0;
    private boolean connecting = false;
    private boolean useNewProtocol;
    public String deviceId = "";
    private String bleMac;
    private String lockUuid = "";
    private String transKey = "";
    private String transSecretKey;
    private ArrayList<FingerPrintInfo> fpList = new ArrayList<>();

    private FingerPrintInfo fingerPrintInfo;

    private String firmwareUrl = "";
    private BluetoothGattCharacteristic uartWriteCharacteristic = null;
    private boolean isSendingCmd = false;
    private boolean writePending = false;
    private int masterRetryCount = 0;
    private String cacheKeyPrefix;
    private String sessionToken, sessionSecret;
    private BleKeyInfo bleKeyInfo2;

    FirmwareUpdateNewApiWorker commandCallbackHandler;
    private boolean apiInProgress;

    public String  encryptKey;

    private String connectingAddress;
    private DiskCache keyCache;
    private boolean isNBLock;
    private String deviceModel = "";


    /**
     * 处理门锁配置信息：
     * 类型2为门锁信息，绑定时据此向服务器获取uuid与密钥；
     * 类型1为uuid发送结果，随后确认注册或同步系统时间
     */
    private void handleLockConfigInfo(BleCommand cmd) {
        Logger2.tag(logTag).info("门锁配置信息:" + cmd.type);
        int type = cmd.type;
        if (type == 2) {
            LockConfigCommand config = (LockConfigCommand) cmd;
            LockerInfo info = new LockerInfo();
            info.setSn(config.sn);
            info.setMac(config.mac);
            info.setModelName(config.modelName);
            info.setHardware_version(config.hardwareVersion);
            info.setProtocol_version(config.protocolVersion);
            info.setHas_super(config.hasSuper);
            info.setFactory_state(config.factoryState);
            info.setApp_version(config.appVersion);
            info.setZigbee_version(config.zigbeeVersion);
            Logger2.tag(logTag).print("device_sn:" + info.getSn() + "mac:" + info.getMac() + "modelname:"
                    + info.getModelName() + "factory sn:" + info.getFactory_state() + "zigbee_version:"
                    + info.getZigbee_version());
            Logger2.tag(logTag).print("has_super:" + info.getHas_super() + "hardware_version:" + info.getHardware_version()
                    + "protocol_version:" + info.getProtocol_version() + "app_version:" + info.getApp_version());
            int mode = actionMode;
            // Only modes 7 and 12 ask the server for a uuid and secret; in any other mode the lock
            // config is logged and dropped.
            if (mode == 7 || mode == 12) {
                ApiRequests.fetchUuidAndSecret(deviceId, info, new HttpInterface.NetCallback<UuidAndSecretInfo>() {
                    @Override
                    public void onSuccess(UuidAndSecretInfo result) {
                        if (result != null) {
                            // transKey takes trans_secret, while the uuid command is built with
                            // trans_secret_key; later time sync uses transKey.
                            transKey = result.getTrans_secret();
                            transSecretKey = result.getTrans_secret_key();
                            sendUuidCommand(result.getUuid(), transSecretKey);
                        } else {
                            // Every failure path ends the link before reporting REGIST_FAILED
                            // through onError, so a failed bind leaves no open connection.
                            if (gatt != null) {
                                gatt.close();
                                gatt.disconnect();
                            }
                            bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED,
                                    context.getString(R.string.accessToken_invalid));
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (gatt != null) {
                            gatt.close();
                            gatt.disconnect();
                        }
                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errMsg);
                    }

                    @Override
                    public void onWrong(int code, String message) {
                        if (gatt != null) {
                            gatt.close();
                            gatt.disconnect();
                        }
                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                    }
                });
            }
        } else if (type == 1) {
            Logger2.tag(logTag).print("发送uuid成功");
            int mode = actionMode;
            if (mode == 7) {
                // A non-zero ack status does nothing: the server is not told, and no callback
                // fires.
                if (((UuidAckCommand) cmd).status == 0) {
                    ApiRequests.confirmRegister(deviceId, "ok", new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            onBindConfirmed();
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            // A failed register confirmation reaches the caller through
                            // onProgress, not onError.
                            bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errMsg);
                        }

                        @Override
                        public void onWrong(int code, String message) {
                            bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                        }
                    });
                }
            } else if (mode == 12) {
                Logger2.tag(logTag).info("暗绑进程：开始取系统时间并且发送给设备");
                ApiRequests.fetchServerTime(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
                    @Override
                    public void onSuccess(SyncOpenDoorHistoryInfo result) {
                        // A null server time is ignored, so no time is sent and the bind gets no
                        // callback.
                        if (result != null) {
                            long time = result.getTime();
                            // Uses the lockUuid field, not a uuid from this exchange.
                            sendSyncTimeCommand(lockUuid, transKey, time);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errMsg);
                    }

                    @Override
                    public void onWrong(int code, String message) {
                        bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                    }
                });
            }
        }
    }


    /**
     * 从服务器获取所有的密码列表
     */
    @Override
    public void getPasswordsFromServer(Context context, String lockUuid, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag(logTag).info("call api getPasswordsFromServer----------");

        this.context = context;
        this.lockUuid = lockUuid;
        this.pwdCallback = callback;
        // Sets the sending flag before the lock is touched; the work is done by clearPasswords
        // with the same arguments.
        isSendingCmd = true;
        clearPasswords(context, lockUuid, callback);
    }


    @Override
    public void unbindFace(Context context, String deviceId, String cacheKeyPrefix,String lockUuid, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback) {
        // Face deletion is not supported on this lock; the call fails at once with -1 and the lock
        // is not contacted.
        callback.onError(-1, "该门锁不支持删除人脸");
    }


    @Override
    public void getLockParams(Context context, String deviceId, String lockUuid, Map<String , Object> map, YDBleCallback.GeneralCallback generalCallback) {
        // Not supported here; always reports -1 without connecting.
        generalCallback.onError(-1, "功能不支持");
    }


    /**
     * 启动OTA升级
     */
    private void startOta(final BluetoothDevice device) {
        Logger2.tag(logTag).info("isDfuServiceRunning():" + isDfuServiceRunning());
        isDfuServiceRunning();
        Logger2.tag(logTag).info("设备地址：" + device.getAddress() + "  名称是：" + device.getName());
        Logger2.tag(logTag).info("mOtaFileName:" + firmwareUrl);
        // When a handler is set, the whole upgrade is handed to it and no listener or DFU service
        // is started here.
        if (commandCallbackHandler != null) {
            commandCallbackHandler.startDfuUpgrade(device);
        } else {
            // A new listener is registered on every call. It removes itself on completion or
            // error, but not on abort.
            DfuServiceListenerHelper.registerProgressListener(context, new DfuProgressListenerAdapter() {
                @Override
                public void onDeviceConnecting(String deviceAddress) {
                    Logger2.tag(logTag).print("connecting");
                }

                @Override
                public void onDeviceDisconnecting(String deviceAddress) {
                    Logger2.tag(logTag).info("Disconnecting...");
                }

                @Override
                public void onDfuCompleted(String deviceAddress) {
                    Logger2.tag(logTag).info("升级成功啦");
                    otaCallback.onSuccess(0, "升级成功啦");
                    DfuServiceListenerHelper.unregisterProgressListener(context, this);
                    // Firmware info is read 5 s after a successful upgrade.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getFirmwareInfo();
                        }
                    }, 5000);
                }

                @Override
                public void onError(String deviceAddress, int error, int errorType, String message) {
                    Logger2.tag(logTag).info("升级失败了, deviceAddress:" + deviceAddress + ", error:" + error + ", errorType:" + errorType + ", message:" + message);
                    closeGatt();
                    otaCallback.onError(error, message);
                    DfuServiceListenerHelper.unregisterProgressListener(context, this);
                }

                @Override
                public void onDfuAborted(String deviceAddress) {
                }

                @Override
                public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                    otaCallback.onProgress(percent);
                }

                @Override
                public void onFirmwareValidating(String s) {

                }

                @Override
                public void onDfuProcessStarting(String s) {

                }

                @Override
                public void onEnablingDfuMode(String s) {

                }
            });
            // With an empty firmware path the listener is still registered, but no DFU service is
            // started.
            if (!TextUtils.isEmpty(firmwareUrl)) {
                File file = new File(firmwareUrl);
                final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                        .setDeviceName(device.getName())
                        .setDisableNotification(true)
                        .setKeepBond(false);
                starter.setZip(Uri.fromFile(file), file.getAbsolutePath());
                starter.start(context, DfuService.class);
                Logger2.tag(logTag).info("启动DfuService");
            }
        }
    }

    /**
     * 发送确认命令，写入失败时200ms后重试一次
     */
    private int sendAck(int cmdID, boolean enbale) {
        byte[] cmdBytes = BleCommandBuilder.buildFlagCommand(cmdID,enbale);
        Logger2.tag(logTag).info("sendAck len=" + cmdBytes.length);
        // Clears the shared pending buffer so that leftover data is not sent along with this ack.
        BleCommandBuilder.pendingData = null;
        Logger2.tag(logTag).info("send data every is: " + ByteUtils.bytesToHex(cmdBytes));
        boolean result = uartWriteCharacteristic.setValue(cmdBytes);
        if (!result) {
            Logger2.tag(logTag).info("uart WR charactoristic setValue error");
            return -1;
        }
        writePending = false;
        // With a null gatt nothing is written and result keeps the setValue outcome, so the method
        // returns 0.
        if (gatt != null) {
            result = gatt.writeCharacteristic(uartWriteCharacteristic);
        }
        if (!result) {
            Logger2.tag(logTag).info("uart WR charactoristic write error");
            // One retry only, 200 ms later. The method has already returned -1 by then, and a
            // second write failure calls release().
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger2.tag(logTag).info("send data postDelayed");
                    if (gatt != null) {
                        boolean result = gatt.writeCharacteristic(uartWriteCharacteristic);
                        if (!result) {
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
     * 通过蓝牙BLE返回的数据
     */
    private void handleCommand(BleCommand cmd) {
        Logger2.tag(logTag).info("start handleCommand cmd.cmdid is: " + cmd.cmdId);
        switch (cmd.cmdId) {
            case 4:
                handleUnlockResult((StateCommand) cmd);
                break;
            case 5:
                handleUuidResult((UuidCommand) cmd);
                break;
            case 8:
                dispatchActionMode();
                break;
            case 32:
                // Only in mode 28 on an NB lock: the cached key is marked used and written back
                // under lockUuid before the challenge code is sent.
                if ((actionMode == 28) && isNBLock) {
                    bleKeyInfo2.setUsed(1);
                    keyCache.put(lockUuid, bleKeyInfo2);
                    Logger2.tag("").info("L2_CMD_ID_OFFLINE_UNLOCK onffline open trans_key is null");
                    sendChallengeCodeCommand();
                }
                break;
            case 84:
                handleFingerprintTemplate((PostDeviceRawCommand) cmd);
                break;
            case 129:
                handleLockConfigInfo(cmd);
                break;
            case 134:
                handleLockResponse(cmd);
                break;
            case 136:
                handleErrorResponse((EncryptRetCommand) cmd);
                break;
            case 139:
                handleEncryptedResponse((EncryptedDataCommand) cmd);
                break;
            case 145:
                handleRemoteResponse((EncryptedDataCommand) cmd);
                break;
            case 161:
                ControlResultCommand controlResult = (ControlResultCommand) cmd;
                // Only these four codes are logged; every result code, known or not, ends in
                // connect error 5051.
                if (controlResult.resultCode == 50) {
                    Logger2.tag(logTag).info("签名错误");
                } else if (controlResult.resultCode == 2) {
                    Logger2.tag(logTag).info("锁时间错误");
                } else if (controlResult.resultCode == 6) {
                    Logger2.tag(logTag).info("锁已经被重置");
                } else if (controlResult.resultCode == 52) {
                    Logger2.tag(logTag).info("权限错误");
                }

                onConnectError(5051);
                break;
            default:
                break;
        }
    }


    @Override
    public void connectLock(Context context, String bleMac, YDBleCallback.GeneralCallback callback) {
        Logger2.tag(logTag).info("call api connectLock------------");

        this.context = context;
        this.bleMac = bleMac;
        this.apiInProgress = true;

        connectCallback = callback;
        // Mode 17 marks a plain connect. connectingAddress is reset so that the scan starts with
        // no chosen device.
        setActionMode2(17);
        connectingAddress = null;
        startScanTask();  //开始扫描
    }

    /**
     * 删除一个指纹
     */
    @Override
    public void unbindFingerprint(Context context, String bleMac, String lockUuid, String cacheKeyPrefix, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        Logger2.tag(logTag).info("call api deleteFingerprintFromLock------------");
        //清空上次的数据
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = bleMac;
        this.apiInProgress = true;
        this.lockUuid = lockUuid;
        this.cacheKeyPrefix = cacheKeyPrefix;
        this.fingerPrintInfo = fingerPrintInfo;
        // The fingerprint id is kept in the static bleState, and actionStep is set to 4, for the
        // mode 22 flow to read after connecting.
        bleState = fingerPrintInfo.getId();
        actionStep = 4;
        this.fpCallback = callback;
        // The list is emptied so that fingerprints collected earlier do not mix with this run.
        this.fpList.clear();
        connectGatt(22);
    }


    private void sendMasterControlOtaOriginalCommand(int fileType, int fileLength, byte[] firmwareBytes) {
        Logger2.tag(logTag).info("发送sendMasterControlOtaOriginalToLockCommand mMasterControlOtaSingleCount: " + masterRetryCount);
        // Does nothing on the old protocol. masterRetryCount goes into the command as its counter.
        if (useNewProtocol) {
            sendBytes(BleCommandBuilder.buildDoorFingerprintCommand(sessionToken, sessionSecret, 35, fileType, fileLength, masterRetryCount, firmwareBytes));
        }
    }


    //把NFC列表筛选后同步到服务器
    private void uploadNfcListToServer(List<LockNFCInfo> nfcList) {
        Logger2.tag(logTag).debug("in door nfclist:" + new Gson().toJson(nfcList));
        List<LockNFCInfo> infos = new ArrayList<>();
        for (LockNFCInfo info : nfcList) {
            YDPermission permission = info.getPermission();
            if (permission.getStatus() == 1) {
                infos.add(info);

            } else if (permission.getBegin() < 2114352000000L && permission.getBegin() > 946656000000L &&
                    permission.getEnd() < 2114352000000L && permission.getEnd() > 946656000000L && permission.getStatus() == 2) {
                infos.add(info);
                Logger2.tag(logTag).debug("uploadNFCListToServer filter:" + info);
            }
        }
        ApiRequests.syncNfcCards(deviceId, System.currentTimeMillis(), infos, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger2.tag(logTag).info("uploadNFCListToServer ------");

                if (nfcCallback != null) {
                    nfcCallback.onSuccess(6061, "同步NFC列表到服务器成功");
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (nfcCallback != null) {
                    nfcCallback.onError(6062, errCode + "-" + errMsg);
                }
            }

            @Override
            public void onWrong(int code, String message) {
                if (nfcCallback != null) {
                    nfcCallback.onError(6062, "同步NFC列表到服务器失败");
                }
            }
        });
    }


    /**
     * 获取encryptKey，旧协议下随后获取传输密钥
     */
    private void fetchEncryptKey(Context context, String bleMac) {
        ApiRequests.fetchDefaultValue(new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger2.tag(logTag).debug("get encryptKey success");
                encryptKey = result;
                // The key fetch always follows; only the old protocol also fetches the transfer
                // key.
                fetchKeyFromServer();
                if (!useNewProtocol) {
                    fetchTransKeyFromServer(context, bleMac, 0, 0L);
                }
            }


            @Override
            public void onError(int errCode, String errMsg) {
                // Failures are only logged; no caller callback fires, so the flow stops here
                // without notice.
                Logger2.tag(logTag).info("获取encryptkey失败" + errCode + " - " + errMsg);
            }

            @Override
            public void onWrong(int code, String message) {
                Logger2.tag(logTag).info("获取encryptkey失败");
            }
        });
    }

    /**
     * 发送蓝牙钥匙命令
     */
    private void sendBleKeyNewProtocolCommand(BleKeyInfo cloudBleKey, String sessionToken, String sessionSecret) {
        Logger2.tag(logTag).info("sendBleKeyNewProtocolCommand------------");
        // Must run before building, since the command reflects whether this device model supports
        // back rent; it changes the passed key object.
        cloudBleKey.judgeSupportBackRent(deviceModel);
        sendBytes(BleCommandBuilder.buildBleKeyWithRentCommand(cloudBleKey, sessionToken, sessionSecret));

    }

    private void sendSessionKeyCommand(String sessionKey_raw) {
        try {
            Logger2.tag(logTag).info("sendSessionKeyCommand----sessionkey_raw");
            // UTF-8 is always supported in Java, so the catch below is not expected to run.
            byte[] sessionKey_encryptedbytes = StringCodec.formKeyString(sessionKey_raw.getBytes("UTF-8"));

            Logger2.tag(logTag).info("sendSessionKeyCommand----" + ByteUtils.bytesToHex(sessionKey_encryptedbytes));
            sendBytes(sessionKey_encryptedbytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void unbindLocks(Context context, String[] deviceIds, YDBleCallback.GeneralCallback callback) {
        if (keyCache == null) {
            // The cache is opened lazily, keyed by the current phone number.
            keyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }

        List<String> list = Arrays.asList(deviceIds);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                //清空本地存储的由服务器返回的密钥
                keyCache.remove(list.get(i));
            }
            callback.onSuccess();
        } else {
            callback.onError(5030, "清除指定缓存失败：传入uuids为空");
        }

    }


}
