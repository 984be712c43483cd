package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.request.DeleteKeyRequestInfo;
import com.norbetro.ydbleapi.request.RequestIdGenerator;
import com.norbetro.ydbleapi.request.SyncTimeRequestInfo;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BasePayloadDeviceActive;
import com.norbetro.ydbleapi.response.BaseResponse;
import com.norbetro.ydbleapi.response.ConfigWifiResponse;
import com.norbetro.ydbleapi.response.DevInfoResponse;
import com.norbetro.ydbleapi.response.OptKeyResponse;
import com.norbetro.ydbleapi.response.RegisterSubDeviceResponse;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.ErrorMessages;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.util.MainThreadHandler;
import java.util.Map;
import java.util.Objects;

public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {
    public String deviceId;
    public String secretKey;
    public Context context;
    private String uuid;
    private String bleMac;
    public String deviceName;

    private Handler handler;
    private BluetoothGatt gatt;
    private byte[] aesKey;
    private static DeviceInfoManager bleKeyStore;

    private boolean batteryQuery;
    private boolean needReconnect;
    private BluetoothDevice bluetoothDevice;
    private String lockMac;
    private int connectState;
    private int connectRetries;
    private int connectRetries2;
    private int actionCode;
    private LockPasswordInfo passwordInfo;
    private Gson gson;
    private boolean isPwdSync;

    private Map<String, Object> extraParams;

    private BleKeyInfo bleKeyInfo;

    private DiskCache bleKeyCache;

    private BleKeyInfo cachedKeyInfo;

    private LockConfigInfo lockConfig;

    private YDBleCallback.GeneralCallback generalCallback;

    private YDBleCallback.BindLockCallback bindLockCallback;
    private YDBleCallback.OperatePwdCallback operatePwdCallback;
    private YDBleCallback.HistoryCallback historyCallback;
    private YDBleCallback.GeneralCallback batteryCallback;
    private YDBleCallback.GeneralCallback connectCallback;
    private YDBleCallback.GeneralCallback deleteCallback;
    private YDBleCallback.OperateFpCallback fpCallback;
    private YDBleCallback.OperateFaceCallback faceCallback;
    private YDBleCallback.GeneralCallback cancelOtaCallback;

    private YDBleCallback.GeneralCallback bindStateCallback;

    private YDBleCallback.GeneralCallback configCallback;

    private YDBleCallback.OperateNFCCallback nfcCallback;

    private YDBleCallback.GeneralCallback firmwareCallback;

    private YDBleCallback.GeneralCallback roomInfoCallback;

    private boolean keyUpdatePending;

    private static int batchSize = 1;

    private String lockName2;
    private static int bindSerial = -1;
    private static BleApiClient httpClient = new BleApiClient();

    private void handleAddPwd(BasePayload basePayload) {
        Logger2.get("LKBleManager").info("handleAddPwd" + basePayload);
        if (basePayload.getCode() == 0) {
            //同步密码列表
            OptKeyResponse optKeyResponse = new Gson().fromJson(basePayload.getData(), OptKeyResponse.class);
            SyncPwdByIdRequestInfo syncPwdByIdRequestInfo = new SyncPwdByIdRequestInfo();
            syncPwdByIdRequestInfo.setDeviceId(Integer.parseInt(deviceId));
            syncPwdByIdRequestInfo.setName(passwordInfo.getName());
            syncPwdByIdRequestInfo.setOperation(1);
            syncPwdByIdRequestInfo.setPasswordId(optKeyResponse.getKeyId());
            if (passwordInfo.getPermission() != null) {
                syncPwdByIdRequestInfo.setPermission(passwordInfo.getPermission());
            }
            if (passwordInfo.getBack_rent_remind() != null) {
                syncPwdByIdRequestInfo.setBack_rent_remind(passwordInfo.getBack_rent_remind());
            }
            if (passwordInfo.getPeriodLimit() != null) {
                syncPwdByIdRequestInfo.setPeriodLimit(passwordInfo.getPeriodLimit());
            }
            synchronizePwdById(syncPwdByIdRequestInfo, 2);
        } else {
            if (operatePwdCallback != null) {
                operatePwdCallback.onError(6311, ErrorMessages.getErrorMessage(basePayload.getCode(), "密码添加失败"));
            }
        }
    }

    @Override
    public void setPermissionByCode(final Context context, String uuid, String lockName, String needToAddPhoneNumber, YDPermission ydPermission, final YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api sendBleKey2User-------------");
        this.context = context;
        this.uuid = uuid;
        this.lockName2 = lockName;
        String permission = new Gson().toJson(ydPermission);
        httpClient.updateUserPermission(context, uuid, lockName, needToAddPhoneNumber, permission, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... result) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String response) {
                callback.onError(code, response);
            }

            @Override
            public void onWrong(String response) {

            }
        });
    }

    private BluetoothGatt connectGatt(BluetoothDevice bluetoothDevice) {
        Logger2.get("LKBleManager").info("-------------开始连接--------------");
        if (!isBluetoothEnabled()) {
            Logger2.get("LKBleManager").info("connectGatt ble is disable");
            return null;
        }

        if (bluetoothDevice == null) {
            Logger2.get("LKBleManager").info("connectGatt device is null");
            return null;
        }
        this.bluetoothDevice = bluetoothDevice;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = bluetoothDevice.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = bluetoothDevice.connectGatt(context, false, new GattCallback());
            }
        } catch (Exception e) {
            Logger2.get("LKBleManager").info("ble connect exception: " + e);
            onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
        }
        return gatt;
    }

    private void requestSeed(DevInfoResponse devInfoResponse) {
        ApiRequests.registerSubDevice(deviceId, devInfoResponse, new HttpInterface.NetCallback<RegisterSubDeviceResponse>() {
            @Override
            public void onSuccess(RegisterSubDeviceResponse result) {
                deviceName = result.getSeed();
                if (TextUtils.isEmpty(deviceName)) {
                    if (generalCallback != null) {
                        generalCallback.onError(-1, "seed is empty");
                    }
                    return;
                }
                sendGetDevServerCommand();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (actionCode == 39) {
                    if (generalCallback != null) {
                        generalCallback.onError(errorCode, errorMsg);
                    }
                }
            }

            @Override
            public void onWrong(int errorCode, String reason) {
                if (actionCode == 39) {
                    if (generalCallback != null) {
                        generalCallback.onError(errorCode, reason);
                    }
                }
            }
        });
    }

    private void configWifi(String data) {
        ConfigWifiResponse configWifiResponse = new Gson().fromJson(data, ConfigWifiResponse.class);
        ApiRequests.uploadWifiConfig(deviceId, configWifiResponse, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                dispatchActionMode();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                dispatchActionMode();
            }

            @Override
            public void onWrong(int errorCode, String reason) {
                dispatchActionMode();
            }
        });

    }


    @Override
    public void queryLockState(Context context, String macAddress, String uuid, YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api getConfigFromLock ------------");
        this.context = context;
        bleMac = macAddress;
        this.uuid = uuid;
        configCallback = callback;
        connectForAction(32);
    }

    private void syncTime(long timeStamp) {
        SyncTimeRequestInfo syncTimeRequestInfo = new SyncTimeRequestInfo();
        syncTimeRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        syncTimeRequestInfo.setMethod("synctime");
        SyncTimeRequestInfo.SyncTime syncTime = new SyncTimeRequestInfo.SyncTime();
        syncTime.setTime(timeStamp / 1000);
        syncTime.setTimeZone("800");
        syncTimeRequestInfo.setParams(syncTime);
        byte[] cbor = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(syncTimeRequestInfo));
        writeBytes(cbor);
    }

    private void deleteFace(int faceId) {
        Logger2.get("LKBleManager").info("发送sendDeleteFingerPrintCommand");

        DeleteKeyRequestInfo deleteKeyRequestInfo = new DeleteKeyRequestInfo();
        deleteKeyRequestInfo.setMethod("delete_face");
        deleteKeyRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        DeleteKeyRequestInfo.Params params = new DeleteKeyRequestInfo.Params();
        params.setKeyId(faceId);
        deleteKeyRequestInfo.setParams(params);
        byte[] cbor = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(deleteKeyRequestInfo));
        writeBytes(cbor);
    }


    private void uploadLog(final String s, final int type, final String log, final String successMsg, final String failedMsg, final String wrongMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.get("LKBleManager").debug(s);
                ApiRequests.uploadConnectionLog(uuid, type, connectRetries2, 0, log, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Logger2.get("LKBleManager").log((Object) (successMsg));
                        connectRetries = 0;
                        connectRetries2 = 0;
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Logger2.get("LKBleManager").log((Object) (failedMsg + errorCode + " " + errorMsg));
                    }

                    @Override
                    public void onWrong(int errorCode, String reason) {
                        Logger2.get("LKBleManager").log((Object) (wrongMsg + errorCode + " " + reason));
                    }
                });
            }
        });
    }

    private void handleAddBleKey(BasePayload basePayload) {
        Logger2.get("LKBleManager").info("handleAddBleKey" + basePayload);
        if (basePayload.getCode() == 0 || basePayload.getCode() == 16402) {
            Logger2.get("LKBleManager").info("添加完蓝牙钥匙后，更新钥匙状态");
            ApiRequests.fetchStringByKey(deviceId, new HttpInterface.NetCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Logger2.get("LKBleManager").log((Object) ("开门更新蓝牙钥匙状态成功"));
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Logger2.get("LKBleManager").log((Object) ("开门更新蓝牙钥匙状态失败"));
                    if (actionCode != 28) {
                        Logger2.get("LKBleManager").log((Object) ("离线开门     更新蓝牙钥匙状态失败"));
                        if (generalCallback != null) {
                            generalCallback.onError(errorCode, errorMsg);
                        }
                    }
                }

                @Override
                public void onWrong(int errorCode, String reason) {
                    Logger2.get("LKBleManager").log((Object) ("开门更新蓝牙钥匙状态失败"));
                }
            });
            if (actionCode == 28) {
                cachedKeyInfo.setUsed(1);
                bleKeyCache.put(uuid, cachedKeyInfo);
                Logger2.get("LKBleManager").info("onffline open trans_key is not null ");
                if (keyUpdatePending) {
                    sendChallengeCodeCommand();
                } else {
                    sendUnlockCommand();
                }
            } else {
                Logger2.get("LKBleManager").info("handleAddBleKey mBleKey=" + bleKeyInfo);
                bleKeyInfo.setUsed(1);
                bleKeyStore.saveBleKey(bleKeyInfo);
                sendUnlockCommand();
                DiskCache cache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                BleKeyInfo cachedKeyInfo = (BleKeyInfo) cache.getObject(uuid);
                if (cachedKeyInfo != null) {
                    cachedKeyInfo.setUsed(1);
                    cachedKeyInfo.setToken(bleKeyInfo.getToken());
                    cachedKeyInfo.setAesSecret(bleKeyInfo.getAesSecret());
                    DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber()).put(uuid, cachedKeyInfo);
                }
            }
        } else {
            if (generalCallback != null) {
                generalCallback.onError(6027, ErrorMessages.getErrorMessage(basePayload.getCode(), "蓝牙钥匙开锁失败"));
            }
        }
    }

    private int receiveData(final byte[] data) {
        Logger2.get("LKBleManager").debug(" receiveData");
        byte[] key = null;
        if (aesKey != null && aesKey.length > 0) {
            key = aesKey;
        } else {
            if (!TextUtils.isEmpty(lockMac)) {
                key = lockMac.getBytes();
            }
        }
        final BaseResponse response = BleCommandBuilder.parseCborResponse(data, key);
        if (response == null) {
            Logger2.get("LKBleManager").debug(" response parse cbor fail");
            return -1;
        }
        Logger2.get("LKBleManager").debug("response parse cbor result(1):" + new Gson().toJson(response) + " classname:" + response.getClass().getSimpleName());
        Logger2.get("LKBleManager").debug("response instanceof BasePayload" + (response instanceof BasePayload));
        Logger2.get("LKBleManager").debug("response instanceof BasePayloadDeviceActive" + (response instanceof BasePayloadDeviceActive));
        if (response instanceof BasePayload) {
            Logger2.get("LKBleManager").debug(" handle BasePayload " + new Gson().toJson(response));
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    BasePayload basePayload = (BasePayload) response;
                    dispatchPayload2(basePayload, data);
                }
            });

        } else if (response instanceof BasePayloadDeviceActive) {
            Logger2.get("LKBleManager").debug(" handle BasePayloadDeviceActive " + new Gson().toJson(response));
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger2.get("LKBleManager").debug(" handle BasePayloadDeviceActive ");
                    handleAddKeyResult(deviceId, (BasePayloadDeviceActive) response, data);
                }
            });
        }
        return 0;
    }

    @Override
    public void deletePassword(Context context, String uuid, YDBleCallback.OperatePwdCallback operatePwdCallback) {
        Logger2.get("LKBleManager").info("call api getPasswordsFromServer----------");
        this.context = context;
        this.uuid = uuid;
        this.operatePwdCallback = operatePwdCallback;
        isPwdSync = true;
        clearPasswords(context, uuid, operatePwdCallback);
    }

    @Override
    public void unbindFace(Context context, String uuid, String deviceId, String macAddress, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void getLockParams(Context context, String bleMac, String uuid, Map<String, Object> extraParams, final YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api addPwd2Lock----------mac :" + bleMac + ",uuid:" + uuid + ",keyInfo:" + this.gson.toJson(extraParams));
        this.needReconnect = true;
        this.context = context;
        this.bleMac = bleMac;
        this.uuid = uuid;
        this.extraParams = extraParams;
        this.generalCallback = callback;
        connectForAction(52);
    }

    @Override
    public void disconnectLock(Context context, String macAddress, YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api connectLock------------,mac" + macAddress);
        this.context = context;
        this.bleMac = macAddress;
        this.batteryQuery = true;
        connectCallback = callback;
        setActionMode(17);
        startScanTask();
    }

    @Override
    public void unbindFingerprint(Context context, String uuid, String deviceId, String macAddress, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    private void getEncryptKey(Context context, String macAddress) {
        ApiRequests.fetchDefaultValue(new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger2.get("LKBleManager").debug("get encryptKey success");
                secretKey = result;
                fetchKeyFromServer();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger2.get("LKBleManager").info("获取encryptkey失败" + errorCode + " - " + errorMsg);
            }

            @Override
            public void onWrong(int errorCode, String reason) {
                Logger2.get("LKBleManager").info("获取encryptkey失败");
            }
        });
    }

    private void notifyAllError(int errorCode, String errorMsg){
        if (bindLockCallback != null) {
            bindLockCallback.onError(errorCode, errorMsg);
        }
        if (generalCallback != null) {
            generalCallback.onError(errorCode, errorMsg);
        }
        if (operatePwdCallback != null) {
            operatePwdCallback.onError(errorCode, errorMsg);
        }
        if (historyCallback != null) {
            historyCallback.onError(errorCode, errorMsg);
        }
        if (batteryCallback != null) {
            batteryCallback.onError(errorCode, errorMsg);
        }
        if (connectCallback != null) {
            connectCallback.onError(errorCode, errorMsg);
        }
        if (deleteCallback != null) {
            deleteCallback.onError(errorCode, errorMsg);
        }
        if (fpCallback != null) {
            fpCallback.onError(errorCode, errorMsg);
        }
        if (faceCallback != null) {
            faceCallback.onError(errorCode, errorMsg);
        }

        if (nfcCallback != null) {
            nfcCallback.onError(errorCode, errorMsg);
        }

        if (firmwareCallback != null) {
            firmwareCallback.onError(errorCode, errorMsg);
        }
        if (bindStateCallback != null) {
            bindStateCallback.onError(errorCode, errorMsg);
        }
    }

    // An error code of -1 passes the reason through unchanged.
    private boolean handleSyncError(int errorCode, String syncType, String reason) {
        if (fpCallback != null && Objects.equals(syncType, "fp")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步指纹列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            fpCallback.onError(6021, reason);
            return true;
        }
        if (faceCallback != null && Objects.equals(syncType, "face")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步人脸列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            faceCallback.onError(6205, reason);
            return true;
        }
        if (operatePwdCallback != null && Objects.equals(syncType, "pwd")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步密码列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            operatePwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, reason);
            return true;
        }

        if (nfcCallback != null && Objects.equals(syncType, "nfc")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步NFC列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            nfcCallback.onError(6062, reason);
            return true;
        }

        if (nfcCallback != null && Objects.equals(syncType, "black_nfc")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步NFC黑名单列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            nfcCallback.onError(6063, reason);
            return true;
        }
        return false;
    }
}
