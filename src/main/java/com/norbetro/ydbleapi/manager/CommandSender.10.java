package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.SyncHistory;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfoNew;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.request.DeleteKeyRequestInfo;
import com.norbetro.ydbleapi.request.GetRoomInfoRequestInfo;
import com.norbetro.ydbleapi.request.MapParamsRequestInfo;
import com.norbetro.ydbleapi.request.PasswordRequestInfo;
import com.norbetro.ydbleapi.request.RequestIdGenerator;
import com.norbetro.ydbleapi.request.SyncKeyListRequestInfo;
import com.norbetro.ydbleapi.request.UpdateFingerRequestInfo;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.ErrorMessages;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public call overwrites the shared fields (context, uuid, bleMac, callbacks) and later BLE
 * steps read them. A second call on the same instance therefore replaces the state and callbacks
 * of one still in progress. Every lock request is JSON encoded with encodeEchoCbor using the bytes
 * of lockMac.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {
    /**
     * This is static, so it is shared by every instance, like operateMode.
     */
    private static int bindSerial = -1;
    /**
     * This is static, so it is shared by every instance. In sendUpdatePwdCommand a value of 1
     * sends isFreeze false and 2 sends true. Any other value leaves isFreeze unset.
     */
    private static int operateMode = 0;

    private boolean needReconnect;

    private int historySyncType;
    private BluetoothGatt gatt;
    private BluetoothDevice bluetoothDevice;
    public String deviceId;
    public String deviceName;
    private String lockName2;
    private boolean connected;
    private boolean authenticated;
    private String lockMac;
    private boolean batteryQuery;

    public Context context;
    private String bleMac, uuid;
    private YDBleCallback.HistoryCallback historyCallback;
    private YDBleCallback.GeneralCallback generalCallback;
    private YDBleCallback.OperateFpCallback fpCallback;
    private YDBleCallback.OperateFaceCallback faceCallback;

    private List<String> historyRecords;
    private long historyLatestTime;
    /**
     * This client is static and is shared by all instances.
     */
    private static BleApiClient httpClient = new BleApiClient();
    private Gson gson;
    private List<List<Long>> fingerLists;

    //升级管理类
    OtaManager upgradeSender;

    /**
     * 匹配门锁，直接回调门锁已绑定
     * @param context
     * @param bleMac
     * @param uuid
     * @param matchCallback 回调
     */
    @Override
    public void matchLock(final Context context, String bleMac, String uuid, final YDBleCallback.matchLockCallback matchCallback) {
        Logger2.tag("LKBleManager").log("call api matchLock------------uuid is:" + uuid);
        this.context = context;
        this.uuid = uuid;
        // This always reports success at once, without contacting the lock. It only stores context
        // and uuid.
        matchCallback.onSuccess("门锁已绑定");
    }

    /**
     * 判断本地保存的映射中是否存在该MAC
     * @param deviceMac 门锁MAC
     * @return true-存在, false-不存在
     */
    @Override
    public boolean isLockOnline(String deviceMac) {
        // The map file name is built from lockName2, which is set only by getBattery and
        // deleteFingerprint. A lookup before either call uses whatever value is in that field.
        if(FileUtils.loadMap(context, lockName2 + "_uuid_addr").containsKey(deviceMac)){
            return true;
        }
        return false;
    }

    @Override
    public void setLockParams(Context context, String uuid, String lockName, Map<String, Object> keyInfo, YDBleCallback.GeneralCallback callback) {

        Logger2.tag("LKBleManager").log("call api addPwd2Lock----------mac :" + uuid + ",uuid:" + lockName + ",keyInfo:" + gson.toJson(keyInfo));
        // needReconnect and the fields below are set before connectForAction, so they hold this
        // request's values when action 53 runs.
        needReconnect = true;
        this.context = context;
        this.bleMac = uuid;
        this.uuid = lockName;
        // keyInfo is kept for the later action step, not sent here.
        this.extraParams = keyInfo;
        generalCallback = callback;

        connectForAction(53);
    }

    @Deprecated
    @Override
    public void queryHistoryByTime(Context context, String lockMac, String uuid, long startTime, int curPage, int pageSize, final YDBleCallback.HistoryCallback historyCallback) {
        Logger2.tag("LKBleManager").log("call api getOpenDoorHistoryFromServer----------");

        this.context = context;
        this.bleMac = lockMac;
        batteryQuery = true;
        this.uuid = uuid;
        historySyncType = 1;
        //清空历史同步的记录缓存
        historyRecords.clear();
        this.historyCallback = historyCallback;

        // The mode is set before the HTTP call so that action 6 is the one pending when a scan
        // connects.
        setActionMode(6);

        ApiRequests.fetchOpenDoorHistory(deviceId, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo response) {
                // The server timestamp is stored before any BLE step, so it is in place when
                // action 6 runs.
                historyLatestTime = response.getTime();
                Logger2.tag("LKBleManager").log("从服务器上取得的历史记录时间戳是："+response.getTime());
                try {
                    // A live connection is reused only when its device address matches bleMac,
                    // ignoring case. A different lock is disconnected and rescanned, and no
                    // connection starts a scan.
                    if (gatt != null && connected) {
                        Logger2.tag("LKBleManager").log("start connect Gatt, mCurGatt has connected");
                        if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)){
                            dispatchAction(6);
                        }else if (gatt != null){
                            gatt.disconnect();
                            needReconnect = true;
                            startScanTask();
                        }
                    }else {
                        Logger2.tag("LKBleManager").log("start connect Gatt, mCurGatt is null");
                        needReconnect = true;
                        startScanTask();
                    }
                } catch (IllegalArgumentException exception) {
                    Logger2.tag("LKBleManager").log("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String availableVersion) {
                // A server error is passed on through onStage here, not through onError as in
                // queryHistory.
                historyCallback.onStage(code, availableVersion);
            }

            @Override
            public void onWrong(int errcode, String errmsg) {

            }
        });
    }

    @Override
    public void queryHistory(Context context, String lockMac, String uuid, int curPage, final YDBleCallback.HistoryCallback historyCallback) {
    this.context = context;
        // historySyncType keeps the page number. It is only logged later, at upload time.
        historySyncType = curPage;

        this.uuid = uuid;
        this.bleMac = lockMac;

        batteryQuery = true;
        // authenticated stays false until the history upload succeeds.
        authenticated = false;
        this.context = context;

        this.historyCallback = historyCallback;

        historyRecords.clear();

        setActionMode(6);

        ApiRequests.fetchOpenDoorHistoryPage(deviceId, curPage, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo response) {
                historyLatestTime = response.getTime();
                Logger2.tag("LKBleManager").log("uploadOpenDoorHistory2Server 从服务器上取得的历史记录时间戳是 * 1000：" + historyLatestTime);

                try {
                    if (gatt != null && connected) {
                        if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)){
                            dispatchAction(6);
                        }else if (gatt != null){
                            gatt.disconnect();
                            needReconnect = true;
                            startScanTask();
                        }

                    }else {
                        needReconnect = true;
                        startScanTask();
                    }
                }catch (IllegalArgumentException exception) {
                    // Error code 6053 is reported when the Bluetooth device cannot be obtained.
                    CommandSender.this.historyCallback.onError(6053, "上传开门历史记录失败");
                    Logger2.tag("LKBleManager").log("uploadOpenDoorHistory2Server get bluetooth device failed");
                }
            }

            @Override
            public void onError(int code, String error) {
              CommandSender.this.historyCallback.onError(code, "上传开门历史记录失败");
                Logger2.tag("LKBleManager").log("uploadOpenDoorHistory2Server onError code:"+code+ ", error:"+ error);
            }

            @Override
            public void onWrong(int errcode, String errmsg) {
                CommandSender.this.historyCallback.onError(errcode, "上传开门历史记录失败");
                Logger2.tag("LKBleManager").log("uploadOpenDoorHistory2Server onWrong error:"+ errmsg);
            }
        });
    }

    /**
     * Sends the collected records to the server in one batch. The next step,
     * reportHistoryUploaded, runs only when the server accepts them.
     */
    private void uploadHistoryRecords(List<String> historyList) {
        Logger2.tag("LKBleManager").log("开始向服务器上传历史记录");
        SyncHistory.Params params = new SyncHistory.Params();
        params.setData(historyList);
        ApiRequests.batchOptKey(deviceId, params, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                historyCallback.onStage(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS, "上传开门历史记录成功");
                // authenticated is set only after the stage callback and only on upload success.
                // Both failure paths leave it false and skip reportHistoryUploaded.
                authenticated = true;
                Logger2.tag("LKBleManager").log("向锁发送删除锁里的旧的记录的命令 mSyncHistoryType: " + historySyncType);
                reportHistoryUploaded();
            }

            @Override
            public void onError(int code, String error) {
                historyCallback.onError(code, error);
            }

            @Override
            public void onWrong(int errcode, String errmsg) {
                Logger2.tag("LKBleManager").log("upload history: inform server failed");
                historyCallback.onError(errcode, "更新历史失败");
            }
        });
    }

    private void sendGetPwdListCommand(String mac, String uuid) {
        Logger2.tag("LKBleManager").log("sendGetPwdListCommand");
        SyncKeyListRequestInfo requestInfo = new SyncKeyListRequestInfo();
        requestInfo.setMethod("sync_key_list");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        SyncKeyListRequestInfo.Params params = new SyncKeyListRequestInfo.Params();
        params.setKeyType("pwd");
        requestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo));
        writeBytes(bytes);
    }

    private void sendDelPwdCommand(String mac, int keyId) {
        Logger2.tag("LKBleManager").log("sendDelPwdCommand");
        DeleteKeyRequestInfo requestInfo = new DeleteKeyRequestInfo();
        requestInfo.setMethod("delete_pwd");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        DeleteKeyRequestInfo.Params params = new DeleteKeyRequestInfo.Params();
        params.setKeyId(keyId);
        requestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo));
        writeBytes(bytes);
    }

    private void sendAddPwdCommand(LockPasswordInfo pwdInfo, String mac) {
        Logger2.tag("LKBleManager").log("pwd info:  " + pwdInfo);
        PasswordRequestInfo passwordAddRequestInfo = new PasswordRequestInfo();
        passwordAddRequestInfo.setMethod("add_pwd");
        passwordAddRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        PasswordRequestInfo.Params params = new PasswordRequestInfo.Params();
        params.setKeyId(pwdInfo.getId());

        // Key id 999 is the only one sent with admin true.
        params.setAdmin(pwdInfo.getId() == 999);
        // userId, memberId and isCoerce are fixed values for every password added.
        params.setUserId(0);
        params.setMemberId(255);
        params.setIsCoerce(false);

        if (pwdInfo.getBack_rent_remind() != null) {
            // Only a remind value of 2 sends true. Null or any other value sends false.
            params.setBackRentRemind(pwdInfo.getBack_rent_remind() == 2);
        } else {
            params.setBackRentRemind(false);
        }
        params.setPwdValue(pwdInfo.getPwdValue());

        // A missing permission or a status of 0 falls back to state 1. Every other status is sent
        // as it is.
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 0) {
            params.setState(pwdInfo.getPermission().getStatus());
        }else{
            params.setState(1);
        }

        //密码冻结状态
        params.setIsFreeze(pwdInfo.getPwd_state() == 5);

        YDPermission keyDateInfo = new YDPermission();
        // A permission status of 1 leaves the begin and end times of the permission empty. Any
        // other status copies them in seconds.
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 1) {
            copyPermissionTime(keyDateInfo, pwdInfo.getPermission());
        }
        params.setPermission(keyDateInfo);
        passwordAddRequestInfo.setParams(params);
        // 日志中不输出密码内容
        Logger2.tag("LKBleManager").log("passwordAddRequestInfo: method add_pwd, keyId " + pwdInfo.getId());

        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(passwordAddRequestInfo));
        writeBytes(bytes);
    }

    private void handleFaceDeleteResult(BasePayload basePayload) {
        Logger2.tag("LKBleManager").log("handleFaceDeleteResult" + basePayload);
        // Code 0 needs no action. Any other code is reported as 6207, and only when a face
        // callback is set.
        if (basePayload.getCode() == 0) {
        } else {
            if (faceCallback != null) {
                faceCallback.onError(6207, ErrorMessages.getErrorMessage(basePayload.getCode(), "删除人脸失败"));
            }
        }
    }

    /**
     * 删除服务器上的蓝牙钥匙
     * @param context
     * @param uuid
     * @param lockMac
     * @param callback
     */
    @Override
    public void getBattery(Context context, final String uuid, String lockMac, final YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").log("call api delBleKeyOfServer----------");

        this.context = context;
        this.uuid = uuid;
        this.lockName2 = lockMac;
        generalCallback = callback;

        httpClient.unbindSlave(context, uuid, lockMac, new HttpInterface.GeneralCallback() {


            @Override
            public void onSuccess(Object... response) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                callback.onError(code, error);
            }

            @Override
            public void onWrong(String errmsg) {

            }
        });
    }

    /**
     * The times go from milliseconds to seconds by integer division, so 1500999 becomes 1500 and
     * the sub-second part is lost.
     */
    private void copyPermissionTime(YDPermission dstKeyDateInfo, YDPermission srcKeyDateInfo) {
        dstKeyDateInfo.setBegin(srcKeyDateInfo.getBegin() / 1000);
        dstKeyDateInfo.setEnd(srcKeyDateInfo.getEnd() / 1000);
    }



    private void sendUpdatePwdCommand(LockPasswordInfo pwdInfo, int operateFlag, String mac) {
        if (pwdInfo.getPermission() != null) {
            Logger2.tag("LKBleManager").log("sendUpdatePwdCommand: pwd status is: " + pwdInfo.getPermission().getStatus() + " start is:" + pwdInfo.getPermission().getBegin() + " end:" + pwdInfo.getPermission().getEnd());
        }
        PasswordRequestInfo passwordAddRequestInfo = new PasswordRequestInfo();
        passwordAddRequestInfo.setMethod("update_pwd");
        passwordAddRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        PasswordRequestInfo.Params params = new PasswordRequestInfo.Params();
        params.setKeyId(pwdInfo.getId());
        params.setUserId(0);
        params.setMemberId(255);
        params.setIsCoerce(false);
        if (operateMode == 1) {
            params.setIsFreeze(false);
        } else if (operateMode == 2) {
            params.setIsFreeze(true);
        }

        // Update sends only the fields that are present. A null remind or a null password value
        // leaves that field unset.
        if (pwdInfo.getBack_rent_remind() != null) {
            params.setBackRentRemind(pwdInfo.getBack_rent_remind() == 2);
        }
        if (pwdInfo.getPwdValue() != null) {
            params.setPwdValue(pwdInfo.getPwdValue());
        }
        // Unlike add, a missing permission or a status of 0 leaves state unset here instead of
        // defaulting it to 1.
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 0) {
            params.setState(pwdInfo.getPermission().getStatus());
        }
        YDPermission keyDateInfo = new YDPermission();
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 1) {
            copyPermissionTime(keyDateInfo, pwdInfo.getPermission());
        }
        params.setPermission(keyDateInfo);
        passwordAddRequestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(passwordAddRequestInfo));
        writeBytes(bytes);
    }

    /**
     * 升级固件，本类不支持单独升级，只输出日志
     * @param context
     * @param deviceId
     * @param uuid
     * @param slaveVersion
     * @param firmwareUrl
     * @param otaCallback
     */
    @Override
    public void upgradeFirmware(Context context, String deviceId, String uuid, String slaveVersion, String firmwareUrl, YDBleCallback.OtaCallback otaCallback) {
        // This only logs. otaCallback is never called, so the caller gets no result.
        Logger2.tag("LKBleManager").log("lk management class is not suitable for an independent update firmware upgrade ");
    }

    private void sendRoomInfoCommand(RoomInfoNew roomInfo) {
        GetRoomInfoRequestInfo roomInfoRequestInfo = new GetRoomInfoRequestInfo();
        roomInfoRequestInfo.setMethod("set_room_info");
        roomInfoRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        GetRoomInfoRequestInfo.Params params = new GetRoomInfoRequestInfo.Params();
        params.setRoomInfo(roomInfo.getRoomInfo());
        params.setNfcPublicKey(roomInfo.getNfcPublicKey());
        roomInfoRequestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(roomInfoRequestInfo));
        writeBytes(bytes);
    }

    /**
     * 添加指纹（暂不支持）
     * @param context
     * @param deviceId
     * @param uuid
     * @param lockMac
     * @param category
     * @param fingerPrintInfo
     * @param fingerId
     * @param callback
     */
    @Override
    public void addFingerprintWithId(Context context, String deviceId, String uuid, String lockMac, int category, FingerPrintInfo fingerPrintInfo, String fingerId, YDBleCallback.OperateFpCallback callback) {
        // Fingerprint add and update always fail with -1 and never touch the lock.
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void updateFingerprint(Context context, String deviceId, String uuid, String lockMac, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void addFingerprint(Context context, String deviceId, String uuid, String lockMac, int category, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void deleteFingerprint(Context context, String uuid, String lockMac, String lockName, YDBleCallback.OperateFpCallback callback) {
        Logger2.tag("LKBleManager").log("call api syncFingerprintList-----------,mac"+ uuid);
        // The pending builder data and the finger lists are cleared before action 25, so nothing
        // from an earlier exchange is mixed into this one.
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = uuid;
        batteryQuery = true;
        this.uuid = lockMac;
        this.lockName2 = lockName;
        fpCallback = callback;
        fingerLists.clear();

        connectForAction(25);
    }

    @Override
    public void startOta(Context context, String deviceId, String uuid, String lockMac, int type, String firmwareUrl, YDBleCallback.OtaCallback otaCallback) {
        // This only logs, and otaCallback is never called.
        Logger2.tag("LKBleManager").log("lk management class is not suitable for an independent master control upgrade ");
    }
    @Override
    public void startOtaWithInfo(Context context, String deviceId, String uuid, String lockMac, int type, String firmwareUrl, String productKey, String productModel, YDBleCallback.OtaCallback otaCallback) {
        // This only logs, and otaCallback is never called.
        Logger2.tag("LKBleManager").log("lk management class is not suitable for an independent new api upgrade ");
    }

    private Map<String, Object> extraParams;

    @Override
    public void checkFirmwareVersion(final YDBleCallback.FirmwareCallback firmwareCallback) {
        Logger2.tag("LKBleManager").log("call api firmware upgrade, get the lock version before you update the firmware------------");
        batteryQuery = true;
        // A new OtaManager is created on every call from the current context and deviceId, so
        // these must be set by an earlier call first.
        upgradeSender = new OtaManager(context, this, firmwareCallback, deviceId);
    }

    /**
     * Gson turns JSON numbers held as Object into Double, so every Double becomes a long here,
     * dropping any fraction (5.0 becomes 5, 2.9 becomes 2). Nested maps are rebuilt recursively,
     * but values inside lists are left as they are. Null values are kept, and the result is a new
     * map, so the input is not changed.
     */
    public Map<String, Object> normalizeParams(Map<String, Object> params) {
        Map<String, Object> normalized = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String valueType = value != null ? value.getClass().getSimpleName() : "null";
            Logger2.tag("LKBleManager").logDetail("entry key: " + key + ", entry value type: " + valueType);

            // 检查每个 value 的类型并进行适当的处理
            Object normalizedValue = normalizeValue(value);
            normalized.put(key, normalizedValue);
        }
        return normalized;
    }

    private Object normalizeValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Double) {
            // longValue() truncates toward zero, for example 1.6E9 becomes 1600000000 and -2.7
            // becomes -2.
            return ((Double) value).longValue(); // 转换为 long
        } else if (value instanceof Map) {
            return normalizeParams((Map<String, Object>) value); // 递归处理嵌套的 Map
        }
        return value; // 默认返回原值
    }

    /**
     * The params are normalized before encoding so that whole numbers go to the lock as 5 rather
     * than as 5.0.
     */
    private void sendMapParamsCommand(String method, Map<String, Object> params) {

        Map<String, Object> normalizedParams = normalizeParams(params);

        MapParamsRequestInfo requestInfo = new MapParamsRequestInfo();
        requestInfo.setMethod(method);
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        requestInfo.setParams(normalizedParams);
        Logger2.tag("LKBleManager").log("sendMapParamsRequestCommand-------------requestInfo:" + new Gson().toJson(requestInfo));
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo));
        writeBytes(bytes);
    }

    private void sendUpdateFpCommand(FingerPrintInfo pwdInfo, int operateFlag) {
        Logger2.tag("LKBleManager").log("sendUpdateFpCommand pwdId: " + pwdInfo.getId() + " type:" + operateFlag);
        UpdateFingerRequestInfo passwordAddRequestInfo = new UpdateFingerRequestInfo();
        passwordAddRequestInfo.setMethod("update_finger");
        passwordAddRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        UpdateFingerRequestInfo.Params params = new UpdateFingerRequestInfo.Params();
        params.setKeyId(pwdInfo.getId());
        if (pwdInfo.getBack_rent_remind() != null) {
            params.setBackRentRemind(pwdInfo.getBack_rent_remind() == 2);
        }
        // An fp_state of 5 is sent as frozen. Every other state is sent as not frozen.
        params.setIsFreeze(pwdInfo.getFp_state() == 5);
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 0) {
            params.setState(pwdInfo.getPermission().getStatus());
        }
        YDPermission keyDateInfo = new YDPermission();
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 1) {
            copyPermissionTime(keyDateInfo, pwdInfo.getPermission());
        }
        params.setPermission(keyDateInfo);
        passwordAddRequestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(passwordAddRequestInfo));
        writeBytes(bytes);
    }

    private void sendUpdateFaceCommand(FaceInfo pwdInfo, int operateFlag) {
        Logger2.tag("LKBleManager").log("sendUpdateFpCommand pwdId: " + pwdInfo.getId() + " type:" + operateFlag);
        UpdateFingerRequestInfo passwordAddRequestInfo = new UpdateFingerRequestInfo();
        passwordAddRequestInfo.setMethod("update_face");
        passwordAddRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        UpdateFingerRequestInfo.Params params = new UpdateFingerRequestInfo.Params();
        params.setKeyId(pwdInfo.getId());
        if (pwdInfo.getBack_rent_remind() != null) {
            params.setBackRentRemind(pwdInfo.getBack_rent_remind() == 2);
        }
        // A faceState of 5 is sent as frozen, using the same request type as fingerprints but with
        // method update_face.
        params.setIsFreeze(pwdInfo.getFaceState() == 5);
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 0) {
            params.setState(pwdInfo.getPermission().getStatus());
        }
        YDPermission keyDateInfo = new YDPermission();
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 1) {
            copyPermissionTime(keyDateInfo, pwdInfo.getPermission());
        }
        params.setPermission(keyDateInfo);
        passwordAddRequestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(passwordAddRequestInfo));
        writeBytes(bytes);
    }
}
