package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BatteryInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.UploadPwdListInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BatteryRetCommand;
import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.CommandPacket;
import com.norbetro.ydbleapi.protocol.PostDeviceCommand;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.util.PreferenceHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Drives lock operations over a BLE GATT connection. A single actionMode decides how each
 * decrypted reply is handled, so a reply is read against whichever mode is current when it
 * arrives. Static fields such as cmdIndex, cmdIndexFp, deletePwdId and updatePwdValue are shared
 * by all instances.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {

    private String logTag = "YDBleManager";
    private BluetoothGatt mCurLeGatt = null;
    public Context context = null;
    private YDBleCallback.BindLockCallback mBindLockCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mPwdCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    private YDBleCallback.matchLockCallback mMatchCallback = null;
    private YDBleCallback.GeneralCallback mGetBatteryCallback = null;
    private YDBleCallback.OtaCallback mOtaCallback = null;
    private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback mUploadBleKeyCallback = null;
    private YDBleCallback.GeneralCallback mLockConfigCallback = null;
    /**
     * -1 means no history batch has been captured yet.
     */
    private static int cmdIndex = -1;
    FirmwareUpdateNewApiWorker commandCallbackHandler;
    private YDBleCallback.OperateNFCCallback mOperateNFCCallback = null;
    public static int commandTimeout = 40;

    private int ydBleManagerState = 0;

    private String pendingOtaVersion;

    private int actionMode = 0;
    public String deviceId = "";
    private String lockUuid = "";
    private String encryptKey = "";

    private String transKey = "";
    private static int deletePwdId;
    private static int updatePwdValue;
    private static int actionStep = 1;
    private static int stepState;
    private static DeviceInfoManager sLocalInfoSaver;
    private static BleApiClient httpClient = new BleApiClient();
    /**
     * History and warning entries accumulate across packets and are not cleared when a batch ends.
     */
    private ArrayList<OpenDoorHistoryInfo> mAllHistoryList = new ArrayList<>();


    private ArrayList<WarnHistoryInfo> mWarnList = new ArrayList<>();
    public String bleMac;
    private List<Integer> mPwdIdList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<>();
    private ArrayList<LockPasswordInfo> mServerPasswordList = new ArrayList<>();
    private LockPasswordInfo mTargetPassword = null;
    private List<Integer> mNFCIdList = new ArrayList<>();
    private ArrayList<LockNFCInfo> mNFCList = new ArrayList<>();
    private List<Integer> mFingerPrintIdList = new ArrayList<>();
    private ArrayList<FingerPrintInfo> mFingerPrintList = new ArrayList<>();
    private static int cmdIndexFp = 1;
    private String cacheKeyPrefix;
    private String mOTAVersion = "";
    private String lockToken;
    private int mFingerPrintTemplateCRC = 0;
    private int mFingerPrintTemplateOffset = 0;
    private FingerPrintInfo fingerPrintInfo;
    private String deviceModel = "";
    private int dataSource = 1;
    private int mFingerPrintTemplateTotalLength = 0;
    private int mFingerPrintTemplateSingleLength = 0;
    private int mFingerprintTemplateSinglemCount = 0;
    private boolean fpRecording = false;
    private boolean useNewProtocol;
    private String sessionToken;
    private String sessionSecret;
    private boolean isSendingCmd = false;
    FpTemplateCommandSession connectTask;

    /**
     * True only for a non-null array with at least length bytes. Longer arrays pass and the extra
     * bytes are ignored; for example, three bytes with length 2 gives true.
     */
    private static boolean hasBytes(byte[] value, int length) {
        return value != null && value.length >= length;
    }

    /**
     * Handles one post-device-data reply. Under the new protocol it picks up a session secret,
     * then decrypts the payload into an L2 key map and acts on the first known key according to
     * actionMode.
     */
    private void handlePostDeviceData(BleCommand bleCommand) {
        PostDeviceCommand command = (PostDeviceCommand) bleCommand;
        // The session secret is replaced only by a non-empty value. Mode 28 then sends the uuid
        // packet directly, mode 1 and the listed modes post message 106, and any other mode only
        // keeps the secret.
        if (useNewProtocol){
            byte[] secretBytes = command.secretBytes;
            String s = ByteUtils.bytesToString(secretBytes);
            if(!TextUtils.isEmpty(s)){
                sessionSecret = s;
                if (actionMode == 1) {
                    if (ydBleManagerState == 1) {
                        handler.sendEmptyMessage(106);
                    } else {
                        handler.sendEmptyMessage(106);
                    }
                } else if (actionMode == 28) {
                    sendCommand(CommandPacket.fromUuid(lockUuid), -255, 1);
                } else if (actionMode == 11
                        || actionMode == 4
                        || actionMode == 5
                        || actionMode == 3
                        || actionMode == 6
                        || actionMode == 13
                        || actionMode == 15
                        || actionMode == 31
                        || actionMode == 19
                        || actionMode == 18
                        || actionMode == 20
                        || actionMode == 21
                        || actionMode == 22
                        || actionMode == 23
                        || actionMode == 24
                        || actionMode == 25
                        || actionMode == 26
                        || actionMode == 27
                        || actionMode == 30
                        || actionMode == 32
                        || actionMode == 33
                        || actionMode == 37
                        || actionMode == 38
                        || actionMode == 35
                        || actionMode == 36
                        || actionMode == 39
                        || actionMode == 40
                        || actionMode == 41){
                    handler.sendEmptyMessage(106);
                }
            }
        }
        // Legacy decryption combines this timestamp with the MAC string and transKey. The new
        // protocol uses the session token and secret instead.
        long timeStamp = command.timestamp;
        if (useNewProtocol){
             timeStamp = System.currentTimeMillis() / 1000;
        }
        String localUuid = lockUuid;
        // Requires lockUuid to be at least 10 characters long. The text after the first 10
        // characters is the MAC string used for legacy decryption. A shorter value, including the
        // initial empty one, makes substring throw before any packet is decoded.
        String lockMacStr = localUuid.substring(10);
        Logger2.with(logTag).log("接收到post_device_data 数据" + command.toString());
        HashMap<Integer, byte[]> dataMap = null;
        if (command.payload != null) {
            if(useNewProtocol){
                dataMap = StackL2Protocol.decryptL2DataWithSession(command.payload, sessionToken, sessionSecret);
            } else {
                dataMap = StackL2Protocol.decryptL2Data(command.payload, lockMacStr, timeStamp, this.transKey);
            }
        }

        // dataMap stays null when the command has no payload or decryption gives nothing, and the
        // packet is then dropped with no callback. From here on the branches form one if/else
        // chain on L2 keys, so a map holding several keys is handled only by the first matching
        // branch, in the order written.
        if (dataMap == null) {
            return;
        }

        // 上报电量信息
        if (dataMap.containsKey(16)) {
            BatteryRetCommand bcb = new BatteryRetCommand(command.commandId, dataMap);
            if (actionMode == 7) {
                Logger2.with(logTag).log("向服务器上传电量" + bcb.battery);
                BatteryInfo info = new BatteryInfo();
                info.setBatt(bcb.battery);
                // Mode 7 chains three steps in order: battery upload, key fetch, then sending the
                // key to the lock. Any failure reports REGIST_FAILED through mBindLockCallback,
                // which is called without a null check and so must be set in modes 7 and 12.
                ApiRequests.uploadBatteryInfo(deviceId, info, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        ApiRequests.fetchBleKeyInfo(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                            @Override
                            public void onSuccess(BleKeyInfo bleKeyInfo) {
                                // actionMode is read when the key response arrives, so it reflects
                                // the mode at that moment. mCurLeGatt must still be non-null for
                                // the address lookup.
                                if (actionMode == 7 || actionMode == 12) {
                                    Logger2.with(logTag).log("bleKeyInfo is: "+ bleKeyInfo.toString());
                                    bleKeyInfo.setUuid(lockUuid);
                                    bleKeyInfo.setAddress(mCurLeGatt.getDevice().getAddress());
                                    bleKeyInfo.setTransKey(transKey);
                                    if (actionMode == 7 || actionMode == 12) {
                                        bleKeyInfo.setIs_default(1);
                                    } else {
                                        bleKeyInfo.setIs_default(0);
                                    }
                                    Logger2.with(logTag).log("向门锁下发牙钥匙, mCurGatt is: " + mCurLeGatt);
                                    sendBleKeyCommand(bleKeyInfo, lockUuid, transKey);
                                } else if (actionMode == 1) {
                                    ArrayList<OpenDoorHistoryInfo> local = DeviceInfoManager.getInstance(context).loadOpenDoorHistory(lockUuid);
                                    long lastTime ;
                                    if (local == null || local.size() == 0) {
                                        lastTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
                                    } else {
                                        lastTime = local.get(0).getTime() / 1000;
                                    }
                                    //开始指令同步历史记录
                                    mAllHistoryList.clear();
                                    mWarnList.clear();
                                    sendTimestampCommand(lockUuid, transKey, lastTime);
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                mBindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                            }

                            @Override
                            public void onWrong(int i, String s) {
                                mBindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                            }
                        });

                    }

                    @Override
                    public void onError(int i, String s) {
                        if (i == 4001) {
                            mBindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                        } else {
                            mBindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                        }
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        mBindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                    }
                });
            } else if (actionMode == 12) {
                Logger2.with(logTag).log("暗绑过程中向服务器上传电量" + bcb.battery);
                BatteryInfo info = new BatteryInfo();
                info.setBatt(bcb.battery);
                ApiRequests.uploadBatteryInfo(deviceId, info, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        Logger2.with(logTag).log("暗绑过程中向服务器上传电量结束");
                        Logger2.with(logTag).log("向锁发送注册完成命令");
                        // In mode 12 the register-finish command follows the battery upload. The
                        // lock's next reply that matches none of the keys above is handled by the
                        // final branch, which submits the pairing result.
                        sendCommand22(lockUuid, transKey);
                    }

                    @Override
                    public void onError(int i, String s) {
                        if (i == 4001) {
                            mBindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                        } else {
                            mBindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                        }
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        mBindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                    }
                });
            } else if (actionMode == 11) {
                BatteryInfo info = new BatteryInfo();
                info.setBatt(bcb.battery);
                ApiRequests.uploadBatteryInfo(deviceId, info, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        Logger2.with(logTag).log("uploadBattery-----onSuccess");
                        // Mode 11 reports 6048 with the battery level as a string. Any upload
                        // failure reports 6049, whatever the server code.
                        mGetBatteryCallback.onSuccess(6048, String.valueOf(bcb.battery));
                    }


                    @Override
                    public void onError(int i, String s) {
                        Logger2.with(logTag).log("uploadBattery-----error");
                        mGetBatteryCallback.onError(6049, s);
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        mGetBatteryCallback.onError(6049, s);
                    }
                });
            }
        } else if (dataMap.containsKey(164)) {
            List<Integer> bleKeyIdList = StackL2Protocol.parseIdList(dataMap.get(164));
            Logger2.with(logTag).logObject("蓝牙钥匙ID列表返回结果");
            // When mGeneralCallback is null the upload result is dropped.
            httpClient.uploadBleKeyIdList(context, lockUuid, bleKeyIdList, new YDBleCallback.GeneralCallback() {
                @Override
                public void onError(int i, String s) {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onError(i, s);
                    }
                }

                @Override
                public void onSuccess(Object... args) {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onSuccess();
                    }
                }
            });
        } else if (dataMap.containsKey(68)) {
            List<Integer> pwdIdList = StackL2Protocol.parseIdList(dataMap.get(68));
            if (pwdIdList == null) {
                if (mPwdCallback != null) {
                    mPwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "嵌入式返回密码id列表错误");
                }
                return;
            }
            // Only the id list is reset here. mLockPasswords keeps what earlier packets added, so
            // the equality test in the key-71 branch assumes it was emptied before this sync
            // began.
            mPwdIdList.clear();
            mPwdIdList.addAll(pwdIdList);
            Logger2.with(logTag).log("获取密码id列表成功 mPwdIdList size:" + mPwdIdList.size());

            // With zero ids no password list is awaited, so the upload happens here with
            // mLockPasswords as it stands. It runs only when mPwdCallback is set.
            if (mPwdIdList.size() == 0) {
                if (mPwdCallback != null) {
                    UploadPwdListInfo upload = new UploadPwdListInfo();
                    upload.setPasswords(mLockPasswords);
                    upload.setTime(System.currentTimeMillis());
                    ApiRequests.uploadPasswordList(deviceId, upload, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onSuccess(0, "密码列表已经更新");
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }

                        @Override
                        public void onWrong(int i, String s) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }
                    });
                }
            }
        } else if (dataMap.containsKey(71)) {
            Logger2.with(logTag).log("密码列表返回结果:");
            ArrayList<LockPasswordInfo> pwdList = StackL2Protocol.parsePasswordList(dataMap.get(71));
            if (pwdList != null) {
                Logger2.with(logTag).log("pwdList size:" + pwdList.size());
                mLockPasswords.addAll(pwdList);
            }

            Logger2.with(logTag).log("mLockPasswords size:" + mLockPasswords.size() + " mPwdIdList size is: " + mPwdIdList.size());
            // Password entries arrive over several key-71 packets and are appended to
            // mLockPasswords. Work starts only once the count equals the id count from key 68. A
            // lost packet leaves the count short and a repeated one overshoots it; either way
            // nothing more happens for this sync.
            if (mLockPasswords.size() == mPwdIdList.size()) {
                //和服务器的密码列表做比较
                if (actionMode == 3 || actionMode == 5) {

                    Logger2.with(logTag).log("mServerPasswordList size:" + mServerPasswordList.size());
                    // Merging runs only when both the lock and server lists are non-empty;
                    // otherwise no server metadata is copied and pwd_state is left as parsed. Each
                    // lock entry is matched by id against the whole server list, so the cost is
                    // lock count times server count.
                    if (mLockPasswords.size() > 0 && mServerPasswordList.size() > 0) {
                        for (LockPasswordInfo lock : mLockPasswords) {
                            Logger2.with(logTag).log("local info:" + lock.toString());
                            boolean isFind = false;
                            for (LockPasswordInfo server : mServerPasswordList) {
                                Logger2.with(logTag).log("server info:" + server.toString());
                                if (server.getId() == lock.getId()) {
                                    lock.setName(server.getName());
                                    lock.setOperation(server.getOperation());
                                    lock.setOperation_stage(server.getOperation_stage());
                                    lock.setNotify(server.getNotify());
                                    lock.setTime(server.getTime());
                                    isFind = true;
                                    break;
                                }
                            }

                            // A lock password with no server match gets operation 1 and
                            // operation_stage 3.
                            if (!isFind) {
                                //该密码未在服务器中发现
                                lock.setOperation(1);
                                lock.setOperation_stage(3);
                            }


                            // Derives pwd_state from the lock data and the current time in
                            // seconds. State 2 becomes 5. Otherwise a permission status of 1 gives
                            // 2. Otherwise now after end gives 4, now before begin gives 3, and
                            // anything between gives 2. Example with begin 1000 and end 2000: now
                            // 2500 gives 4, now 500 gives 3, now 1500 gives 2. getPermission()
                            // must not be null.
                            if (lock.getPwd_state() == 2) {
                                lock.setPwd_state(5);
                            } else {
                                if (lock.getPermission().getStatus() == 1) {
                                    lock.setPwd_state(2);  //有效
                                } else {
                                    if (System.currentTimeMillis() / 1000 > lock.getPermission().getEnd()) {
                                        lock.setPwd_state(4); //已过期
                                    } else {
                                        if (System.currentTimeMillis() / 1000 < lock.getPermission().getBegin()) {
                                            lock.setPwd_state(3); //未生效
                                        } else {
                                            lock.setPwd_state(2);  //有效
                                        }
                                    }
                                }

                            }

                        }
                    }
                }


                if (actionMode == 3) {
                    UploadPwdListInfo upload = new UploadPwdListInfo();
                    upload.setPasswords(mLockPasswords);
                    upload.setTime(System.currentTimeMillis());
                    ApiRequests.uploadPasswordList(deviceId, upload, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onSuccess(0, "密码列表已经更新");
                            }

                            // The flag is cleared before the call, so the follow-up clear runs
                            // once per successful upload.
                            if (isSendingCmd) {
                                isSendingCmd = false;
                                clearAllPasswords(context, lockUuid, mPwdCallback);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }

                        @Override
                        public void onWrong(int i, String s) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }
                    });
                } else if (actionMode == 5) {
                    Logger2.with(logTag).log("取得锁里的密码列表，开始删除指定密码， pwdid is："+ deletePwdId);
                    // The delete is posted 500 ms later on the handler. deletePwdId is static and
                    // is read when the runnable runs, not when it is posted.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            //删除密码
                            sendDelPwdCommand(lockUuid, deletePwdId, transKey);
                        }
                    }, 500);

                } else if (actionMode == 20) {
                    Logger2.with(logTag).log("取得锁里的密码列表，开始更新指定密码， pwdid is："+ deletePwdId);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            sendUpdatePwdCommand(mTargetPassword, updatePwdValue, lockUuid, transKey);
                        }
                    }, 500);

                } else if (actionMode == 4) {
                    Logger2.with(logTag).log("添加密码");
                    // Every password is marked operation_stage 3 before the list is uploaded.
                    for (LockPasswordInfo lock : mLockPasswords) {
                        lock.setOperation_stage(3);
                    }
                    UploadPwdListInfo upload = new UploadPwdListInfo();
                    upload.setPasswords(mLockPasswords);
                    upload.setTime(System.currentTimeMillis());
                    ApiRequests.uploadPasswordList(deviceId, upload, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onSuccess("添加密码成功，上传密码列表到服务器成功");
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onError(i, "添加密码失败, 上传密码列表到服务器失败");
                            }

                        }

                        @Override
                        public void onWrong(int i, String s) {
                            if (mPwdCallback != null) {
                                mPwdCallback.onError(i, "添加密码失败, 上传密码列表到服务器失败");
                            }
                        }
                    });
                }



            }
        } else if (dataMap.containsKey(84)) {
            // Key 84 holds a nested TLV. Each field stays -1 when its tag is absent or too short,
            // so a reply with no usable error code lands in the final failure branch.
            HashMap<Integer, byte[]> map = BleCommandBuilder.parseTlvMap(dataMap.get(84));
            int stepNum = -1;
            byte[] stepNumBytes;
            int totalCount = -1;
            int currentCount = -1;
            int errorCode = -1;
            byte[] errorCodeBytes;
            int fpId = -1;
            byte[] fpIdBytes;
            byte[] totalCountAndCurrentCountBytes;

            if (hasBytes(map.get(142), 2)) {
                stepNumBytes = map.get(142);
                stepNum = ByteUtils.packShortBE(stepNumBytes[0], stepNumBytes[1]);
            }
            if (hasBytes(map.get(143), 4)) {
                totalCountAndCurrentCountBytes = map.get(143);
                // Tag 143 packs two big-endian shorts, total then current: bytes 00 05 00 02 give
                // total 5 and current 2.
                totalCount = ByteUtils.packShortBE(totalCountAndCurrentCountBytes[0], totalCountAndCurrentCountBytes[1]);
                currentCount = ByteUtils.packShortBE(totalCountAndCurrentCountBytes[2], totalCountAndCurrentCountBytes[3]);
            }
            if (hasBytes(map.get(131), 2)) {
                errorCodeBytes = map.get(131);
                errorCode = ByteUtils.packShortBE(errorCodeBytes[0], errorCodeBytes[1]);
            }
            if (hasBytes(map.get(73), 2)) {
                fpIdBytes = map.get(73);
                fpId = ByteUtils.packShortBE(fpIdBytes[0], fpIdBytes[1]);
            }

            // In mode 36 with a non-null connectTask, the parsed step values go to it and the
            // generic handling below is skipped. With connectTask null the packet falls through to
            // the callbacks.
            if (actionMode == 36){
                if (connectTask != null) {
                    connectTask.onAddFpResult( command,errorCode,stepNum,totalCount,currentCount);
                    return;
                }
            }

             Logger2.with(logTag).log("addFp errorCode:" + errorCode + ", mStepNum:" + stepNum + ", mTotalCount:" + totalCount + ", mCurrentCount:" + currentCount);
            // Two-byte values here are big-endian, so bytes 0x03 0xE8 give 1000.
            if (errorCode == 1000){
                if (stepNum == 1001 || stepNum == 1000) {
                    if (mOperateFpCallback != null) {
                        mOperateFpCallback.onStage(6017, totalCount, currentCount);
                        Logger2.with(logTag).logObject("---添加指纹进度回调");
                    }
                } else if (stepNum == 1003) {
                    // cmdIndexFp is static and decides what follows a finished recording. A value
                    // of 1 saves the fingerprint on the lock; 2 fetches its template instead.
                    if (cmdIndexFp == 1){
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onProgress(6018, "录入指纹成功");
                        }
                        sendSaveFingerPrint();
                    } else  if (cmdIndexFp == 2 ){
                        sendGetFingerPrintTemplateCommand();
                        Logger2.with(logTag).logObject("---发送从门锁获取指纹模板广播");
                    }

                } else if (stepNum == 1005) {
                    if (mOperateFpCallback != null) {
                        mOperateFpCallback.onProgress(6031, "从门锁获取指纹模板成功");
                        Logger2.with(logTag).logObject("---从门锁获取指纹模板成功");
                        // The template upload runs only when mOperateFpCallback is set. With no
                        // callback the template reply is ignored and fpRecording is left
                        // unchanged.
                        fpRecording = false;
                        //上传指纹信息
                        uploadFingerprintTemplate();
                    }
                }else if (stepNum == 1006) {
                    if (mOperateFpCallback != null) {
                        mOperateFpCallback.onProgress(6033, "下载指纹模板到门锁成功");
                        Logger2.with(logTag).logObject("---下载指纹模板到门锁成功");
                        // Setting cmdIndexFp to 1 makes the later step-1007 reply report the
                        // result. fingerPrintInfo must be non-null here, and its foreign key is
                        // set to the template id before the save command goes out.
                        cmdIndexFp = 1;

                        fingerPrintInfo.setForeign_key(fingerPrintInfo.getFp_template_id());
                        sendSaveFingerPrint();
                    }
                } else if (stepNum == 1007) {
                    if (mOperateFpCallback != null) {
                        // When cmdIndexFp is not 1 the save step is only logged and no result is
                        // reported.
                        if (cmdIndexFp == 1){
                            mOperateFpCallback.onProgress(6036, "门锁保存指纹模板成功");
                            Logger2.with(logTag).logObject("---门锁保存指纹模板成功");
                            reportFingerprintResult(0x1);
                        } else {
                            Logger2.with(logTag).logObject("---门锁录入结束，不保存指纹模板");
                        }
                    }
                }
            } else if (errorCode == 1109){
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6037, "指纹保存失败");
                    Logger2.with(logTag).logObject("---指纹保存失败");
                    reportFingerprintResult(0x2);
                }
            } else if(errorCode == 1110){
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6035, "指纹模板获取失败");
                    Logger2.with(logTag).logObject("---指纹模板获取失败");
                }
            }else  if(errorCode == 1111){
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6038, "指纹模板校验失败");
                    Logger2.with(logTag).logObject("---指纹模板校验失败");
                }
            }else {
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6019, "添加指纹失败");
                    Logger2.with(logTag).logObject("---发送添加指纹失败广播" + errorCode);
                }
            }
        } else if (dataMap.containsKey(146)) {
            byte[] fingerprintTemplateTotalBytes = dataMap.get(146);
            Logger2.with(logTag).logObject("---mFingerPrintTemplateTotal:" + ByteUtils.bytesToSpacedHex(fingerprintTemplateTotalBytes));
            HashMap<Integer, byte[]> mapTemplateTotal = BleCommandBuilder.parseTlvMap(fingerprintTemplateTotalBytes);
            if (hasBytes(mapTemplateTotal.get(73), 2)){
                byte[] fpidByts = mapTemplateTotal.get(73);
                int fpid = ByteUtils.packShortBE(fpidByts[0], fpidByts[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateTotal FpId:" + fpid);
            }
            // The CRC is kept both in memory and in preferences under "fp_template_crc".
            if (hasBytes(mapTemplateTotal.get(62), 2)) {
                byte[] Bytes = mapTemplateTotal.get(62);
                mFingerPrintTemplateCRC = ByteUtils.packShortBE(Bytes[0], Bytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateTotal mFingerprintTemplateCRC:" + mFingerPrintTemplateCRC);
                PreferenceHelper.getInstance(context).putInt("fp_template_crc", mFingerPrintTemplateCRC);
            }  if (mapTemplateTotal.containsKey(63)) {
                byte[] Bytes = mapTemplateTotal.get(63);
                mFingerPrintTemplateTotalLength = ByteUtils.bytesToIntBE(Bytes);
                Logger2.with(logTag).log("mFingerPrintTemplateTotal mFingerprintTemplateTotalLength:" + mFingerPrintTemplateTotalLength);
            }
        } else if (dataMap.containsKey(147)) {
            byte[] fingerprintTemplateSendTotalBytes = dataMap.get(147);
            Logger2.with(logTag).logObject("---mFingerPrintTemplateSendTotal:" + ByteUtils.bytesToSpacedHex(fingerprintTemplateSendTotalBytes));
            HashMap<Integer, byte[]> mapTemplateSendTotal = BleCommandBuilder.parseTlvMap(fingerprintTemplateSendTotalBytes);
            if (hasBytes(mapTemplateSendTotal.get(73), 2)){
                byte[] Bytes = mapTemplateSendTotal.get(73);
                int fpid = ByteUtils.packShortBE(Bytes[0], Bytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateSendTotal FpId:" + fpid);
            }

            // Template fields are not reset per packet, so a tag missing from this reply keeps the
            // value from an earlier one.
            if (mapTemplateSendTotal.containsKey(56)) {
                byte[] Bytes = mapTemplateSendTotal.get(56);
                mFingerPrintTemplateOffset = ByteUtils.bytesToIntBE(Bytes);
                Logger2.with(logTag).log("mFingerPrintTemplateSendTotal mFpTemplateOffset:" + mFingerPrintTemplateOffset);
            }

            if (hasBytes(mapTemplateSendTotal.get(57), 2)) {
                byte[] Bytes = mapTemplateSendTotal.get(57);
                mFingerPrintTemplateSingleLength = ByteUtils.packShortBE(Bytes[0], Bytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateSendTotal mFingerprintTemplateSingleLength:" + mFingerPrintTemplateSingleLength);
            }

            if (hasBytes(mapTemplateSendTotal.get(216), 2)) {
                byte[] Bytes = mapTemplateSendTotal.get(216);
                mFingerprintTemplateSinglemCount = ByteUtils.packShortBE(Bytes[0], Bytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateSendTotal mFingerprintTemplateSinglemCount:" + mFingerprintTemplateSinglemCount);
            }

            if (actionMode == 36){
                if (connectTask != null) {
                    connectTask.onTemplateSendTotal( mFingerPrintTemplateOffset, mFingerPrintTemplateSingleLength,mFingerprintTemplateSinglemCount);
                    return;
                }
            }

            // Removing any pending 108 first means at most one such message is queued, however
            // many key-147 packets arrive.
            handler.removeMessages(108);
            handler.sendEmptyMessageDelayed(108, 0);
        } else if (dataMap.containsKey(83)) {
            List<Integer> fingerPrintIdList = StackL2Protocol.parseIdList(dataMap.get(83));
            if (fingerPrintIdList == null) {
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6021, "嵌入式返回的职位id列表错误");
                }
                return;
            }
            mFingerPrintIdList.clear();
            mFingerPrintIdList.addAll(fingerPrintIdList);
            int fingerPrintListSize = mFingerPrintIdList.size();
            Logger2.with(logTag).logObject("fingerPrintIdList size:" + fingerPrintListSize);
            // An empty fingerprint id list completes the sync here. With ids present, the key-176
            // branch waits for a matching count. mFingerPrintList is not cleared here, so it must
            // be empty before a sync begins.
            if (fingerPrintListSize == 0) {
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6020, "同步指纹列表到服务器成功");
                }
            }
        } else if (dataMap.containsKey(176)) {
            Logger2.with(logTag).log("指纹列表返回结果:");
            ArrayList<FingerPrintInfo> fpList = StackL2Protocol.parseFingerPrintList(dataMap.get(176));
            if (fpList != null) {
                Logger2.with(logTag).log("指纹列表返回结果 fpList size:" + fpList.size());
                mFingerPrintList.addAll(fpList);
                Logger2.with(logTag).log("指纹列表返回结果 mFingerPrintList size:" + mFingerPrintList.size());
                for (int i = 0; i < mFingerPrintList.size(); i++) {
                    Logger2.with(logTag).log("指纹列表返回结果 mFingerPrintList item:" + mFingerPrintList.get(i).toString());
                }
            }

            // Same completion rule as for passwords: syncing starts only when the accumulated list
            // size equals the id count.
            if (mFingerPrintIdList.size() == mFingerPrintList.size()) {
                syncFingerPrintList();
            }
        } else if (dataMap.containsKey(113)) {
            byte[] historyBytes = dataMap.get(113);
            Logger2.with(logTag).log("历史记录列表返回结果: " + ByteUtils.bytesToSpacedHex(historyBytes));
            // 解析本次返回包的条数
            byte[] usedCountB = dataMap.get(241);
            // Key 241 holds this packet's two-byte big-endian count. Without it the packet is
            // dropped before any history is parsed or added.
            if (!hasBytes(usedCountB, 2)) {
                return;
            }
            int usedCount = ByteUtils.packShortBE(usedCountB[0], usedCountB[1]);
            Logger2.with(logTag).log("本次返回记录条数：" + usedCount);
            // cmdIndex keeps the count from the first packet of a batch, with -1 meaning nothing
            // captured yet. It is reset to -1 only in the full-batch branch below, so it must be
            // reset before another sync for this capture to happen again.
            if (cmdIndex == -1) {
              cmdIndex = usedCount;
            }

            ArrayList<OpenDoorHistoryInfo> historyList = StackL2Protocol.parseOpenDoorHistory(historyBytes);
            if (historyList != null) {
                Logger2.with(logTag).log("historyList.size:" + historyList.size());
                mAllHistoryList.addAll(historyList);
            }
            ArrayList<WarnHistoryInfo> warnHistoryList = StackL2Protocol.parseWarnHistory(historyBytes);
            if (warnHistoryList != null) {
                Logger2.with(logTag).log("warnhistoryList.size:" + warnHistoryList.size());
                mWarnList.addAll(warnHistoryList);
            }
            int itemCount = mAllHistoryList.size();

            // A count of 0 marks the end of a batch. The accumulated list is reversed before use,
            // so index 0 then holds the entry received last.
            if (usedCount == 0) {
                Collections.reverse(mAllHistoryList);
                if (actionMode == 6) {
                    // The first packet's count is compared with commandTimeout (40 unless changed
                    // elsewhere). Equality counts as a full batch, and the next batch is requested
                    // from the time of entry 0. getTime() is in milliseconds and is divided by
                    // 1000, e.g. 5000 ms becomes 5 s.
                    if (cmdIndex == commandTimeout){
                        Logger2.with(logTag).log("本次大包同步完成，再请求下个大包");
                        long lastTime;
                        if (mAllHistoryList == null || mAllHistoryList.size() == 0) {
                            lastTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
                        } else {
                            lastTime = mAllHistoryList.get(0).getTime() / 1000;
                        }
                        Logger2.with(logTag).log("本次大包同步完成，再请求下个大包,localLastTime is: " + lastTime);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendTimestampCommand(lockUuid, transKey, lastTime);
                            }
                        }, 500);
                        cmdIndex = -1;
                    } else {
                        // pendingData is cleared once history sync ends.
                        BleCommandBuilder.pendingData = null;
                        if (actionMode == 6) {
                            if (mHistoryCallback != null) {
                                mHistoryCallback.onStage(Constants.YD_BLE_ERROR_CODE_SUCCESS, "同步历史记录成功");
                            }
                        }
                        Logger2.with(logTag).log("所有历史记录同步完成，开始上传服务器");
                        ApiRequests.fetchOpenDoorHistoryPage(deviceId, dataSource, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
                            @Override
                            public void onSuccess(SyncOpenDoorHistoryInfo data) {
                                String lastTime;
                                // The server time is in seconds and is scaled to milliseconds to
                                // compare with entry times. When it is 0 nothing is uploaded and
                                // no callback is invoked.
                                if (data.getTime() != 0) {
                                    lastTime = data.getTime()*1000 + "";
                                    Logger2.with(logTag).log("把新的历史记录上传到服务器" + mAllHistoryList.size());
                                    int index = 0;
                                    if (mAllHistoryList != null && mAllHistoryList.size() > 0) {
                                        long time = Long.parseLong(lastTime);
                                        for (int i = 0; i < mAllHistoryList.size(); i++) {
                                            if (mAllHistoryList.get(i).getTime() > time) {
                                                index = i;
                                                break;
                                            }
                                        }
                                        List<OpenDoorHistoryInfo> yy = mAllHistoryList.subList(index, mAllHistoryList.size());
                                        Gson gson = new Gson();
                                        Logger2.with(logTag).log("上传的历史记录数据：" + gson.toJson(yy));
                                        long deleteBeforeTime;
                                        if (yy != null && yy.size() > 0) {
                                            deleteBeforeTime = yy.get(0).getTime();
                                        } else {
                                            deleteBeforeTime = time;
                                        }
                                        Logger2.with(logTag).log("删除锁xx时间之前的记录：" + deleteBeforeTime);
                                        uploadHistory(gson.toJson(yy), gson.toJson(mWarnList), deleteBeforeTime);
                                    } else {
                                        if (mWarnList != null && mWarnList.size() > 0) {
                                            Gson gson = new Gson();
                                            uploadHistory(gson.toJson(mAllHistoryList), gson.toJson(mWarnList), Long.parseLong(lastTime));
                                        } else {
                                            Logger2.with(logTag).log("没有要上传的历史记录数据");
                                            uploadHistoryDone();
                                            if (actionMode == 2) {
                                                if (mGeneralCallback != null) {
                                                    mGeneralCallback.onSuccess();
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                // mHistoryCallback is called without a null check, so it must be
                                // set for mode 6.
                                mHistoryCallback.onError(i, "上传开门历史记录失败");
                            }

                            @Override
                            public void onWrong(int i, String s) {
                                mHistoryCallback.onError(i, "上传开门历史记录失败");
                            }
                        });

                   }
                } else if (actionMode == 1) {
                    httpClient.getServerTime(context, new HttpInterface.GeneralCallback() {
                        @Override
                        public void onError(int errCode, String msg) {
                            if (mGeneralCallback != null) {
                                mGeneralCallback.onError(errCode, "get server time failed");
                            }
                        }

                        @Override
                        public void onSuccess(Object... args) {
                            // The server time is sent to the lock only when args[0] is 0, and
                            // args[1] must then be a decimal string that parses as long. onWrong
                            // does nothing, so that path ends silently.
                            if (((Integer) args[0]).intValue() == 0) {
                                long serverTime = Long.parseLong((String) args[1]);
                                sendServerTimeCommand(lockUuid, transKey, serverTime);
                            }
                        }

                        @Override
                        public void onWrong(String msg) {

                        }
                    });
                }
            }
        } else if (dataMap.containsKey(47) ||
                dataMap.containsKey(156) ||
                dataMap.containsKey(155)) {
            NBInfo nbInfo = null;
            // NB info is parsed if either tag 155 or 156 is present, and either argument may be
            // null. A packet with NB tags but no tag 47 parses them and then does nothing with the
            // result.
            if (dataMap.containsKey(156) || dataMap.containsKey(155)) {
                Logger2.with(logTag).log("取得了NB版本信息，开始解析数据");
                nbInfo = StackL2Protocol.parseNbInfo(dataMap.get(156), dataMap.get(155));
                Logger2.with(logTag).log("取得了NB版本信息，nbInfo:" + nbInfo);
            } else {
                Logger2.with(logTag).log("没有 L2_KEY_NB_INFO 或 L2_KEY_NB_RSSI");
            }
            if (dataMap.containsKey(47)) {
                Logger2.with(logTag).log("取得了固件版本信息，开始解析数据");
                byte[] fwVersionBytes = dataMap.get(47);
                HashMap<Integer, byte[]> fwVersionV3Map = StackL2Protocol.parseFwVersion(fwVersionBytes);
                String protocolVersion = "";
                if (fwVersionV3Map.containsKey(46)) {
                    byte[] _v = fwVersionV3Map.get(46);
                    if (_v != null && _v.length > 0) {
                        // Version strings are decoded with the platform default charset. A missing
                        // or empty tag leaves the version empty.
                        protocolVersion = new String(_v);
                        Logger2.with(logTag).logObject("protocolVersion:" + protocolVersion);
                    }
                }
                String hardwareVersion = "";
                if (fwVersionV3Map.containsKey(51)) {
                    byte[] _v = fwVersionV3Map.get(51);
                    if (_v != null && _v.length > 0) {
                        hardwareVersion = new String(_v);
                        Logger2.with(logTag).logObject("hardwareVersion:" + hardwareVersion);
                    }
                }
                String appVersion = "";
                if (fwVersionV3Map.containsKey(52)) {
                    byte[] _v = fwVersionV3Map.get(52);
                    if (_v != null && _v.length > 0) {
                        appVersion = new String(_v);
                        Logger2.with(logTag).logObject("appVersion:" + appVersion);
                    }
                }
                String zigbeeVersion = "";
                if (fwVersionV3Map.containsKey(53)) {
                    byte[] _v = fwVersionV3Map.get(53);
                    if (_v != null && _v.length > 0) {
                        zigbeeVersion = new String(_v);
                        Logger2.with(logTag).logObject("zigbeeVersion:" + zigbeeVersion);
                    }
                }
                String bleVersion = "";
                if (fwVersionV3Map.containsKey(40)) {
                    byte[] _v = fwVersionV3Map.get(40);
                    if (_v != null && _v.length > 0) {
                        bleVersion = new String(_v);
                        Logger2.with(logTag).logObject("bleVersion:" + bleVersion);
                    }
                }
                String fpVersion = "";
                if (fwVersionV3Map.containsKey(41)) {
                    byte[] _v = fwVersionV3Map.get(41);
                    if (_v != null && _v.length > 0) {
                        fpVersion = new String(_v);
                        Logger2.with(logTag).logObject("fpVersion:" + fpVersion);
                    }
                }
                // Version results go to only one receiver, checked in this order: mode 31, then
                // commandCallbackHandler, then the master-control OTA callback, then the ordinary
                // OTA callback.
                if (actionMode == 31){
                    returnFwVersionNewApi(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion, nbInfo);
                    return;
                }
                if (commandCallbackHandler != null) {
                    commandCallbackHandler.onFirmwareVersion(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion, nbInfo);
                } else if (mMasterControlOtaCallback != null) {
                    Logger2.with(logTag).logObject("mOTAVersion = " + mOTAVersion + " ----- appVersion = " + appVersion);
                    if (mOTAVersion.equals(appVersion)) {
                        returnFwVersionBindApi(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion);
                    } else {
                        realUpgradeMasterControl(mOTAVersion, encryptKey);
                    }
                } else if (mOtaCallback != null) {
                    // D2F models compare the target version with the BLE version; all others
                    // compare it with the app version. An exact string match reports the versions,
                    // and any difference starts the upgrade.
                    if (Constants.D2F_MODEL_ARR[0].equals(deviceModel)) {
                        Logger2.with(logTag).log("这是d2f的锁  mOTAVersion = " + mOTAVersion + "-----bleVersion = " + bleVersion + "------fpVersion" + fpVersion);
                        if (mOTAVersion.equals(bleVersion)) {
                            returnFwVersionBindApi(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion);
                        } else {
                            startOtaUpgrade();
                        }
                    } else {
                        Logger2.with(logTag).log("这是其他的锁  mOTAVersion = " + mOTAVersion + "-----appVersion = " + appVersion + "------bleVersion" + bleVersion + "------fpVersion" + fpVersion);
                        if (mOTAVersion.equals(appVersion)) {
                            returnFwVersionBindApi(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion);
                        } else {
                            startOtaUpgrade();
                        }
                    }

                }
            }
        } else if (dataMap.containsKey(112)){
            Logger2.with(logTag).logInfo("lock report event");
            byte[] lockEventBytes = dataMap.get(112);

            String battery_voltage = "";
            if (hasBytes(dataMap.get(186), 2)){
                byte[] bytes = dataMap.get(186);
                // Tag 186 is a two-byte big-endian voltage sent on as a one-element JSON array:
                // bytes 0x0C 0x80 give 3200 and "[3200]". Without the tag the voltage stays empty.
                int voltage = ByteUtils.packShortBE(bytes[0], bytes[1]);
                int voltageArray[] = new int[1];
                voltageArray[0] = voltage;
                Gson gson = new Gson();
                battery_voltage = gson.toJson(voltageArray);
            }

            LockEventInfo lockEventInfo = StackL2Protocol.parseLockEvent(lockEventBytes);
            Logger2.with(logTag).logObject("lockEventBytes: " + ByteUtils.bytesToSpacedHex(lockEventBytes) + ", battery_voltage: " + battery_voltage + ", lockEventInfo:" + lockEventInfo);
            if (lockEventInfo != null){
                lockEventInfo.setVoltage(battery_voltage);
                lockEventInfo.setSource_name(pendingOtaVersion);
                uploadLockEvent(lockEventInfo);
            }
        }  else if (dataMap.containsKey(150)){
            Logger2.with(logTag).logInfo("获取到锁config");
            byte[] lockConfig = dataMap.get(150);
            LockConfigInfo lockConfigInfo = StackL2Protocol.parseLockConfig(lockConfig);
            Logger2.with(logTag).logInfo("获取到锁config：" + lockConfigInfo);
            if (mLockConfigCallback != null){
                mLockConfigCallback.onSuccess(lockConfigInfo);
            }
        } else if (dataMap.containsKey(203)) {
            List<Integer> nfcIdList = StackL2Protocol.parseNfcIdList(dataMap.get(203));
            if (nfcIdList == null) {
                if (mOperateNFCCallback != null) {
                    mOperateNFCCallback.onError(6062, "嵌入式返回NFC id列表到错误");
                }
                return;
            }
            mNFCIdList.clear();
            mNFCIdList.addAll(nfcIdList);
            int nfcIdListSize = mNFCIdList.size();
            Logger2.with(logTag).logObject("mNFCIdList size:" + nfcIdListSize);
            // An empty NFC id list finishes the NFC sync at once with an empty list. mNFCList is
            // not cleared here, so it must be empty before a sync begins.
            if (nfcIdListSize == 0) {
                syncNfcCardsEmpty(new ArrayList<>());
            }
        } else if (dataMap.containsKey(133)) {
            Logger2.with(logTag).log("NFC内容列表返回结果:");
            ArrayList<LockNFCInfo> nfcList = StackL2Protocol.parseNfcList(dataMap.get(133));
            if (nfcList != null) {
                Logger2.with(logTag).log("nfc列表返回结果 nfcList size:" + nfcList.size());
                mNFCList.addAll(nfcList);
                for (int i = 0; i < nfcList.size(); i++) {
                    Logger2.with(logTag).log("nfc列表返回结果 mNFCList item:" + nfcList.get(i).toString());
                }
            }
            Logger2.with(logTag).log("判断 mNFCIdList size:" + mNFCIdList.size());
            Logger2.with(logTag).log("判断 mNFCList size:" + mNFCList.size());

            // Same counting rule: the list is fetched only when accumulated NFC entries equal the
            // id count.
            if (mNFCIdList.size() == mNFCList.size()) {
                fetchNfcList();
            }
        }else if (dataMap.containsKey(165)) {
            Logger2.with(logTag).log("绑定NB门锁返回信息:");
            byte[] bindNbBytes = dataMap.get(165);
            HashMap<Integer, byte[]> nbInfoMap = BleCommandBuilder.parseTlvMap(bindNbBytes);

            NBInfo nbInfo = null;
            byte[] nbInfoBytes = nbInfoMap.get(156);
            nbInfo = StackL2Protocol.parseNbInfo(nbInfoBytes, null);
            Logger2.with(logTag).log("取得了NB版本信息，nbInfo:" + nbInfo);

            byte[] tokenBytes = nbInfoMap.get(35);
            // tokenBytes is null when tag 35 is absent and is passed on unchanged.
            sendNbBindInfo(tokenBytes, nbInfo);


        }else {
            // 保存锁uuid与蓝牙地址的对应关系
            HashMap cacheMap = FileUtils.loadMap(context, cacheKeyPrefix + "_uuid_addr");

            if (cacheMap.containsValue(lockUuid)) {
                cacheMap.remove(lockUuid);
            }

            // Any decrypted packet matching none of the keys above is treated as registration
            // finished. The uuid-to-address map is saved under cacheKeyPrefix plus "_uuid_addr",
            // and put replaces any earlier address for lockUuid. mCurLeGatt must be non-null here.
            cacheMap.put(lockUuid, mCurLeGatt.getDevice().getAddress());
            FileUtils.saveMap(context, cacheMap, cacheKeyPrefix + "_uuid_addr");

            Logger2.with(logTag).log("registerFinish");
            // Mode 12 reports to the server through submitPair and mode 7 through finishRegister.
            // Other modes only refresh the address cache.
            if (actionMode == 12) {
                ApiRequests.submitPair(deviceId, "ok", new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        Logger2.with(logTag).log("registFinish ok");
                        mBindLockCallback.onSuccess(Constants.YD_BLE_PROGRESS_CODE_BIND_SUCCESS, "设备绑定成功");
                    }

                    @Override
                    public void onError(int i, String s) {
                        mBindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        mBindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                    }
                });
            } else if (actionMode == 7) {
                httpClient.finishRegister(context, lockUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onError(int errCode, String msg) {
                        mBindLockCallback.onError(errCode, msg);
                    }

                    @Override
                    public void onSuccess(Object... args) {
                        mBindLockCallback.onSuccess();
                    }

                    @Override
                    public void onWrong(String msg) {

                    }
                });

            }
        }
    }
}
