package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.CacheLockInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.Logger2;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Holds the state of one lock connection at a time: each operation stores its callback and target
 * in fields, so a new call replaces whatever the previous call had set.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    public static int defaultLimit = 40;
    private String logTag = "YDBleManager";

    // 服务
    private BluetoothGattService serviceHandle;
    // uart的写
    private BluetoothGattCharacteristic uartWriteCharacteristic = null;

    FpTemplateCommandSession connectTask;
    private String bleMac;
    public Context context = null;
    private String connectingAddress;
    private int attemptCount;
    private boolean useNewProtocol;
    private String sessionToken;
    private String sessionSecret;
    private boolean apiCalled;
    private byte[] configResponseData;
    private DiskCache keyCache;
    private BleKeyInfo bleKeyInfo2;
    private boolean isNbBinding;
    private UpdateBlekeyInfo updateBleKeyInfo;
    private YDBleCallback.GeneralCallback bindNbCallback2 = null;
    private YDBleCallback.GeneralCallback offlineCallback = null;
    private YDBleCallback.GeneralCallback bleKeyCallback = null;
    private YDBleCallback.GeneralCallback readCallback = null;
    private YDBleCallback.GeneralCallback configCallback = null;
    private LockConfigInfo lockConfig;
    private YDBleCallback.OperateNFCCallback nfcCallback = null;
    private YDBleCallback.GeneralCallback batteryCallback = null;

    private BluetoothGatt gatt = null;
    private BluetoothDevice bleDevice = null;
    private boolean connecting = false;
    private boolean connected = false;

    public String deviceId = "";
    private String lockUuid = "";
    private List<Integer> nfcIds = new ArrayList<Integer>();
    private ArrayList<LockNFCInfo> nfcCards = new ArrayList<LockNFCInfo>();

    private int cacheBleUsed = 2;

    @Override
    public void syncTimestamps(Context mContext, String mDeviceId, HashMap<String, Long> timestamps, YDBleCallback.GeneralCallback syncTimestampsCallback) {
        // check timestamps count : MAX = 10;
        if (null != timestamps) {
            // A null map fails with 5025, as does one with more than 10 entries. An empty map
            // passes and is sent with an empty uuid list.
            if (timestamps.size() > 10) {
                syncTimestampsCallback.onError(5025, "缓存失败：缓存总个数超过10个");
                return;
            }
        } else {
            syncTimestampsCallback.onError(5025, "缓存失败：缓存总数为0");
            return;
        }

        List<String> uuids = new ArrayList<>();
        for (String key : timestamps.keySet()) {
            long timestamp = timestamps.get(key);
            // Allowed durations are in seconds: 259200 s is 3 days and 2592000 s is 30 days. A
            // single value outside this range aborts the whole sync before the cache or the server
            // is touched.
            if (timestamp < 259200 || timestamp > 2592000) {
                syncTimestampsCallback.onError(5026, "缓存失败：设置的有效时长不在有效范围内");
                return;
            }

            uuids.add(key);
        }

        // The cache is keyed by the current phone number and is reopened on every sync.
        this.keyCache = DiskCache.open(mContext, BleApiManager.getInstance().getPhoneNumber());
        final YDBleCallback.GeneralCallback syncTimestampsCallback2 = syncTimestampsCallback;
        ApiRequests.fetchCachedLocks(mDeviceId, uuids, new HttpInterface.NetCallback<List<CacheLockInfo>>() {

            @Override
            public void onError(int errCode, String errMsg) {
                Logger2.forTag(logTag).info("onError code:" + errCode + ", error:" + errMsg);
                syncTimestampsCallback2.onError(5028, "缓存失败：" + errMsg);
            }

            @Override
            public void onWrong(int statusCode, String errMsg) {
                Logger2.forTag(logTag).info("onWrong code:" + statusCode + ", error:" + errMsg);
                syncTimestampsCallback2.onError(5028, "缓存失败：" + errMsg);
            }

            @Override
            public void onSuccess(List<CacheLockInfo> cacheLockList) {
                if (cacheLockList != null) {
                    List<BleKeyInfo> newCacheList = new ArrayList<>();
                    List<String> alignKeyUuids = new ArrayList<>();
                    try {
                        for (int i = 0; i < cacheLockList.size(); i++) {
                            CacheLockInfo cachedLock2 = cacheLockList.get(i);
                            boolean isDarkBind = cachedLock2.isDark_bind();
                            boolean isNbBinding = cachedLock2.isIs_session_key();
                            Logger2.forTag(logTag).warn("dark_bind = " + isDarkBind + "---is_session_key = " + isNbBinding);
                            BleKeyInfo mBleKeyInfo2;
                            // Only dark-bound or session-key locks carry key material from the
                            // server. Other locks get an empty BleKeyInfo with just the identity
                            // fields set.
                            if (isDarkBind == true || isNbBinding == true) {
                                mBleKeyInfo2 = cachedLock2.getBle();
                            } else {
                                mBleKeyInfo2 = new BleKeyInfo();
                            }

                            mBleKeyInfo2.setMac(cachedLock2.getHardware_info().getMac());
                            mBleKeyInfo2.setUuid(cachedLock2.getUuid());
                            mBleKeyInfo2.setDark_bind(cachedLock2.isDark_bind());
                            mBleKeyInfo2.setIs_session_key(cachedLock2.isIs_session_key());

                            // Every uuid in the response must be a key of timestamps. A missing
                            // one fails to unbox, which is caught below and reported as 5027.
                            long validDuration = timestamps.get(cachedLock2.getUuid());
                            if (validDuration == 0) {
                                validDuration = 259200;
                            }
                            // the duration is given in seconds
                            mBleKeyInfo2.setValid_duration(System.currentTimeMillis() / 1000 + validDuration);

                            BleKeyInfo oldKeyInfo = (BleKeyInfo) keyCache.getObject(cachedLock2.getUuid());
                            // The used flag survives a re-sync only for dark-bound locks whose
                            // token is unchanged. If either the old or the new entry is marked
                            // used, the key stays used.
                            if (isDarkBind == true && oldKeyInfo != null && TextUtils.equals(oldKeyInfo.getToken(), mBleKeyInfo2.getToken())) {
                                if (oldKeyInfo.getUsed() == 1 || mBleKeyInfo2.getUsed() == 1) {
                                    mBleKeyInfo2.setUsed(1);
                                }
                                // Dark-bound keys with the same token that are still unused are
                                // sent to the server for removal after the cache is rewritten.
                                if (mBleKeyInfo2.getUsed() != 1) {
                                    alignKeyUuids.add(cachedLock2.getUuid());
                                }
                            }

                            newCacheList.add(mBleKeyInfo2);
                        }

                        // The cache is cleared only after every entry is built, so an exception in
                        // the loop returns with the previous cache intact. Locks not in this
                        // response are dropped from the cache.
                        keyCache.clear();
                        for (int i = 0; i < newCacheList.size(); i++) {
                            keyCache.put(newCacheList.get(i).getUuid(), (Serializable) newCacheList.get(i));
                        }
                    } catch (Exception e) {
                        Logger2.forTag(logTag).info("exception:" + e);
                        syncTimestampsCallback2.onError(5027, "缓存失败：解析异常");
                        e.printStackTrace();
                        return;
                    }

                    // A failure to remove server entries is not passed on. The caller gets
                    // onSuccess either way.
                    if (alignKeyUuids.size() > 0) {
                        removeCacheKeys(alignKeyUuids, new YDBleCallback.GeneralCallback() {
                            @Override
                            public void onError(int code, String msg) {
                                // ignore
                                syncTimestampsCallback2.onSuccess();
                            }

                            @Override
                            public void onSuccess(Object... results) {
                                syncTimestampsCallback2.onSuccess();
                            }
                        });
                    } else {
                        syncTimestampsCallback2.onSuccess();
                    }
                }
            }
        });
    }

    /**
     * Wraps deleteCachedLocks, mapping both onError and onWrong to the callback's onError.
     */
    private void removeCacheKeys(List<String> uuids, YDBleCallback.GeneralCallback callback) {
        final YDBleCallback.GeneralCallback deleteLocksCallback = callback;

        ApiRequests.deleteCachedLocks(uuids, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onError(int code, String msg) {
                deleteLocksCallback.onError(code, msg);
            }

            @Override
            public void onSuccess(Void response) {
                deleteLocksCallback.onSuccess();
            }

            @Override
            public void onWrong(int code, String msg) {
                deleteLocksCallback.onError(code, msg);
            }
        });
    }

    @Override
    public void deleteLocks(Context mContext, String[] uuids, YDBleCallback.GeneralCallback deleteLocksCallback) {
        if (this.keyCache == null) {
            this.keyCache = DiskCache.open(mContext, BleApiManager.getInstance().getPhoneNumber());
        }

        final YDBleCallback.GeneralCallback deleteLocksCallback2 = deleteLocksCallback;
        List<String> uuidList = Arrays.asList(uuids);
        if (uuidList != null && uuidList.size() > 0) {
            HashMap<String, Boolean> hasCache = new HashMap<>();
            for (int i = 0; i < uuidList.size(); i++) {
                String uuid = uuidList.get(i);
                BleKeyInfo cacheKey = (BleKeyInfo) this.keyCache.getObject(uuid);
                long expireAtTimestamp = 0;
                if (cacheKey != null) {
                    expireAtTimestamp = cacheKey.getValid_duration();
                }

                // A uuid with no cache entry keeps expiry 0 and is reported false.
                if (System.currentTimeMillis() / 1000 < expireAtTimestamp) {
                    hasCache.put(uuid, true);
                } else {
                    hasCache.put(uuid, false);
                }
            }

            deleteLocksCallback2.onSuccess(hasCache);
        } else {
            // An empty uuid array is reported as 5045.
            deleteLocksCallback2.onError(5045, "查询有效缓存失败：传入uuids为空");
        }
    }

    private void writeRawKey(BleKeyInfo info) {
        try {
            sendBytes(StringCodec.encode(info.getWrite_raw().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectLock(Context mContext, final String lockUuid, final YDBleCallback.GeneralCallback offlineOpenLockCallback) {
        Logger2.forTag(logTag).info("call api openLockOffline-------------actionListener:" +
                offlineOpenLockCallback);
        // Clears leftover pending data before a new offline open starts.
        BleCommandBuilder.pendingData = null;
        this.context = mContext;
        this.lockUuid = lockUuid;
        setActionMode2(28);
        apiCalled = true;
        offlineCallback = offlineOpenLockCallback;
        // Any nonzero state from initBluetooth ends the call with 5035 before the cache is read.
        int state = initBluetooth(mContext, lockUuid);
        if (state != 0) {
            offlineCallback.onError(5035, "离线开门失败：手机蓝牙没打开或不支持蓝牙开锁");
            return;
        }
        BleKeyInfo info = (BleKeyInfo) keyCache.getObject(lockUuid);
        bleKeyInfo2 = info;
        Logger2.forTag(logTag).info("openLockOffline-------------bleKeyInfo:" +
                bleKeyInfo2);
        if (info == null) {
            offlineCallback.onError(5036, "离线开门失败：无此门锁缓存，请先去缓存离线信息");
        } else {
            long validDuration = info.getValid_duration();
            // The expiry is exclusive. At the exact expiry second the key is already treated as
            // expired.
            if (System.currentTimeMillis() / 1000 >= validDuration) {
                offlineCallback.onError(5036, "离线开门失败：缓存已过期，请先去更新缓存");
                return;
            }
            // The cached MAC is converted by reverseWithColons before it is used as the connection
            // target.
            bleMac = CommonUtils.reverseWithColons(info.getMac());
            isNbBinding = info.isIs_session_key();
            // An offline open needs either a session key or a dark bind. A lock cached without
            // both is rejected with 5037.
            if (isNbBinding == false && info.isDark_bind() == false) {
                offlineCallback.onError(5037, "离线开门失败：此门锁还未进行绑定，请先去有网环境下绑定");
                return;
            }
            cacheBleUsed = info.getUsed();
            Logger2.forTag(logTag).info("openLockOffline-------------mBleMac:" +
                    bleMac + ", mCacheBleUsed:" + cacheBleUsed);
            // Both branches drop any existing GATT and rescan, so an offline open always starts on
            // a fresh connection.
            if (gatt == null || !connected) {
                Logger2.forTag(logTag).info("offline open start connect Gatt, mCurGatt is null");

                closeGatt();
                connectingAddress = null;
                startScanTask();
            } else if (gatt != null) {
                gatt.close();
                connectingAddress = null;
                startScanTask();
            }
        }
    }

    private void readGattCharacteristic(String serviceUuid, String characteristicUuid, YDBleCallback.GeneralCallback readCallback) {
        this.readCallback = readCallback;
        BluetoothGattService service = this.gatt.getService(UUID.fromString(serviceUuid));
        // When the service is absent, the available services are logged and the read callback is
        // never called.
        if (service == null) {
            for (int i = 0; i < this.gatt.getServices().size(); i++) {
                Logger2.forTag(logTag).debug((Object) ("service:" + ((BluetoothGattService) this.gatt.getServices().get(i)).getUuid()));
            }
            Logger2.forTag(logTag).info("not get dingding service");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        boolean readResult = this.gatt.readCharacteristic(characteristic);
        Logger2.forTag(logTag).debug((Object) ("read characteristic readResult: " + readResult));
        // The callback is cleared after reporting a failed read so that it cannot fire a second
        // time.
        if (!readResult && this.readCallback != null) {
            this.readCallback.onError(5042, "read characteristic fail");
            this.readCallback = null;
        }
    }

    @Override
    public void setPermission(Context context, String bleMac, int lockId,
                                     int keyId, YDPermission permission, YDBleCallback.GeneralCallback updateCallback) {
        Logger2.forTag(logTag).info("updateBleKeys()-------------");
        this.context = context;
        this.bleMac = bleMac;
        this.apiCalled = true;
        this.bleKeyCallback = updateCallback;
        updateBleKeyInfo = new UpdateBlekeyInfo();
        updateBleKeyInfo.setOperation(lockId);
        updateBleKeyInfo.setPermission(permission);
        setActionMode2(30);
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(keyId);
        if (idList.size() == 0) {
            Logger2.forTag(logTag).info("更新数据为null-------------");
            updateCallback.onError(5049, "更新蓝牙钥匙失败");
            return;
        }
        updateBleKeyInfo.setIds(idList);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.forTag(logTag).info("start connect Gatt, mCurGatt is null");
                this.connectingAddress = null;
                startScanTask();
            } else {
                Logger2.forTag(logTag).info("start connect Gatt, mCurGatt has connected");
                // The live connection is reused only when it is to the same MAC, compared without
                // regard to case. Otherwise it is disconnected and a scan starts for the new
                // target.
                if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                    // Key updates (step 30) need the new protocol. Older locks get 5044.
                    if (this.useNewProtocol) {
                        dispatchStep(30);
                    } else if (this.bleKeyCallback != null) {
                        this.bleKeyCallback.onError(5044, "该门锁不支持该操作");
                    }
                } else if (this.gatt != null) {
                    this.gatt.disconnect();
                    this.connectingAddress = null;
                    startScanTask();
                }
            }
        } catch (IllegalArgumentException e) {
            Logger2.forTag(logTag).info("get bluetoothdevice failed");
        }

    }

    private void uploadLockEvent(LockEventInfo events) {
        ApiRequests.uploadLockEvent(this.deviceId, events, new HttpInterface.NetCallback<Void>() {
            public void onSuccess(Void response) {
                Logger2.forTag(LegacyOperatorFactory.this.logTag).info("uploadLockEvent success");
            }

            public void onError(int errCode, String errMsg) {
                Logger2.forTag(LegacyOperatorFactory.this.logTag).info("uploadLockEvent error code: " + errCode + ", error: " + errMsg);
            }

            public void onWrong(int statusCode, String errMsg) {
                Logger2.forTag(LegacyOperatorFactory.this.logTag).info("uploadLockEvent error onWrong: " + statusCode + ", error: " + errMsg);
            }
        });
    }

    /**
     * Returns false when gatt is null or when refresh cannot be found or invoked.
     */
    public boolean refreshGattCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                // BluetoothGatt.refresh() is hidden, so it is called by reflection
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return ((Boolean) refresh.invoke(gatt)).booleanValue();
                }
            } catch (Exception e) {
                Logger2.forTag(this.logTag).warn("An exception occured while refreshing device");
            }
        }
        return false;
    }

    @Override
    public void trackProgress(Context context, String workOrderIds, String failReason, YDBleCallback.ProgressCallback progressCallback) {
        Logger2.forTag(logTag).info("call api uploadLogFiles ------------");
        this.context = context;
        // Uploads only when log files exist. Otherwise the caller gets 5046 and no request is
        // made.
        if (getLogFiles().size() > 0) {
            HttpInterface.ProgressCallback<Void> uploadLogFileCallback = new HttpInterface.ProgressCallback<Void>() {
                @Override
                public void onError(int code, String msg) {
                    Logger2.forTag(logTag).warn("日志错误 code：" + code + "，error：");
                    progressCallback.onError(code, msg);
                }

                @Override
                public void onProgress(int progress) {
                    Logger2.forTag(logTag).warn("日志进度 ：" + progress);
                    progressCallback.onProgress(progress);
                }

                @Override
                public void onSuccess(Void response) {
                    progressCallback.onSuccess();
                }

                @Override
                public void onWrong(int code, String msg) {
                    Logger2.forTag(logTag).warn("日志错误 code：" + code + "，error：");
                    progressCallback.onError(code, msg);
                }
            };
            ApiRequests.uploadLogFile(this.deviceId, workOrderIds, failReason, Logger2.getFileLogger().getLogDir(), uploadLogFileCallback);
        } else {
            Logger2.forTag(logTag).warn("没有日志文件");
            progressCallback.onError(5046, "本地没有日志文件");
        }
    }

    @Override
    public void setLockConfig(Context context, String bleMac, String lockUuid, LockConfigInfo lockConfigInfo, YDBleCallback.GeneralCallback downloadCallback) {

        Logger2.forTag(logTag).info("call api setConfig2Lock ------------");

        // Configuration needs the new protocol, so older locks get -1 at once. The target and
        // config are stored before connectGatt(33) so the connection flow can read them.
        if (!useNewProtocol) {
            downloadCallback.onError(-1, "该锁不支持下发配置");
        } else {

            this.context = context;
            this.bleMac = bleMac;
            this.lockUuid = lockUuid;
            this.configCallback = downloadCallback;
            this.lockConfig = lockConfigInfo;
            connectGatt(33);
        }

    }

    @Override
    public void addNfcCard(Context context, String bleMac, String lockUuid, YDBleCallback.OperateNFCCallback passThroughCallback) {
        Logger2.forTag(logTag).info("call api updateNFCs2Server ------------");
        if (!useNewProtocol) {
            if (passThroughCallback != null) {
                passThroughCallback.onError(-1, "该锁不支持NFC");
            }
        } else {

            this.context = context;
            this.bleMac = bleMac;
            this.lockUuid = lockUuid;
            this.nfcCallback = passThroughCallback;
            // Results from a previous NFC run are cleared so they do not mix with this one.
            nfcIds.clear();
            nfcCards.clear();
            connectGatt(35);
        }
    }

    @Override
    public void sendPassThroughCmd(Context context, String bleMac, String lockUuid, YDBleCallback.OperatePassThoughtCmdCallback passThroughCallback) {
        Logger2.forTag(logTag).info("call api downloadPassThroughCommand2Lock ------------");
        if (!useNewProtocol) {
            if (passThroughCallback != null) {
                passThroughCallback.onError(-1, "该锁不支持透传指令");
            }
        } else {

            this.context = context;
            this.bleMac = bleMac;
            this.lockUuid = lockUuid;
            // A new session is built on each call, holding the deviceId, secret and token as they
            // are at this moment.
            this.connectTask = new FpTemplateCommandSession(this, this.deviceId, this.sessionSecret, this.sessionToken, passThroughCallback);
            connectGatt(36);
        }
    }

    @Override
    public void getLockList(YDBleCallback.GeneralCallback batteryCallback) {

        Logger2.forTag(logTag).info("call api send room card info ------------");
        // Like the other new-protocol operations, this is rejected with -1 unless useNewProtocol
        // is set.
        if (!useNewProtocol) {
            batteryCallback.onError(-1, "该锁不支持获取配置");
        } else {
            this.batteryCallback = batteryCallback;
            connectGatt(41);
        }
    }

    void sendBytes(byte[] data) {
        sendBytesDelayed(data, 0);
    }

    /**
     * The write runs on the handler after delay milliseconds. The service and characteristic are
     * looked up at that time, so a GATT replaced in the meantime is the one used.
     */
    private void sendBytesDelayed(final byte[] data, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleCommandBuilder.pendingData = null;
                // Keeps the last payload handed to the write path.
                configResponseData = data;
                if (gatt == null) {
                    Logger2.forTag(logTag).info("mCurGatt null return");
                    return;
                }

                // UART service and its write characteristic
                serviceHandle = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                if (serviceHandle == null) {
                    Logger2.forTag(logTag).info("get mUartService null");
                    return;
                }

                uartWriteCharacteristic = serviceHandle.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                if (uartWriteCharacteristic == null) {
                    Logger2.forTag(logTag).info("get mUartROCharatoristic null");
                    return;
                }

                // Writes without response, so completion is not acknowledged per packet by the
                // lock.
                uartWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                // The attempt counter restarts at zero for each new payload.
                attemptCount = 0;
                sendData(gatt);
            }
        }, delay);
    }

    private void syncBleKeyState(SyncBleKeyStateRequstInfo info) {
    }
}
