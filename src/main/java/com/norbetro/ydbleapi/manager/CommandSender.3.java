package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BatchOptionKeyInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.request.BatchOptKeyRequestInfo;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.GetBatteryResponse;
import com.norbetro.ydbleapi.response.GetHistoryResponse;
import com.norbetro.ydbleapi.response.OptKeyResponse;
import com.norbetro.ydbleapi.response.SyncKeyListResponse;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.ErrorMessages;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Process-wide entry point for lock commands. It receives LE scan results itself and routes each
 * lock response to the callback registered for the current actionMode.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {

    private final String tag;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String lockMac;
    private String connectedAddress;
    private String deviceName;
    public String deviceId;
    private byte[] aesKey;

    private BluetoothGatt gatt;
    private boolean bindInProgress;
    private boolean connected;

    public String networkKey;

    private int keyState;
    private String bleMac;
    public Context context;
    public String secretKey;


    private boolean needReconnect;
    private int actionMode;
    private String uuid;

    private static CommandSender instance; // sdk是单例的
    private BluetoothDevice bluetoothDevice;
    private BluetoothDevice targetDevice;
    private Handler handler;
    private List<ScanDeviceInfo> scanResults;
    private List<String> scannedAddresses;

    private BleKeyInfo bleKeyInfo;
    private static DeviceInfoManager bleKeyStore;
    private Gson mgson;
    private static BleApiClient httpClient = new BleApiClient();

    private static int operateMode;
    private boolean isBatch;
    private BatchOptKeyRequestInfo batchKeyRequest;
    private BatchOptionKeyInfo batchKeyInfo;
    private static int batchSize = 1;

    private static int bindSerial = -1;
    private String keyCacheName;
    private String wifiPassword;

    private LockPasswordInfo passwordInfo;
    private List<List<Long>> fingerLists;
    private List<List<Long>> faceIds;
    private List<List<Long>> mTimeLists;
    private List<String> historyRecords;
    public static int maxConnectRetries = 20;

    PassThroughManager authHandler;
    OtaManager upgradeSender;
    PlaceholderHolder ackHandler;

    // all kinds of callback
    private YDBleCallback.GeneralCallback generalCallback;
    private YDBleCallback.OperatePwdCallback operatePwdCallback;
    private YDBleCallback.OperateFaceCallback faceCallback;
    private YDBleCallback.OperateFpCallback fpCallback;
    private YDBleCallback.GeneralCallback bindCallback;
    private YDBleCallback.HistoryCallback historyCallback;
    private YDBleCallback.GeneralCallback actionCallback;
    private YDBleCallback.GeneralCallback connectCallback;
    private YDBleCallback.GeneralCallback batteryCallback;
    private YDBleCallback.GeneralCallback keyListCallback;
    private YDBleCallback.GeneralCallback bindCallback2;
    private YDBleCallback.GeneralCallback cancelOtaCallback;
    private YDBleCallback.matchLockCallback matchLockCallback;

    /**
     * Without a GATT, only the fingerprint and face flows are told the connection dropped, as a
     * progress event rather than an error.
     */
    private void notifyDisconnected(){

        if(gatt == null){

            if(fpCallback != null){
                fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
            }

            if(faceCallback != null){
                faceCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
            }


            return;
        }

        if(ackHandler != null) {
            throw null;
        }
    }

    /**
     * The session is given the current lock and connected addresses before start, so it runs
     * against this connection.
     */
    private void reportLockInfo() {

        if(null != authHandler ) {
            authHandler.updateSession(lockMac, connectedAddress);
            authHandler.start();
        }
    }

    private void handleFaceUpdate(BasePayload payload) {
        Logger2.forTag("LKBleManager").debug("handleFaceUpdateResult" + payload);

        // A zero code is success and needs no report. Only failures reach the callback.
        if(payload.getCode() == 0) {
            return;
        }

        if(fpCallback != null) {
            fpCallback.onError(6210, ErrorMessages.getErrorMessage(payload.getCode(), "更新人脸失败"));
        }
    }

    private void handleLockEvent(BasePayload payload) {

        if(ackHandler != null) {
           throw null;
        }
    }


    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static CommandSender getInstance() {
        if (instance == null) {
            synchronized (CommandSender.class) {
                if (instance == null) {
                    instance = new CommandSender();
                }
            }
        }
        return instance;
    }

    private void handleFingerUpdate(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleFingerUpdateResult" + payload);

        if(payload.getCode() == 0) {
            return;
        }

        if(fpCallback != null) {
            fpCallback.onError(6045, ErrorMessages.getErrorMessage(payload.getCode(), "更新指纹失败"));
        }
    }

    /**
     * The raw lock JSON is forwarded to the server, and batteryCallback reports 6048 on upload
     * success or 6049 on any upload failure.
     */
    private void handleGetBattery(BasePayload payload) {
        Logger2.forTag("LKBleManager").debug("handleGetBattery" + payload.getData());

        if(payload.getCode() != 0) {
            historyCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED, "上传历史记录失败");
            return;
        }

        GetBatteryResponse data = new Gson().fromJson(payload.getData(), GetBatteryResponse.class);

        Logger2.forTag("LKBleManager").debug("handleGetBattery response: " + new Gson().fromJson(payload.getData(), JsonObject.class));
        ApiRequests.uploadJsonData(deviceId, new Gson().fromJson(payload.getData(), JsonObject.class), new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger2.forTag("LKBleManager").debug("uploadBattery-----onSuccess");
                batteryCallback.onSuccess(6048, payload.getData());
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Logger2.forTag("LKBleManager").debug("uploadBattery-----error");
                batteryCallback.onError(6049, errMessage);
            }

            @Override
            public void onWrong(int wrongCode, String message) {
                batteryCallback.onError(6049, message);
            }
        });


    }

    private void handleSetRoomInfo(BasePayload payload) {

        // The room info is set only after the lock accepts the previous step. A non-zero code
        // stops the sequence.
        if(payload.getCode() != 0){
            generalCallback.onError(payload.getCode(), ErrorMessages.getErrorMessage(payload.getCode(), "设置房源信息出错"));
            return;
        }

        this.setRoomInfo();
    }



    private void handleOpenLock(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleOpenLock" + payload);

        // On success, the one-shot callback is cleared after firing, so a repeated response does
        // not report twice.
        if(payload.getCode() == 0) {
            // 28: offline open
            if(actionMode == 28){
                if(bindCallback != null) {
                    bindCallback.onSuccess("离线开门成功");
                    bindCallback = null;
                }

            }else  {
                if(generalCallback != null) {
                    generalCallback.onSuccess(Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS, "开锁成功");
                }
                generalCallback = null;
            }

            bindInProgress = true;

            uploadLog("connectionLog - open lock success",1,"开锁成功","open lock success -- onSuccess","open lock success -- onError ","open lock success -- onWrong ");

            return;
        }

        int errCode = 1;

        // Lock code 16409 is reported as an invalid access token and a new key is fetched. Every
        // other failure code is reported as 1.
        if(payload.getCode() == 16409) {
            errCode = Constants.YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID;
            fetchBleKey();
        }

        uploadLog("connectionLog - connect success, open lock fail",2,"errCode:" + errCode,"connect success, open lock fail -- onSuccess","connect success, open lock fail -- onError ","connect success, open lock fail -- onWrong ");

        // actionMode 28 is the offline open, which reports through bindCallback instead of
        // generalCallback.
        if(actionMode == 28) {
            bindCallback.onError(5034,  "离线开门失败：" + errCode);
        } else {
            if(generalCallback != null) {
                Logger2.forTag("LKBleManager").debug("开锁失败，开始回调");
                generalCallback.onError(errCode, "开锁失败");
            }

            generalCallback = null;
        }
    }


    private void handleOtaResponse(BasePayload payload) {
        Logger2.forTag("LKBleManager").debug("handle ota response action mode: " + actionMode + ", callback: " + upgradeSender);

        // actionMode 37 forwards every response to the upgrade manager, and 38 handles a cancel
        // request. Responses in other modes are ignored.
        if(actionMode == 37) {
            if(upgradeSender != null) {
               upgradeSender.onDeviceResponse(payload);
            }
        }else if(actionMode == 38){

            if(cancelOtaCallback == null){
                return;
            }

            if(payload.getCode() == 0){
                cancelOtaCallback.onSuccess("canceling the firmware upgrade succeeded");
            }else {
                cancelOtaCallback.onError(6104, "failed to cancel the firmware upgrade.");
            }
        }
    }

    private void handleSetLongLink(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleSetLongLink" + payload);

        // A non-zero lock code is reported through generalCallback. Success goes to
        // connectCallback.
        if(payload.getCode() != 0) {
            generalCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, ErrorMessages.getErrorMessage(payload.getCode(), "设置长连接失败"));
            return;
        }

        if(connectCallback != null) {
            connectCallback.onSuccess( "设置长连接成功");
        }
    }

    private void handleSyncHistoryEvents(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleSyncHistoryEvents" + payload);
        if(payload.getCode() != 0 ) {
            historyCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED, "上传历史记录失败");
            return;
        }

        if(TextUtils.isEmpty(payload.getData())) {
            historyCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED, "上传历史记录失败");
            return;
        }

        GetHistoryResponse response = new GetHistoryResponse();

        try {
            JSONArray array = new JSONArray(payload.getData());
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add((String) array.get(i)); // 获取字符串的数组值
            }

            response.setData(list);
        } catch (JSONException e) {
            Logger2.forTag("LKBleManager").debug("JSONException");
        }

        List<String> dataBuff = response.getData();

        // historyRecords keeps growing across packages. Every record that arrives is kept until
        // the final package is handled.
        historyRecords.addAll(dataBuff);

       // a short package means the last one has arrived
       if(dataBuff.size() <  maxConnectRetries) {

            Logger2.forTag("LKBleManager").debug("全部完成，最后一个包的长度"+ dataBuff.size());

           // Only actionMode 6 gets the onStage report, but syncOpenHistory runs after the last
           // package in every mode.
           if(actionMode == 6){
               if(historyCallback != null) {
                   historyCallback.onStage(Constants.YD_BLE_ERROR_CODE_SUCCESS, "同步历史记录成功");
               }
           }

           syncOpenHistory();

        } else {

            long currentTime = 0;

            // the last 8 hex digits of each record hold its time
            for(int i = 0; i < historyRecords.size(); i++) {
                String st = historyRecords.get(i).substring(historyRecords.get(i).length() - 8);
                long value=Long.parseLong(st,16);

                if(currentTime < value) {
                    currentTime = value;
                }

            }


            Logger2.forTag("LKBleManager").debug("本次大包同步完成，再请求下个大包,currentTime" + currentTime);

            // The anonymous Runnable can only capture an effectively final local, so the loop
            // result is copied here.
            long time = currentTime;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncHistoryEvents(time);
                }
            }, 300);
        }
    }

    private void handleSyncKeyList(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleSyncKeyList" + payload);

        // The body is parsed before the code is checked so that keyType is available for error
        // routing. If handleSyncError returns false, processing continues with this payload.
        SyncKeyListResponse listResponse = new Gson().fromJson(payload.getData(), SyncKeyListResponse.class);

        String keyType = listResponse.getKeyType();

        if(payload.getCode() != 0) {

            if(this.handleSyncError(payload.getCode(), keyType, null)) {
                return;
            }
        }

        String packageInfo = listResponse.getPackageInfo();

        if(TextUtils.isEmpty(packageInfo)) {

            if(this.handleSyncError(payload.getCode(), keyType, null)) {
                return;
            }
        }

        // packageInfo has the form "total-current". For "3-1", the total is 3 and this is package
        // 1. Package 1 clears the list so a new sync never appends to an old one.
        String[] items = packageInfo.split("-");

        int totalSize = Integer.parseInt(items[0]);
        int packageSize = Integer.parseInt(items[1]);

        if(Objects.equals(keyType, "fp")) {
            if(packageSize == 1) {
                fingerLists.clear();
            }

            // A total of 0 means the lock holds no keys of this type, so the list is emptied
            // instead of extended.
            if(totalSize != 0) {
                fingerLists.addAll(listResponse.getList());
            } else {
                fingerLists.clear();
            }
        } else if(Objects.equals(keyType, "face")) {
            if(packageSize == 1) {
                faceIds.clear();
            }

            if(totalSize != 0) {
                faceIds.addAll(listResponse.getList());
            } else {
                faceIds.clear();
            }
        } else if(Objects.equals(keyType, "pwd")) {
            if(packageSize == 1) {
                mTimeLists.clear();
            }
            if(totalSize != 0) {
                mTimeLists.addAll(listResponse.getList());
            } else {
                mTimeLists.clear();
            }
        }

        // all packages received
        if(packageSize >= totalSize) {

            if(Objects.equals(keyType, "fp")) {
                uploadFingerList();

            } else if(Objects.equals(keyType, "face")) {
                uploadFaceList();

            } else if(Objects.equals(keyType, "pwd")) {
                this.syncPwdListToServer();
            }
        }
    }

    private void handleUpdatePwd(BasePayload payload) {
        Logger2.forTag("LKBleManager").debug("handleUpdatePwd" + payload);

        if (payload.getCode() == 0){
            OptKeyResponse response = new Gson().fromJson(payload.getData(), OptKeyResponse.class);
            SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
            // deviceId must be a decimal integer string, or parseInt throws NumberFormatException.
            requestInfo.setDeviceId(Integer.parseInt(deviceId));
            requestInfo.setName(passwordInfo.getName());
            // operateMode 1 maps to server operation 5 and operateMode 2 maps to operation 4. Any
            // other mode maps to operation 3.
            if (operateMode == 1) {
                requestInfo.setOperation(5);
            } else if (operateMode == 2) {
                requestInfo.setOperation(4);
            } else {
                requestInfo.setOperation(3);
            }
            requestInfo.setPasswordId(response.getKeyId());

            // Optional fields are copied only when set, so null values never overwrite the
            // request's defaults.
            if (passwordInfo.getPermission() != null) {
                requestInfo.setPermission(passwordInfo.getPermission());
            }
            if (passwordInfo.getBack_rent_remind() != null) {
                requestInfo.setBack_rent_remind(passwordInfo.getBack_rent_remind());
            }
            if (passwordInfo.getPeriodLimit() != null) {
                requestInfo.setPeriodLimit(passwordInfo.getPeriodLimit());
            }
            synchronizePwdById(requestInfo, 4);
        }else {
            if (operatePwdCallback != null) {
                operatePwdCallback.onError(6315, ErrorMessages.getErrorMessage(payload.getCode(), "密码更新失败"));
            }
        }
    }

    private void requestKeyList() {


        ApiRequests.fetchJsonArray(deviceId, new HttpInterface.NetCallback<JsonArray>() {
            @Override
            public void onSuccess(JsonArray jsonArray) {
                // An empty or null array from the server is ignored and fires no callback.
                if(jsonArray != null && jsonArray.size() > 0) {
                    setNetLinkInfo(jsonArray);
                }
            }


            @Override
            public void onError(int errCode, String errMessage) {
                // Network errors are reported only in actionMode 39. In other modes they are
                // dropped.
                if(actionMode == 39) {
                    if(generalCallback != null) {
                        generalCallback.onError(errCode, errMessage);
                    }
                }
            }

            @Override
            public void onWrong(int wrongCode, String message) {
                if(actionMode == 39) {

                    if(generalCallback != null) {
                        generalCallback.onError(wrongCode, message);
                    }
                }
            };
        });
    }

    private void requestServerTime() {

        ApiRequests.fetchOpenDoorHistoryAll(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo data) {
                // The lock clock is set from the server's time, not the phone's.
                if(data != null) {
                    long serverTime = data.getTime();
                    Logger2.forTag("LKBleManager").debug("从服务器获取时间成功" + serverTime);
                    syncTime(serverTime);
                }

            }

            @Override
            public void onError(int errCode, String errMessage) {

                // In actionMode 39, errors go to generalCallback. Other modes report them to
                // actionCallback as 6051.
                if(actionMode == 39) {
                    if(generalCallback != null) {
                        generalCallback.onError(errCode, errMessage);
                    }

                    return;
                }

                actionCallback.onError(6051, errMessage);

            }

            @Override
            public void onWrong(int wrongCode, String message) {
                if(actionMode == 39) {
                    if(generalCallback != null) {
                        generalCallback.onError(wrongCode, message);
                    }

                    return;
                }

                actionCallback.onError(6051, message);

            }

        });
    }

    private void resetBleKey() {

        // The key is removed from memory, the key store and the disk cache before refetching, so a
        // stale key cannot be picked up again.
        bleKeyInfo = null;

        bleKeyStore.removeBleKey(uuid);
        DiskCache cache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        if(cache !=null) {
            BleKeyInfo keyInfo = (BleKeyInfo) cache.getObject(uuid);

            if(keyInfo != null) {
                cache.remove(uuid);
            }

        }

        Logger2.forTag("LKBleManager").debug("从服务器上没有获取到蓝牙钥匙，开始reset");

        ApiRequests.fetchBleKeyInfo(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
            @Override
            public void onSuccess(BleKeyInfo data) {

                Logger2.forTag("LKBleManager").debug("reset bleKey 成功:");


                try {
                    String dkey = secretKey;

                    // Token and AES secret arrive encrypted with secretKey and are stored
                    // decrypted.
                    String token = AesUtil.decrypt(data.getToken(), dkey);
                    data.setToken(token);

                    String aesSecret = AesUtil.decrypt(data.getAesSecret(), dkey);
                    data.setAesSecret(aesSecret);

                    bleKeyInfo = data;
                    bleKeyStore.saveBleKey(data);

                    if(gatt != null && connected) {
                        Logger2.forTag("LKBleManager").debug("start connect Gatt, mCurGatt is connected");

                        // If the live connection is to the key's device, the action is sent at
                        // once. Otherwise the link is dropped and a scan starts, with
                        // needReconnect set.
                        boolean sameDevice = CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac);

                        if(sameDevice) {
                            dispatchAction(1);
                        }else {
                            if(gatt != null){
                                gatt.disconnect();
                                needReconnect = true;
                            }
                            startScanTask();
                        }
                    }else {
                        Logger2.forTag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                        startScanTask();

                        needReconnect = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                if(generalCallback != null) {
                    generalCallback.onError(errCode, errMessage);
                }
                Logger2.forTag("LKBleManager").debug(errMessage);

            }

            @Override
            public void onWrong(int wrongCode, String message) {
                if(generalCallback != null) {
                    generalCallback.onError(wrongCode, message);
                }
                Logger2.forTag("LKBleManager").debug(message);

            }

        });
    }


    /**
     * Nothing happens without a target. The device is looked up by address on the adapter and
     * connected 50 ms later on the handler, and gatt is assigned there.
     */
    private void connectGattDelayed() {
        if(targetDevice == null) {
            return;
        }

        final BluetoothDevice remoteDevice =
                bluetoothAdapter.getRemoteDevice(targetDevice.getAddress());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatt = connectGatt(remoteDevice);
            }
        }, 50);
    }



    private void sendBatchOptKeyCommand() {


        Logger2.forTag("LKBleManager").debug("sendGetFingerPrintListFromLockCommand");

        BatchOptKeyRequestInfo request = new BatchOptKeyRequestInfo();
        request.setMethod("batch_opt_key");

        request.setReqid( com.norbetro.ydbleapi.request.RequestIdGenerator.getInstance().nextRequestId());

        BatchOptKeyRequestInfo.Params params = new BatchOptKeyRequestInfo.Params();

        if(batchKeyInfo.getPermission() != null) {
            params.setPermission(batchKeyInfo.getPermission());
        }

        if(batchKeyInfo.getBackRentRemind() != null) {
            // Only the value 2 means true here. Any other non-null value sends false.
            params.setBackRentRemind(batchKeyInfo.getBackRentRemind() == 2);
        }

        if(batchKeyInfo.getIsFreeze() != null) {
            params.setIsFreeze(batchKeyInfo.getIsFreeze() == 2);
        }

        if(batchKeyInfo.getKeyIdCnt() != null) {
            params.setKeyIdCnt(batchKeyInfo.getKeyIdCnt());
        }

        params.setKeyIdList(batchKeyInfo.getKeyIdList());

        if(batchKeyInfo.getKeyType() != null) {
            params.setKeyType(batchKeyInfo.getKeyType());
        }

        if(batchKeyInfo.getOption() != null) {
            params.setOption(batchKeyInfo.getOption());
        }

        if(batchKeyInfo.getState() != null) {
            params.setState(batchKeyInfo.getState());
        }

        request.setParams(params);

        // Kept in batchKeyRequest so the response handler can match it to the request sent.
        batchKeyRequest = request;

        Gson gson = new Gson();
        String payload = gson.toJson(request);

        // The lock MAC is encoded with the platform default charset and sent alongside the JSON
        // payload.
        dispatchPayload(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), payload));

    }

}
