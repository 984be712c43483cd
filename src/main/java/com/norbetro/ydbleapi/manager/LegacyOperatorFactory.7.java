package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.CommandPacket;
import com.norbetro.ydbleapi.protocol.EncryptedDataCommand;
import com.norbetro.ydbleapi.protocol.PostDeviceCommand;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.HashMap;

public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    private String logTag = "YDBleManager";

    private BluetoothGatt gatt = null;
    private String connectingAddress;
    public Context context = null;

    private YDBleCallback.BindLockCallback bindLockCallback = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.HistoryCallback historyCallback = null;
    private YDBleCallback.GeneralCallback connectCallback = null;
    private YDBleCallback.GeneralCallback faceCallback = null;
    private YDBleCallback.GeneralCallback syncTimeCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback bindCallback = null;
    private YDBleCallback.GeneralCallback configCallback = null;
    private YDBleCallback.GeneralCallback bindNbCallback2 = null;

    FpTemplateTask fpTemplateConnectTask;
    FirmwareUpdateWorker mFirmwareUpdateNewApiWorker;

    private int actionMode = 0;
    private BluetoothDevice bleDevice = null;
    private boolean connecting = false;
    public String deviceId = "";
    public String deviceTag;

    private String lockUuid = "";

    private String transKey = "";
    private static DeviceInfoManager deviceId5Store;

    // 新协议：sessionToken / sessionKey
    private String sessionToken;
    private String sessionKey;
    private boolean useNewProtocol;
    private boolean apiInProgress;

    // 指纹模板总长度
    private int retryCounter;
    private FingerPrintInfo fingerPrintInfo;
    private BleKeyInfo bleKeyInfo;

    private ArrayList<LockPasswordInfo> passwordList = new ArrayList<>();

    private int mMasterControlOtaOffset;
    private byte[] configResponseData;
    private int otaTargetCount = 0;
    private boolean isOtaRunning;

    private int fpTemplateOffset;
    private String bleMac;

    private int masterRetryCount = 0;
    private int otaMode = 0;


    private boolean historySynced = false;
    private String cacheKeyPrefix;

    //更新密码seqid
    private static int seqIdUpdatePwd = -1;
    private static int fifthSeqId = -1;              //删除指纹seqid


    private static int lastCommandId = -1;      //下发配置seqid
    private static int lastFaceStatus = -1;        //删除密码seqid

    private static int firstSeqId = -1;             //添加蓝牙钥匙seqid

    private static int addPwdSeqId = -1;            //添加密码seqid

    private static int lastHistoryStatus = -1;  //更新指纹seqid

    private static int globalCounter;
    private static int globalIndex;
    private static int defaultFlag = 1;

    // 主控OTA收到ack后发送下一包的延时
    private int ackBaseCount = 0;
    /**
     * Static, so all instances share one client.
     */
    private static BleApiClient httpClient = new BleApiClient();

    private static String exToken = "";//ex操作token


    /**
     * 通知服务器门锁保存指纹模板的结果
     */
    private void saveFingerprintResultToServer(final int type) {
        Logger2.get(logTag).d("call api saveFingerprintResultToServer ------" + "type:" + type);
        // fingerPrintInfo and its permission must be non-null before the request is made.
        Logger2.get(logTag).d("permission begin:" + fingerPrintInfo.getPermission().getBegin() + " end:" + fingerPrintInfo.getPermission().getEnd());

        ApiRequests.addFingerprint(deviceId, exToken, fingerPrintInfo, type, new HttpInterface.NetCallback<Void>() {

            @Override
            public void onSuccess(Void data) {
                // With no fpCallback set, every server result is dropped.
                if(fpCallback != null) {
                    // Type 1 reports 6039 and any other type reports 6040, both through onProgress
                    // after the server accepts. Server errors pass through their own code and
                    // message.
                    if(type == 1) {
                        fpCallback.onProgress(6039, "通知服务器门锁保存指纹模板成功");
                    } else {
                        fpCallback.onProgress(6040, "通知服务器门锁保存指纹模板失败");
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if(fpCallback != null) {
                    fpCallback.onProgress(code, message);
                }
            }

            @Override
            public void onWrong(int code, String message) {
                if(fpCallback != null) {
                    fpCallback.onProgress(code, message);
                }
            }
        });

    }


    /**
     * 发送指纹数据
     */
    private void sendSingleFpTemplateData(int maxDataLength) {
        // Bytes still to send, since retryCounter holds the total template length. With a total of
        // 1000 and maxDataLength 240, the chunks are 240, 240, 240, 240 and then 40. The offset
        // then equals the total and the loop stops. maxDataLength must be above zero, or the
        // division throws.
        int condition = retryCounter - fpTemplateOffset;
        Logger2.get(logTag).d("sendSingleFPTemplateData mFpTemplateTotalLength:" + retryCounter +
                ", mFpTemplateOffset:" + fpTemplateOffset + ", condition:" + condition);
        if (condition > 0) {
            int quotient = condition / maxDataLength;
            if (quotient > 0) {
                byte[] fpTemplateData = new byte[maxDataLength];
                // The template array must hold at least retryCounter bytes, or the copy throws.
                System.arraycopy(fingerPrintInfo.getTemplate_data(), fpTemplateOffset, fpTemplateData, 0, maxDataLength);
                sendFingerprintTemplate(fpTemplateOffset, maxDataLength, fpTemplateData);
                fpTemplateOffset += maxDataLength;
            } else if (quotient == 0) {
                byte[] fpTemplateData = new byte[condition];
                System.arraycopy(fingerPrintInfo.getTemplate_data(), fpTemplateOffset, fpTemplateData, 0, condition);
                sendFingerprintTemplate(fpTemplateOffset, condition, fpTemplateData);
                fpTemplateOffset += condition;
            }
            // Every chunk re-arms message 108 after 300 ms, and the offset has already advanced.
            // No message is scheduled once nothing remains or the offset has passed the total.
            handler.sendEmptyMessageDelayed(108, 300L);
        }
    }

    /**
     * 发送暗绑命令
     */
    private void sendDarkBindCommand(String key, String iv) {
        Logger2.get(logTag).d( "发送 暗绑 命令");
        sendBytes(BleCommandBuilder.buildTimeSyncCommand(0x21, key, iv));
    }

    /**
     * 发送设置时间戳的命令
     */
    private void sendTimestampDelayed(String key, String iv, long delay) {
        // The delay value goes into the command itself. Sending always waits a fixed 1000 ms.
        if (useNewProtocol) {
            sendBytesDelayed(BleCommandBuilder.buildTimeStampCommandAlt(sessionToken, sessionKey, delay), 1000L);
        } else {
            sendBytesDelayed(BleCommandBuilder.buildTimeStampCommand(key, iv, delay), 1000L);
        }
    }

    /**
     * Command 21 goes out with no parameters. It is signed with the session token and key under
     * the new protocol, and with the two tags otherwise.
     */
    private void sendBatteryCommand(String tag1, String tag2) {
        HashMap<Integer, byte[]> params = new HashMap<>();

        byte[] batteryCommand;
        if (useNewProtocol) {
            batteryCommand = BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionKey, 21, params);
        } else {
            batteryCommand = BleCommandBuilder.buildSignedCommand(tag1, tag2, 21, params);
        }
        sendBytesDelayed(batteryCommand, 1000L);

        // Logged immediately, although the bytes are sent 1000 ms later.
        Logger2.get(logTag).d("sendBatteryCommand data is: " + ByteUtils.bytesToHex(batteryCommand));
    }

    private void notifyConnectedState() {
        if(actionMode == 4
                || actionMode == 5
                || actionMode == 20
                || actionMode == 3 ) {
            if (pwdCallback != null) {
                pwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }

        if(actionMode == 6) {
            if (historyCallback != null) {
                historyCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }

        // Modes 1 and 18 cancel pending messages 104 and 105 once connected. Mode 17 cancels only
        // 104, after the success callback.
        if(actionMode == 1 || actionMode == 18) {
            handler.removeMessages(104);
            handler.removeMessages(105);
        }

        if(actionMode == 17) {
            if(connectCallback != null) {
                Logger2.get(logTag).d("连接成功！！！");
                connectCallback.onSuccess();
            }
            handler.removeMessages(104);
        }
    }



    /**
     * 根据跟蓝牙传输数据的协议来处理character数据，并根据命令的类型来分别执行操作，一般是调用相关接口给出回调
     */
    private void handleEncryptedData(EncryptedDataCommand message) {

        HashMap<Integer, byte[]> maps = null;
        long timeStamp = message.timeStamp;
        // Runs before any branch, so lockUuid must have at least 10 characters in every action
        // mode.
        String tag1 = lockUuid.substring(10);
        Logger2.get(logTag).d("error code  is: " + message.errorCode);
        //判断命令类型
        if (actionMode == 7) {
            // Modes 7 and 12 both request the battery level. Mode 12 waits 500 ms first.
            sendBatteryCommand(lockUuid, transKey);
        } else if (actionMode == 12) { //上传门锁电量到服务器，先发送获取电量指令
            Logger2.get(logTag).d("向锁发送电量请求");
            try {
                // Blocks the calling thread for 500 ms before the battery request. An interrupt is
                // only logged, and the request is still sent.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendBatteryCommand(lockUuid, transKey);
        } else if (actionMode == 13) {
            if (message.encryptData != null) {
                Logger2.get(logTag).d("进入OTA模式返回结果");
                onOtaModeEntered();
            } else {
                Logger2.get(logTag).i("bleCmdRet.encryptData is null");
            }
        } else if (actionMode == 19) {
            Logger2.get(logTag).i("同步服务器时间到锁成功");
            syncTimeCallback.onSuccess("同步服务器时间到锁成功");
        } else {
            int errorCode = -1;
            if (actionMode == 18) {
                Logger2.get(logTag).i("set long link");
                if (message.encryptData != null) {
                    if (useNewProtocol) {
                        maps = StackL2Protocol.decryptDataWithKeys(message.encryptData, sessionToken, sessionKey);
                    } else {
                        // Mode 18 decrypts with the timestamp carried in the message.
                        maps = StackL2Protocol.decryptDataWithTimestamp(message.encryptData, tag1, message.timeStamp, transKey);
                    }
                }
                // Missing or undecryptable data ends handling silently, with no callback.
                if (maps == null) {
                    return;
                }
                if (maps.containsKey(1)) {
                    byte[] errorCodeByte = maps.get(1);
                    // The error code stays -1 when key 1 is absent, which counts as failure.
                    // Masking yields 0 to 255.
                    errorCode = errorCodeByte[0] & 0xFF;
                }
                Logger2.get(logTag).d("long link error code: " + errorCode);
                if (errorCode == 0) {
                    Logger2.get(logTag).d("设置长连接成功");
                    faceCallback.onSuccess();
                } else {
                    Logger2.get(logTag).d("设置长连接失败");
                    faceCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设置长连接失败");
                }
            } else if (actionMode == 26) {
                Logger2.get(logTag).i("主控OTA");
                if (message.encryptData != null) {
                    if (useNewProtocol) {
                        maps = StackL2Protocol.decryptDataWithKeys(message.encryptData, sessionToken, sessionKey);
                    } else {
                        // Unlike mode 18, this uses the phone clock in seconds instead of the
                        // message timestamp.
                        maps = StackL2Protocol.decryptDataWithTimestamp(message.encryptData, tag1, System.currentTimeMillis() / 1000, transKey);
                    }
                }
                if (maps == null) {
                    return;
                }
                if (maps.containsKey(56)) {
                    mMasterControlOtaOffset = ByteUtils.bytesToIntBE(maps.get(56));
                    Logger2.get(logTag)
                            .d("masterControlTotalMap mMasterControlOtaOffset:" + mMasterControlOtaOffset);
                }
                if (maps.containsKey(57)) {
                    byte[] singleLenByte = maps.get(57);
                    otaTargetCount = ByteUtils.packShortBE(singleLenByte[0], singleLenByte[1]);
                    Logger2.get(logTag)
                            .d("masterControlTotalMap mMasterControlOtaSingleLength:" + otaTargetCount);
                }
                if (maps.containsKey(216)) {
                    byte[] singleLenByte = maps.get(216);
                    masterRetryCount = ByteUtils.packShortBE(singleLenByte[0], singleLenByte[1]);
                    Logger2.get(logTag)
                            .d("masterControlTotalMap mMasterControlOtaSingleCount:" + masterRetryCount);
                }
                if (maps.containsKey(91)) {
                    byte[] status = maps.get(91);
                    otaMode = status[0] & 0xFF;
                    Logger2.get(logTag)
                            .d("masterControlTotalMap mMasterControlOtaStatus:" + otaMode);
                }
                // The flag is set before message 110 is queued, so ACKs in mode 26 keep posting
                // 110 with ackBaseCount delay. 110 is posted immediately for every mode 26 data
                // packet, including the final one.
                isOtaRunning = true;
                handler.sendEmptyMessageDelayed(110, 0L);
                Logger2.get(logTag)
                        .d("receiveData   handler 中控信息 mMasterControlOtaStatus = " + otaMode);
                if (otaMode == 3) {    // 3：升级成功
                    mMasterControlOtaCallback.onSuccess(0, "升级成功啦");
                    release();
                    // Runs on the handler 20000 ms after release(), with the success callback
                    // already delivered.
                    handler.postDelayed(
                            new Runnable() {
                                @Override public void run() {
                                    getFirmwareInfo();
                                }
                            }, 20000L);
                }
            } else if(actionMode == 41){
                // Mode 41 always decrypts with the session token and key, whatever useNewProtocol
                // says. A null result ends without any callback.
                HashMap<Integer, byte[]> roomInfoMaps = StackL2Protocol.decryptDataWithKeys(message.encryptData, sessionToken, sessionKey);
                if (roomInfoMaps != null) {
                    if (roomInfoMaps.containsKey(1)) {
                        byte[] errorCodeByte = roomInfoMaps.get(1);
                        errorCode = errorCodeByte[0] & 0xFF;
                    }
                    Logger2.get(logTag).d("room info error code: " + errorCode);
                    if (errorCode == 0) {
                        uploadRoomInfo();
                    } else {
                        if (bindNbCallback2 != null) {
                            bindNbCallback2.onError(6130, "send room info fail");
                        }
                    }
                }
            }
        }

    }



    @Override
    public void getLockVersion(Context context, String blemac, String lockUuid, YDBleCallback.GeneralCallback callback) {
        Logger2.get(logTag).d("call api cancelMasterControlFirmwareUpgradeNewApi------------");
        Logger2.get(logTag).d("取消主控ota------------");

        // Only stores the arguments and connects in mode 38. bindCallback receives the outcome.
        this.context = context;
        this.lockUuid = lockUuid;
        apiInProgress = true;
        bleMac = blemac;
        bindCallback = callback;

        connectGatt(38);
    }

    @Override
    public void bindLock(Context context, String lockUuid, YDBleCallback.BindLockCallback callBack){
        this.context = context;
        this.lockUuid = lockUuid;
        this.bindLockCallback = callBack;
        // Clearing the address lets the scan pick a device afresh. Mode 7 is the plain bind, and
        // mode 12 also marks apiInProgress.
        connectingAddress = null;
        setActionMode2(7);
        startScanTask();
    }

    private void bindLockWithMac(Context context, String blemac, String lockUuid, YDBleCallback.BindLockCallback callBack){
        this.context = context;
        this.bleMac = blemac;
        apiInProgress = true;
        this.lockUuid = lockUuid;
        this.bindLockCallback = callBack;
        connectingAddress = null;
        setActionMode2(12);
        startScanTask();
    }

    @Override
    public void setPermissionByCode(Context context, String lockUuid, String timelimitString, String sessionKey, YDPermission mYDPermission, YDBleCallback.GeneralCallback mCallback) {
        Logger2.get(logTag).d( "call api sendBleKey2User-------------");

        this.context = context;
        this.lockUuid = lockUuid;
        this.cacheKeyPrefix = timelimitString;

        Gson builder = new Gson();
        String timeString = builder.toJson(mYDPermission);

        httpClient.updateUserPermission(this.context, lockUuid, timelimitString, sessionKey, timeString, new HttpInterface.GeneralCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                mCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Object... objects) {
                mCallback.onSuccess();
            }

            // For this outcome mCallback gets neither success nor error.
            @Override
            public void onWrong(String str) {

            }
        });
    }


    /**
     * 连接设备
     */
    private BluetoothGatt connectToDevice(BluetoothDevice device) {
        Logger2.get(logTag).d( "-------------开始连接--------------");
        // These early returns report no error through onConnectError and leave bleDevice
        // unchanged.
        if (!isBluetoothEnabled()) {
            Logger2.get(logTag).d("connectGatt ble is disable");
            return null;
        }

        if(device == null) {
            Logger2.get(logTag).d( "connectGatt device is null");
            return null;
        }
        this.bleDevice = device;

        try {
            // From API 23 the transport argument 2 is BluetoothDevice.TRANSPORT_LE, which forces
            // an LE connection.
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(context, false, new GattCallback(), 2);
            } else {
                gatt = device.connectGatt(context, false, new GattCallback());
            }
        } catch (Exception e) {
            Logger2.get(logTag).d( "ble connect exception: " + e);
            onConnectError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
        }

        return gatt;
    }

    /**
     * 根据收到的命令类型分别处理(ack, 数据包)
     */
    private int handleCommandPacket(CommandPacket message, byte[] characterValue) {
        Logger2.get(logTag).d( "msg type:" + message.mKind + ", cmd.seqId:" + message.mSeqId + ", mActionMode:"
                + actionMode + ", mSeqIdAddPwd:" + addPwdSeqId + ", mSeqIdAddBlekey:"
                + firstSeqId + ", mSeqIdDeletePwd:" + lastFaceStatus + ", mSeqIdUpdateFp:"
                + lastHistoryStatus + ", mSeqIdDeleteFp:" + fifthSeqId);

        // In mode 36, data packets go to the fingerprint template task instead of the normal path.
        // Command 8 is never forwarded. Command 134 is forwarded only without extraData and once
        // the task is ready. Forwarded packets return here and get no ACK. The rest fall through.
        if (message.mKind == 2 && actionMode == 36) {
            FpTemplateTask task = fpTemplateConnectTask;
            if (task != null && message instanceof BleCommand) {
                BleCommand cmd = (BleCommand) message;
                int cmdId = cmd.cmdId;
                boolean shouldForward = cmdId != 8;
                if (cmdId == 134) {
                    // Command 134 must arrive as a PostDeviceCommand, or this cast throws.
                    PostDeviceCommand postCmd = (PostDeviceCommand) message;
                    if (postCmd.extraData != null) {
                        shouldForward = false;
                    }
                    if (!task.isReady()) {
                        shouldForward = false;
                    }
                }
                if (shouldForward) {
                    fpTemplateConnectTask.handleLockResponse(cmd.extraBytes);
                    return 0;
                }
            }
        }

        // Stored sequence ids are compared in this fixed order and the first match wins. The ids
        // are static, so every instance shares them. While they still hold -1, they match only a
        // packet whose sequence id is -1.
        if(message.mKind == 1) {  //ACK
            //判断接收到ACK的类型，主要如果接收到的是蓝牙钥匙密码相关的，则需要发送蓝牙钥匙密码状态到服务器
            int seqId = message.mSeqId;
            // A match here skips all later branches, even when the mode is neither 3 nor 4.
            if (seqId == addPwdSeqId) {
                if (actionMode == 3 || actionMode == 4) {
                    if (actionMode == 4) {
                        if (pwdCallback != null) {
                            pwdCallback.onSuccess("添加密码成功");
                        }
                    }
                    return 0;
                }
            } else if (seqId == firstSeqId) {
                // Modes 7 and 12 send command 22. Other modes only act for 1 and 2. Every path
                // then syncs the key state to the server, so bleKeyInfo must be set.
                if (actionMode != 7 && actionMode != 12) {
                    if (actionMode == 2) {
                        onBleKeyAdded(lockUuid);
                    } else if (actionMode == 1) {
                        Logger2.get(logTag).d("SENDUNLOCK");
                        unlockWithKey(bleKeyInfo, -255, 1);
                    }
                } else {
                    sendCommand22(lockUuid, transKey);
                }

                SyncBleKeyStateRequstInfo mSyncBleKeyStateRequstInfo = new SyncBleKeyStateRequstInfo();
                mSyncBleKeyStateRequstInfo.setOperation(1);
                mSyncBleKeyStateRequstInfo.setUserid(BleApiManager.getInstance().getPhoneNumber());
                YDPermission mp = bleKeyInfo.getPermission();
                if (mp != null) {
                    // Only status, begin and end are copied, so the sync request carries just
                    // these three permission fields.
                    YDPermission mpp = new YDPermission();
                    mpp.setStatus(mp.getStatus());
                    mpp.setBegin(mp.getBegin());
                    mpp.setEnd(mp.getEnd());
                    mSyncBleKeyStateRequstInfo.setPermission(mpp);
                }
                syncBleKeyState(mSyncBleKeyStateRequstInfo);
                return 0;
            } else if (seqId == lastFaceStatus) {
                if (actionMode == 5) {
                    Logger2.get(logTag).d("删除密码过程中mLockPasswords.size() = " + passwordList.size());
                    if (pwdCallback != null) {
                        pwdCallback.onSuccess("密码已删除");
                    }
                }
                return 0;
            } else if (seqId == seqIdUpdatePwd) {
                Logger2.get(logTag).d("更新密码..........");
                if (actionMode == 20) {
                    if (pwdCallback != null) {
                        pwdCallback.onSuccess("更新密码成功，上传密码到服务器成功");
                    }
                }
            } else if (seqId == fifthSeqId) {
                Logger2.get(logTag).d("删除指纹后更新指纹状态到服务器..........");
                updateFingerPrint();
            } else if (seqId == lastHistoryStatus) {
                Logger2.get(logTag).d("更新指纹后更新指纹状态到服务器..........");
                updateFingerPrint();
            } else if (seqId == lastCommandId) {
                Logger2.get(logTag).d("下发配置成功..........");
                if (actionMode == 33) {
                    if (configCallback != null) {
                        configCallback.onSuccess("下发配置到锁成功");
                    }
                }
            } else if (actionMode == 37) {
                if (mFirmwareUpdateNewApiWorker != null && mFirmwareUpdateNewApiWorker.isSending()) {
                    Logger2.get(logTag).d("ack receiveData mFirmwareUpdateNewApiWorker mIsOTASendingData true");
                    mFirmwareUpdateNewApiWorker.sendNextOtaChunk();
                }
            } else if (actionMode == 26) {
                Logger2.get(logTag).d("ack receiveData中控信息 mIsOTASendingData = " + isOtaRunning);
                if (isOtaRunning) {
                    handler.sendEmptyMessageDelayed(110, ackBaseCount);
                }
            } else if(actionMode == 6) {
                if(historySynced) {
                    // The flag is cleared before the upload completes, so one sync consumes
                    // exactly one later ACK.
                    historySynced = false;
                    Logger2.get(logTag).d("上传门锁记录，删除历史记录成功");
                    uploadHistoryDone();
                } else {
                    Logger2.get(logTag).d("上传门锁记录，不用接收这个ack");
                }
            }
            return 0;
        }

        Logger2.get(logTag).d( "发送确认ack------------");
        // Data packets are acknowledged first, then passed to the handler as message 140 with arg1
        // 10 and the command as obj. Any packet that is not an ACK must be a BleCommand, or the
        // cast throws.
        sendAck(message.mSeqId, true);   //ack回应数据包
        BleCommand cmd = (BleCommand) message;
        Message ackMessage = new Message();
        ackMessage.what = 140;
        ackMessage.arg1 = 10;
        ackMessage.obj = cmd;
        handler.sendMessage(ackMessage);
        return 0;
    }

}
