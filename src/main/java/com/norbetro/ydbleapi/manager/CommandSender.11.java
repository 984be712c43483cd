package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.V2SessionKeyInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.CacheLockInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.request.RequestIdGenerator;
import com.norbetro.ydbleapi.request.SetSessionKeyRequestInfo;
import com.norbetro.ydbleapi.response.DevInfoResponse;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one GATT connection and one pending callback per kind of operation, so a second call of
 * the same kind replaces the earlier callback before it has fired.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {

    private final String tag;
    public Context context;
    //BLE服务
    private BluetoothGattService gattService;
    //BLE交互特征码
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGatt gatt;
    //连接状态
    private boolean connected;
    private int actionMode;
    private String lockMac;
    private boolean needReconnect;
    private BluetoothDevice bluetoothDevice;
    //修改锁密码回调
    private YDBleCallback.OperatePwdCallback operatePwdCallback;
    private YDBleCallback.GeneralCallback configCallback;
    //读取状态 回调
    private YDBleCallback.GeneralCallback readCallback;
    //NFC回调
    private YDBleCallback.OperateNFCCallback nfcCallback;
    //房卡信息回调
    private YDBleCallback.GeneralCallback roomInfoCallback;
    private int mtu;
    private Handler handler;
    private String connectedAddress;
    private String bleMac;
    private String uuid;
    private LockConfigInfo lockConfig;
    //NFC 列表
    private List<List<String>> nfcKeyList;
    public String deviceId;
    private byte[] lastResponseBytes;

    private boolean batteryQuery;
    OtaManager upgradeSender;
    PassThroughManager authHandler;
    private boolean connecting;

    public static int maxConnectRetries = 20;
    private byte[] aesKey;
    private Gson gson;
    private DiskCache bleKeyCache;
    private static int bindSerial = -1;

    /**
     * Builds a set_sessionkey request with a fresh request id, encodes the JSON with the given
     * aesKey and queues it for the lock; an encoding failure is only printed and nothing is sent.
     */
    private void sendSessionKeyCommand(String sessionkey, final byte[] aesKey, final int key_auth) {
        try {
            Logger2.get("LKBleManager").info("sendSessionKeyCommand----key_auth " + key_auth);
            SetSessionKeyRequestInfo request = new SetSessionKeyRequestInfo();
            SetSessionKeyRequestInfo.SessionKey data = new SetSessionKeyRequestInfo.SessionKey();
            // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
            byte[] session_key_raw = sessionkey.getBytes();
            byte[] base64Raw = StringCodec.encode(session_key_raw, "utf-8");
            data.setSessionkey(base64Raw);
            data.setKey_auth(key_auth);
            request.setParams(data);
            request.setReqid(RequestIdGenerator.getInstance().nextRequestId());
            request.setMethod("set_sessionkey");
            String json = new Gson().toJson(request);
            byte[] bytes = BleCommandBuilder.encodeEchoCbor(aesKey, json);
            writeBytes(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the session key and AES key for this device and MAC; both are stored even when
     * nothing is sent to the lock.
     */
    private void getSessionKeyFromServer(final int actionModeTemp, String mac) {
        ApiRequests.fetchV2SessionKey(deviceId, mac, new HttpInterface.NetCallback<V2SessionKeyInfo>() {
            @Override
            public void onSuccess(V2SessionKeyInfo v2SessionKeyInfo) {
                Logger2.get("LKBleManager").debug("getSessionKeyFromServer： permission " + v2SessionKeyInfo.getPermission());
                // The session key is kept in lockMac, which sendPassThroughCmd later passes to
                // PassThroughManager.
                lockMac = v2SessionKeyInfo.getSession_key();
                aesKey = Base64.decode(v2SessionKeyInfo.getAes_key(), Base64.DEFAULT);
                Logger2.get("LKBleManager").debug("getSessionKeyFromServer 成功");
                // Only action mode 1 with a live gatt pushes the key to the lock straight away;
                // otherwise it is only cached in the fields.
                if (actionModeTemp == 1 && gatt != null) {
                    sendSessionKeyCommand(v2SessionKeyInfo.getSession_key(), aesKey, v2SessionKeyInfo.getPermission());
                }
            }

            @Override
            public void onError(int ret_code, String desc) {
                notifyAllError(ret_code, desc);
            }

            @Override
            public void onWrong(int ret_code, String desc) {
                notifyAllError(ret_code, desc);
            }
        });

    }

    /**
     * Reports the server upload that follows a password change already applied on the lock; mode 2
     * is add, 3 delete and 4 update, and any other mode gets no success callback.
     */
    private void synchronizePwdById(SyncPwdByIdRequestInfo pwdInfo, final int syncActionMode) {
        ApiRequests.syncPwdById(deviceId, pwdInfo, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Logger2.get("LKBleManager").debug("synchronizeByPwdid： onSuccess");
                if (operatePwdCallback != null) {
                    switch (syncActionMode) {
                        case 2:
                            // Add
                            operatePwdCallback.onSuccess("添加密码成功，上传服务器成功");
                            break;
                        case 3:
                            // Delete
                            operatePwdCallback.onSuccess("删除密码成功，上传服务器成功");
                            break;
                        case 4:
                            // Update
                            operatePwdCallback.onSuccess("更新密码成功, 上传密码到服务器成功");
                            break;
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
                Logger2.get("LKBleManager").debug("synchronizeByPwdid： onError" + code + ",error" + error);
                notifyPwdOperateResult(code, syncActionMode);
            }

            @Override
            public void onWrong(int code, String error) {
                Logger2.get("LKBleManager").debug("synchronizeByPwdid： onWrong" + code + ",error" + error);
                notifyPwdOperateResult(code, syncActionMode);
            }
        });
    }

    /**
     * The server's error code is dropped and replaced by a fixed code per mode (6311, 6313, 6315);
     * the message says the lock change succeeded and only the upload failed.
     */
    private void notifyPwdOperateResult(int code, int syncActionMode) {
        switch (syncActionMode) {
            case 2:
                if (operatePwdCallback != null) {
                    operatePwdCallback.onError(6311, "添加密码成功, 上传密码到服务器失败");
                }
                break;
            case 3:
                if (operatePwdCallback != null) {
                    operatePwdCallback.onError(6313, "删除密码成功, 上传密码到服务器失败");
                }
                break;
            case 4:
                if (operatePwdCallback != null) {
                    operatePwdCallback.onError(6315, "更新密码成功, 上传密码到服务器失败");
                }
                break;
        }
    }

    @Override
    public void syncTimestamps(Context context, String cloudId, HashMap<String, Long> validTimes, final YDBleCallback.GeneralCallback callback) {
        if (validTimes != null) {
            // At most 10 entries are accepted; an empty map passes and is sent with an empty list.
            if (validTimes.size() > 10) {
                callback.onError(5025, "缓存失败：缓存总个数超过10个");
                return;
            }

            List<String> bindKey = new ArrayList<>();
            Set<String> keys = validTimes.keySet();
            for (String key : keys) {
                long time = validTimes.get(key);
                // Each duration must lie within 3 to 30 days in seconds, i.e. 259200 to 2592000
                // inclusive; one bad entry rejects the whole call with 5026.
                if (time < (3 * 24 * 60 * 60) || time > (30 * 24 * 60 * 60)) {
                    callback.onError(5026, "缓存失败：设置的有效时长不在有效范围内");
                    return;
                }
                bindKey.add(key);
            }

            // The cache is opened per phone number, so different users keep separate caches.
            bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());

            ApiRequests.fetchCachedLocks(cloudId, bindKey, new HttpInterface.NetCallback<List<CacheLockInfo>>() {
                @Override
                public void onSuccess(List<CacheLockInfo> response) {
                    // A null response ends here without calling the callback.
                    if (response != null) {
                        List<String> deleteCacheUUID = new ArrayList<>();
                        List<BleKeyInfo> bleKeyInfoList = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.size(); i++) {
                                BleKeyInfo bleKeyInfo;
                                CacheLockInfo cacheLockInfo = response.get(i);
                                boolean dark_bind = cacheLockInfo.isDark_bind();
                                boolean is_session_key = cacheLockInfo.isIs_session_key();
                                Logger2.get("LKBleManager").warn("dark_bind = " + dark_bind + "---is_session_key = " + is_session_key);
                                // Only dark-bind or session-key locks take the key data from the
                                // server; others get an empty BleKeyInfo that carries just mac,
                                // uuid and flags.
                                if (dark_bind || is_session_key) {
                                    bleKeyInfo = cacheLockInfo.getBle();
                                } else {
                                    bleKeyInfo = new BleKeyInfo();
                                }
                                bleKeyInfo.setMac(cacheLockInfo.getHardware_info().getMac());
                                bleKeyInfo.setUuid(cacheLockInfo.getUuid());
                                bleKeyInfo.setDark_bind(cacheLockInfo.isDark_bind());
                                bleKeyInfo.setIs_session_key(cacheLockInfo.isIs_session_key());
                                // A uuid in the response that is not a key in validTimes unboxes
                                // null and throws, which the catch below reports as 5027.
                                long timeout = validTimes.get(cacheLockInfo.getUuid());
                                if (timeout == 0) {
                                    timeout = 3 * 24 * 60 * 60L;
                                }
                                long addTime = System.currentTimeMillis() / 1000 + timeout / 1000;

                                bleKeyInfo.setValid_duration(addTime);

                                BleKeyInfo cacheKeyInfo = (BleKeyInfo) bleKeyCache.getObject(cacheLockInfo.getUuid());
                                // For dark-bind keys whose token matches the cached one, a used
                                // mark from either side is kept; matching keys still unused are
                                // queued for server deletion.
                                if (dark_bind) {
                                    if (cacheKeyInfo != null && TextUtils.equals(cacheKeyInfo.getToken(), bleKeyInfo.getToken())) {
                                        if (cacheKeyInfo.getUsed() == 1 || bleKeyInfo.getUsed() == 1) {
                                            bleKeyInfo.setUsed(1);
                                        }

                                        if (bleKeyInfo.getUsed() != 1) {
                                            deleteCacheUUID.add(cacheLockInfo.getUuid());
                                        }
                                    }
                                }
                                bleKeyInfoList.add(bleKeyInfo);
                            }

                            // The cache is cleared only after every entry has been built, so a
                            // failure while building leaves the old cache in place.
                            bleKeyCache.clear();
                            for (int i = 0; i < bleKeyInfoList.size(); i++) {
                                bleKeyCache.put(bleKeyInfoList.get(i).getUuid(), bleKeyInfoList.get(i));
                            }
                        } catch (Exception e) {
                            Logger2.get("LKBleManager").info("exception:" + e);
                            callback.onError(5027, "缓存失败：解析异常");
                            e.printStackTrace();
                            return;
                        }

                        // The deletion upload's result is ignored: the caller gets onSuccess
                        // whether or not it succeeded.
                        if (deleteCacheUUID.size() > 0) {
                            uploadCacheUuids(deleteCacheUUID, new YDBleCallback.GeneralCallback() {
                                @Override
                                public void onError(int errorCode, String message) {
                                    callback.onSuccess();
                                }

                                @Override
                                public void onSuccess(Object... result) {
                                    callback.onSuccess();
                                }
                            });
                        } else {
                            callback.onSuccess();
                        }
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Logger2.get("LKBleManager").info("onError code:" + code + ", error:" + error);
                    callback.onError(5028, "缓存失败：" + error);
                }

                @Override
                public void onWrong(int code, String error) {
                    Logger2.get("LKBleManager").info("onWrong code:" + code + ", error:" + error);
                    callback.onError(5028, "缓存失败：" + error);
                }
            });
        } else {
            callback.onError(5025, "缓存失败：缓存总数为0");
        }
    }

    private void uploadCacheUuids(List<String> uuids, final YDBleCallback.GeneralCallback callback) {
        ApiRequests.deleteCachedLocks(uuids, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                callback.onError(code, error);
            }

            @Override
            public void onWrong(int code, String error) {
                callback.onError(code, error);
            }
        });
    }

    @Override
    public void deleteLocks(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {
        if (bleKeyCache == null) {
            bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }
        List<String> cacheUuids = Arrays.asList(uuids);
        if (cacheUuids != null && cacheUuids.size() > 0) {
            HashMap<String, Boolean> validMap = new HashMap<>();
            for (int i = 0; i < cacheUuids.size(); i++) {
                String uuid = cacheUuids.get(i);
                long validTime = 0L;
                BleKeyInfo bleKeyInfo = (BleKeyInfo) bleKeyCache.getObject(uuid);
                if (bleKeyInfo != null) {
                    validTime = bleKeyInfo.getValid_duration();
                }
                // Valid_duration holds an absolute time in epoch seconds, so it is compared with
                // the current time in seconds.
                if (System.currentTimeMillis() / 1000 < validTime) {
                    validMap.put(uuid, true);
                } else {
                    validMap.put(uuid, false);
                }
            }
            callback.onSuccess(validMap);
        } else {
            callback.onError(5045, "查询有效缓存失败：传入uuids为空");
        }
    }

    private void writeKeyInfoToLock(BleKeyInfo ble) {
        try {
            byte[] consumeBytes = ble.getWrite_raw().getBytes("UTF-8");
            byte[] bytes = StringCodec.decode(consumeBytes);
            writeBytes(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectLock(Context context, String cloudId, YDBleCallback.GeneralCallback success) {
        success.onError(-1, "暂不支持");
    }

    //对ble对象进行operation,这里直接调用底层gatt读取特征值
    private void readGattCharacteristic(String uuidService, String uuidCharacteristic, final YDBleCallback.GeneralCallback stateCallback) {
        readCallback = stateCallback;
        BluetoothGattService serviceRead = gatt.getService(UUID.fromString(uuidService));
        // With the service missing, the method only logs the available services and returns;
        // readCallback stays set and is not invoked.
        if (serviceRead == null) {
            for (int i = 0; i < gatt.getServices().size(); i++) {
                Logger2.get("LKBleManager").debug("service:" + gatt.getServices().get(i).getUuid());
            }
            Logger2.get("LKBleManager").info("not get dingding service");
            return;
        }
        BluetoothGattCharacteristic charaRead = serviceRead.getCharacteristic(UUID.fromString(uuidCharacteristic));
        boolean readResult = gatt.readCharacteristic(charaRead);
        Logger2.get("LKBleManager").debug("read characteristic readResult: " + readResult);
        // A false return means the read never started; the callback is cleared so no later
        // response reaches it.
        if (!readResult) {
            if (readCallback != null) {
                readCallback.onError(5042, "read characteristic fail");
                readCallback = null;
            }
        }
    }

    @Override
    public void setPermission(Context context, String cloudId, int userType, int nickName, YDPermission ydPermissionRoom, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "该门锁不支持该操作");
        Logger2.get("LKBleManager").info("updateBleKeys()-------------");
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() through reflection; a missing method or any
     * exception gives false.
     */
    public boolean refreshGattCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    return ((Boolean) localMethod.invoke(gatt));
                }
            } catch (Exception localException) {
                Logger2.get("LKBleManager").warn("An exception occured while refreshing device");
            }
        }
        return false;
    }

    @Override
    public void trackProgress(Context context, String cloudId, String userId, final YDBleCallback.ProgressCallback callback) {
        Logger2.get("LKBleManager").info("call api uploadLogFiles ------------");
        this.context = context;
        List<File> files = getLogFiles();
        // At least one local log file is needed before anything is uploaded.
        if (files.size() <= 0) {
            Logger2.get("LKBleManager").warn("没有日志文件");
            callback.onError(5046, "本地没有日志文件");
            return;
        }

        ApiRequests.uploadLogFile(deviceId, cloudId, userId, Logger2.getInstance().getLogData(), new HttpInterface.ProgressCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                Logger2.get("LKBleManager").warn("日志错误 code：" + code + "，error：" + error);
                callback.onError(code, error);
            }

            @Override
            public void onProgress(int percent) {
                Logger2.get("LKBleManager").warn("日志进度 ：" + percent);
                callback.onProgress(percent);
            }

            @Override
            public void onWrong(int code, String error) {
                Logger2.get("LKBleManager").warn("日志错误 code：" + code + "，error：" + error);
                callback.onError(code, error);
            }
        });
    }

    @Override
    public void setLockConfig(Context context, String cloudId, String macAddress,
                              LockConfigInfo config, YDBleCallback.GeneralCallback stateCallback) {
        Logger2.get("LKBleManager").info("call api setConfig2Lock ------------");
        this.context = context;
        // cloudId is stored as bleMac, which is later compared with the connected device address,
        // so it must carry the lock's BLE MAC.
        bleMac = cloudId;
        uuid = macAddress;
        configCallback = stateCallback;
        lockConfig = config;
        // 33 is the action code that applies lockConfig once connected.
        connectForAction(33);
    }

    @Override
    public void addNfcCard(Context context, String cloudId, String macAddress, YDBleCallback.OperateNFCCallback callback) {
        Logger2.get("LKBleManager").info("call api updateNFCs2Server ------------,mac" + cloudId);
        this.context = context;
        bleMac = cloudId;
        uuid = macAddress;
        nfcCallback = callback;
        //清除房卡信息
        nfcKeyList.clear();
        connectForAction(35);

    }

    @Override
    public void sendPassThroughCmd(Context context, String cloudId, String macAddress, YDBleCallback.OperatePassThoughtCmdCallback callback) {
        Logger2.get("LKBleManager").info("call api downloadPassThroughCommand2Lock ------------bleMAC" + cloudId);
        this.context = context;
        bleMac = cloudId;
        uuid = macAddress;
        // A new PassThroughManager is built on every call with the current lockMac and
        // connectedAddress, so the session key must be fetched first.
        authHandler = new PassThroughManager(this, deviceId, connectedAddress, lockMac, callback);
        batteryQuery = true;
        setActionMode(36);
        try {
            if (gatt != null && connected) {
                Logger2.get("LKBleManager").info("start connect Gatt, mCurGatt has connected，mDevice.getAddress()" + bluetoothDevice.getAddress() + "，mBleMac" + bleMac + "，equal:" + CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac));
                // The MAC is compared case-insensitively; the same lock reuses the connection, a
                // different one is disconnected and needReconnect is set before connecting.
                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)) {
                    dispatchAction(36);
                } else {
                    if (gatt != null) {
                        gatt.disconnect();
                        needReconnect = true;
                    }
                    connectToDevice();
                }
            } else {
                Logger2.get("LKBleManager").info("start connect Gatt, mCurGatt is null");
                connectToDevice();
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            Logger2.get("LKBleManager").info("get bluetoothdevice failed");
        }
    }

    @Override
    public void getLockList(YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api send room card info ------------");
        roomInfoCallback = callback;
        connectForAction(41);
    }

    //消息写入
    void writeBytes(final byte[] bytes) {
        writeBytesDelayed(bytes, 0);
    }

    private void writeBytesDelayed(final byte[] bytes, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any leftover pending data from the builder is cleared before a new command goes
                // out.
                BleCommandBuilder.pendingData = null;
                lastResponseBytes = bytes;
                if (gatt == null) {
                    Logger2.get("LKBleManager").info("mCurGatt null return");
                    return;
                }
                // The service and characteristic are looked up again on every write because gatt
                // may have been replaced since the last one; if either is missing the bytes are
                // dropped with no callback.
                gattService = gatt.getService(UUID.fromString("00005000-0000-6b63-6f6c-2e6b636f6f6c"));
                if (gattService == null) {
                    Logger2.get("LKBleManager").info("get mUartService null");
                    return;
                }

                notifyCharacteristic = gattService.getCharacteristic(UUID.fromString("00000002-0000-6b63-6f6c-2e6b636f6f6c"));
                if (notifyCharacteristic == null) {
                    Logger2.get("LKBleManager").info("get mUartROCharatoristic null");
                    return;
                }
                // Write without response keeps chunked writes from waiting on an acknowledgement
                // each time.
                notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // mtu is reset to 0 before writeNextChunk starts splitting this command.
                mtu = 0;// set default value
                writeNextChunk(gatt);
            }
        }, delay);
    }

    /**
     * Device info is only used for the OTA version check, and is ignored when no upgrade manager
     * is set.
     */
    void dispatchDevInfo(DevInfoResponse devInfo) {
        if (devInfo != null) {
            if (upgradeSender != null) {
                upgradeSender.checkDeviceVersion(devInfo);
            }
        }
    }
}
