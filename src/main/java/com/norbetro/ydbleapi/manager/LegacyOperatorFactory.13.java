package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BatchOptionKeyInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Runs password, history and binding operations against one lock at a time, over either the
 * session-signed protocol (sessionToken/sessionSecret) or the uuid/transKey protocol.
 * useNewProtocol picks between them. Each public call stores its arguments and callback in fields,
 * then either acts on the current link or starts a scan. Later steps read those fields, so a newer
 * call overwrites the state of one still in progress.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    private boolean apiInProgress;
    private boolean useNewProtocol;
    private String lockUuid = "";
    public String deviceId = "";
    public Context context = null;
    private DiskCache keyCache;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bleDevice = null;
    private BluetoothGatt gatt = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.HistoryCallback historyCallback = null;
    private ArrayList<OpenDoorHistoryInfo> openDoorHistories = new ArrayList<>();
    private ArrayList<WarnHistoryInfo> warnHistoryList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> passwordList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> fetchedPasswords = new ArrayList<>();
    private LockPasswordInfo currentPassword = null;
    private long historyLatestTime = 0L;
    private TimerTask scanTimerTask = null;
    private String transKey = "";
    private String bleMac = "";
    private int historyType = 1;
    private String deviceModel = "";
    private boolean historySynced = false;
    /**
     * Static, so every instance shares it. Whichever call set it last wins, even from another
     * instance.
     */
    private static int pwdId;
    private boolean isDelete = false;
    /**
     * Static and shared like pwdId. addPassword stores pwdOpFlag here, and the update command is
     * built from it.
     */
    private static int pendingCounter;
    private boolean connecting = false;
    private boolean connected = false;
    private boolean isPendingFlag;
    /**
     * Static. sendTimeCommand resets it to -1 each time it runs.
     */
    private static int cmdIndex = -1;
    private String connectingAddress;
    private String sessionToken;
    private String sessionSecret;
    private String cacheKeyPrefix;
    private String logTag = "YDBleManager";

    /**
     * Reports, for each uuid, how long its cached key stays valid, in milliseconds. A uuid with no
     * cached key maps to 0. A null array goes to onError 5032. An empty array gives onSuccess with
     * an empty map. The callback always runs on the calling thread.
     */
    @Override
    public void resetLocks(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {

        // 初始化DiskCache
        if (keyCache == null) {
            // Opened once per instance, keyed by the phone number current at that moment. Later
            // calls reuse it even if the number has changed.
            keyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }

        List<String> list = uuids == null ? null : Arrays.asList(uuids);
        if (list != null) {
            Map<String, Long> expireTimes = new HashMap<>();

            for (int i = 0; i < list.size(); i++) {
                String addr = list.get(i);
                long expireTimeMills = 0L;

                BleKeyInfo bleKeyInfo = (BleKeyInfo) keyCache.getObject(addr);
                if (bleKeyInfo != null) {
                    // valid_duration is in seconds. For example, 3600 becomes 3,600,000 ms. The
                    // 1000L literal keeps the product in long arithmetic.
                    expireTimeMills = bleKeyInfo.getValid_duration() * 1000L;
                }

                Logger.tag(logTag).debug("getCacheExpireTime:" + expireTimeMills);
                expireTimes.put(addr, expireTimeMills);

            }
            callback.onSuccess(expireTimes);
        } else {
            callback.onError(5032, "获取指定缓存有效期失败：传入uuids为空");
        }
    }

    /**
     * Returns 0 on success, otherwise a Constants error code. The checks run cheapest first. The
     * manager and adapter are cached, so once they are set they are never looked up again.
     */
    private int initBluetooth(final Context context, final String address) {
        if (TextUtils.isEmpty(address)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.tag(logTag).debug("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }

        // 初始化DiskCache
        if (keyCache == null) {
            keyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.tag(logTag).debug("initialize BluetoothManager failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }

        // 2. 获取适配器接口
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                Logger.tag(logTag).debug("get a BluetoothAdapter failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }

        // 3. turn bluetooth on and give the adapter time to come up
        if (!bluetoothAdapter.isEnabled()) {
            // enable() returns before the radio is on, so the thread blocks for a fixed 3 s. The
            // enabled state is not checked again afterwards, and an interrupt only ends the wait
            // early.
            bluetoothAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }


    /**
     * Sends the delete command at once if the link is up to the same lock; otherwise it scans and
     * connects first. This method does not set bleMac, so the address check compares against
     * whatever an earlier call stored.
     */
    @Override
    public void setPasswordEnabled(Context context, String uuid, int pwdId, boolean isDelete, YDBleCallback.OperatePwdCallback callback) {

        Logger.tag(logTag).debug("call api delPasswordOfLock----------");
        this.context = context;
        lockUuid = uuid;
        LegacyOperatorFactory.pwdId = pwdId;
        Logger.tag(logTag).debug("pwdId:" + LegacyOperatorFactory.pwdId);
        this.isDelete = isDelete;

        // 密码回调和状态置为初始状态
        this.pwdCallback = callback;
        if (passwordList != null) {
            passwordList.clear();
        }

        // The mode is set before branching, so the scan path and the direct path both run with it
        // already in place. Its value matches the dispatchStep(5) below.
        setActionMode2(5);
        try {
            if (gatt != null && connected) {

                // has been connected
                Logger.tag(logTag).debug("start connect Gatt, mCurGatt has connected");
                boolean isSame = CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac);
                if (isSame) {  // ble can connect the same lock with bleApi
                    if (useNewProtocol) {
                        dispatchStep(5);
                    } else {
                        sendDelPwdCommand(lockUuid, LegacyOperatorFactory.pwdId, transKey);
                    }
                } else { //diconnect the lock bleApi connected and connect the lock bleApi want
                    // exchange connect
                    if (gatt != null) {
                        // Switching locks: the old link is dropped and closed. connectingAddress
                        // is cleared so the scan starts fresh.
                        gatt.disconnect();
                        gatt.close();
                        connectingAddress = null;
                        startScanTask();
                    }
                }
            } else {
                Logger.tag(logTag).debug("start connect Gatt, mCurGatt is null");
                connectingAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger.tag(logTag).debug("get bluetoothdevice failed");
        }
    }

    /**
     * Only the session protocol can change passwords. The field updates and the list clear above
     * the checks still happen when a check rejects the call.
     */
    @Override
    public void addPassword(Context context, String uuid, LockPasswordInfo pwdInfo, int pwdOpFlag, YDBleCallback.OperatePwdCallback callback) {
        Logger.tag(logTag).debug("call api updatePassword2Lock----------");
        this.context = context;
        lockUuid = uuid;
        this.currentPassword = pwdInfo;
        LegacyOperatorFactory.pwdId = pwdInfo.getId();
        Logger.tag(logTag).debug("pwdId:" + LegacyOperatorFactory.pwdId);
        LegacyOperatorFactory.pendingCounter = pwdOpFlag;

        // 密码回调和状态置为初始状态
        this.pwdCallback = callback;
        if (passwordList != null) {
            passwordList.clear();
        }
        Logger.tag(logTag).debug("updatePassword2Lock type is: " + pwdOpFlag);
        Logger.tag(logTag).debug("updatePassword2Lock pwdInfo is: " + pwdInfo);
        setActionMode2(20);

        if (!useNewProtocol) {
            if (pwdCallback != null) {
                pwdCallback.onError(-1, "该锁不支持修改密码");
            }
            return;
        }

        // Flag 5 changes the password's use count, per the error text. It is accepted only when
        // isPendingFlag is set.
        if (pwdOpFlag == 5 && !isPendingFlag) {
            if (pwdCallback != null) {
                pwdCallback.onError(-1, "该门锁不支持修改密码次数");
            }
            return;
        }

        try {
            if (gatt != null && connected) {
                if (CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac)) {
                    Logger.tag(logTag).debug("updatePassword2Lock start connect Gatt, mCurGatt has connected");
                    if (useNewProtocol) {
                        dispatchStep(20);
                    } else {
                        sendUpdatePwdCommand(currentPassword, pendingCounter, lockUuid, transKey);
                    }
                } else {
                    if (gatt != null) {
                        gatt.disconnect();
                        connectingAddress = null;
                        startScanTask();
                    }
                }
            } else {
                Logger.tag(logTag).debug("updatePassword2Lock start connect Gatt, mCurGatt is null");
                connectingAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger.tag(logTag).debug("updatePassword2Lock get bluetoothdevice failed");
        }

    }

    /**
     * Fetches the server's password list first and connects only after it arrives. Both failure
     * callbacks report 5050 through the pwdCallback field that is current at response time.
     */
    @Override
    public void clearPasswords(Context context, String uuid, YDBleCallback.OperatePwdCallback callback) {

        Logger.tag(logTag).debug("call api updatePasswords2Server----------");
        this.context = context;
        lockUuid = uuid;

        // 密码回调和状态置为初始状态
        this.pwdCallback = callback;
        if (passwordList != null) {
            passwordList.clear();
        }
        setActionMode2(3);

        ApiRequests.fetchPwdAndFp(deviceId, new HttpInterface.NetCallback<PwdAndFp>() {

            @Override
            public void onSuccess(PwdAndFp pwdAndFp) {
                //clear cache data
                fetchedPasswords.clear();
                // The server list replaces the previous contents rather than merging with them.
                fetchedPasswords.addAll(pwdAndFp.getInfo().getPasswords());
                try {
                    if (gatt != null && connected) {
                        boolean isSame = CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac);
                        if (isSame) {   // ble connect the same lock with bleApi
                            Logger.tag(logTag).debug("start connect Gatt, mCurGatt has connected");
                            if (useNewProtocol) {
                                dispatchStep(3);
                            } else {
                                sendGetPwdList(lockUuid, transKey);
                            }
                        } else {
                            // exchange connect

                            if (gatt != null) {
                                gatt.disconnect();
                                connectingAddress = null;
                                startScanTask();
                            }
                        }
                    } else {
                        Logger.tag(logTag).debug("updatePasswords2Server start connect Gatt, mCurGatt is null");
                        connectingAddress = null;
                        startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    Logger.tag(logTag).debug("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String error) {
                if (pwdCallback != null) {
                    pwdCallback.onError(5050, error);
                }
            }

            @Override
            public void onWrong(int code, String error) {
                if (pwdCallback != null) {
                    pwdCallback.onError(5050, error);
                }
            }
        });

    }

    /**
     * Not supported on this lock family. It reports -1 synchronously and changes no state. The
     * face, command, settings and parameter methods below behave the same way.
     */
    @Override
    public void batchOptionKeys(Context context, String uuid, String pass, String token, BatchOptionKeyInfo param, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "该门锁不支持批量修改");
    }

    @Override
    public void addFaceWithId(Context context, String uuid, String fp_id, String fp_name, int fp_type, FaceInfo param, String taskId, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "该门锁不支持添加人脸");
    }

    @Override
    public void addFace(Context context, String uuid, String fp_id, String fp_name, int fp_type, FaceInfo param, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "该门锁不支持更新人脸");
    }

    @Override
    public void updateFace(Context context, String uuid, String fp_id, String fp_name, FaceInfo param, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "该门锁不支持下载人脸模版");
    }

    @Override
    public void deleteFace(Context context, String uuid, String fp_id, String fp_name, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "该门锁不支持同步人脸列表");
    }

    @Override
    public void sendLockCmd(Context context, String uuid, String token, String deviceId, int lock_cmd, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "该门锁不支持删除蓝牙钥匙");
    }

    @Override
    public void setLockSettings(Context context, String lockMac, String uuid, String token, String wifiName, boolean isSyncWifiName, String wifiPassword, String voiceLang, String egCode, String deviceId, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "暂不支持配网");
    }

    @Override
    public void setLockAdmin(Context context, String meterValue, String uuid, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "功能不支持");
    }

    @Override
    public void setLockParams(Context applicationContext, String uuid, String deviceId, Map<String, Object> paramMap, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "功能不支持");
    }

    /**
     * Here the server time is stored as received and treated as milliseconds. queryHistory instead
     * scales its server time by 1000.
     */
    @Override
    @Deprecated
    public void queryHistoryByTime(Context context, String lockMac, String uuid, long startTime, int endTime, int pageIndex, YDBleCallback.HistoryCallback callback) {

        Logger.tag(logTag).debug("call api getOpenDoorHistoryFromServer----------");
        this.context = context;
        bleMac = lockMac;
        apiInProgress = true;
        lockUuid = uuid;
        historyType = 1;

        // 清空历史缓存
        openDoorHistories.clear();
        warnHistoryList.clear();
        historyCallback = callback;
        setActionMode2(6);

        ApiRequests.fetchOpenDoorHistory(deviceId, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo record) {
                historyLatestTime = record.getTime();
                Logger.tag(logTag).debug("从服务器上取得的历史记录时间戳是：" + record.getTime());
                try {
                    if (gatt != null && connected) {
                        Logger.tag(logTag).debug("start connect Gatt, mCurGatt has connected");
                        boolean isSame = CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac);
                        if (isSame) {
                            // ble connect the same lock with bleApi
                            if (useNewProtocol) {
                                dispatchStep(6);
                            } else {
                                // Converts milliseconds to seconds. For example, 1,700,000,000,000
                                // becomes 1,700,000,000.
                                ensureTransKey(2, historyLatestTime / 1000);
                            }
                        } else {// exchange connect

                            if (gatt != null) {
                                gatt.disconnect();
                                connectingAddress = null;
                                startScanTask();
                            }
                        }
                    } else {
                        Logger.tag(logTag).debug("start connect Gatt, mCurGatt is null");
                        connectingAddress = null;
                        startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    Logger.tag(logTag).debug("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Server errors reach the caller through onStage, not onError. onWrong produces no
                // callback at all.
                callback.onStage(code, msg);
            }

            @Override
            public void onWrong(int code, String error) {

            }

        });
    }

    @Override
    public void queryHistory(Context context, String mac, String uuid, int type, YDBleCallback.HistoryCallback callback) {
        Logger.tag(logTag).debug("call api uploadOpenDoorHistory2Server----------");
        this.context = context;
        apiInProgress = true;
        historySynced = false;
        bleMac = mac;
        lockUuid = uuid;
        historyType = type;
        historyCallback = callback;

        openDoorHistories.clear();
        warnHistoryList.clear();
        setActionMode2(6);
        // The handlers below use the historyCallback field at response time, which a later call
        // may already have replaced.
        ApiRequests.fetchOpenDoorHistoryPage(deviceId, type, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo param) {
                // The server time is in seconds and is stored in milliseconds. For example,
                // 1,700,000,000 becomes 1,700,000,000,000. The 1000L literal keeps the product in
                // long arithmetic.
                historyLatestTime = param.getTime() * 1000L;
                Logger.tag(logTag).debug("uploadOpenDoorHistory2Server 从服务器上取得的历史记录时间戳是 * 1000：" + historyLatestTime);
                try {
                    if (gatt != null && connected) {
                        boolean isSame = CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac);
                        if (isSame) {// ble connect the same lock with bleApi
                            requestHistory();
                        } else {
                            if (gatt != null) {
                                gatt.disconnect();
                                connectingAddress = null;
                                startScanTask();
                            }
                        }
                    } else {
                        connectingAddress = null;
                        startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    historyCallback.onError(6053, "上传开门历史记录失败");
                    Logger.tag(logTag).debug("uploadOpenDoorHistory2Server get bluetooth device failed");
                }
            }

            @Override
            public void onError(int code, String error) {
                historyCallback.onError(code, "上传开门历史记录失败");
                Logger.tag(logTag).debug("uploadOpenDoorHistory2Server onError code:" + code + ", error:" + error);
            }

            @Override
            public void onWrong(int code, String error) {
                historyCallback.onError(code, "上传开门历史记录失败");
                Logger.tag(logTag).debug("uploadOpenDoorHistory2Server onWrong error:" + error);
            }
        });
    }

    /**
     * Builds command 23 carrying a 6-byte time field under key 0x80. It is signed with the session
     * credentials or with uuid/transKey, depending on the protocol.
     */
    private void sendTimeCommand(BluetoothGatt gatt, String uuid, String transKey, long transKeyRecvTimeMillis) {
        cmdIndex = -1;

        Map<Integer, byte[]> param = new HashMap<>();
        byte[] bTime = new byte[6];

        BleCommandBuilder.writeTimeBytes(bTime, transKeyRecvTimeMillis);

        param.put(0x80, bTime);

        byte[] bytes = null;

        if (useNewProtocol) {
            bytes = BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret,
                    23, param);
        } else {
            bytes = BleCommandBuilder.buildSignedCommand(uuid, transKey,
                    23, param);
        }
        sendBytes(bytes);
    }

    /**
     * On the session protocol the lock is reported as bound without contacting it. Otherwise an
     * unbound lock is bound first, and its progress stages are forwarded to the caller.
     */
    @Override
    public void matchLock(Context context, String mac, String uuid, YDBleCallback.matchLockCallback callback) {
        Logger.tag(logTag).debug("call api matchLock------------uuid is:" + uuid);
        this.context = context;
        this.lockUuid = uuid;

        final YDBleCallback.matchLockCallback callbackFinal = callback;
        final String macFinal = mac;

        if (useNewProtocol) {
            callback.onSuccess("门锁已绑定");
        } else {
            checkDarkBind(context, uuid, new YDBleCallback.GeneralCallback() {
                @Override
                public void onError(int code, String error) {
                    callbackFinal.onError(code, error);
                }

                @Override
                public void onSuccess(Object... params) {
                    // checkDarkBind must deliver a Boolean as its first parameter.
                    boolean isBind = (Boolean) params[0];

                    if (isBind) {
                        // 已绑定过
                        callbackFinal.onSuccess("门锁已绑定");
                    } else {
                        // 没绑定
                        bindLockInternal(LegacyOperatorFactory.this.context, macFinal, lockUuid, new YDBleCallback.BindLockCallback() {

                            @Override
                            public void onError(int errorCode, String message) {
                                callbackFinal.onError(errorCode, message);
                            }

                            @Override
                            public void onProgress(int stage, String description) {
                                callbackFinal.onStage(stage, description);
                            }

                            @Override
                            public void onSuccess(Object... params) {
                                callbackFinal.onSuccess("门锁绑定成功");
                            }
                        });
                    }
                }
            });
        }

    }

    @Override
    public boolean isLockOnline(String mac) {
        // "Online" here means the mac appears as a key in the cached uuid_addr map; the radio is
        // not queried. This relies on the context field set by an earlier call.
        if (FileUtils.loadMap(context, cacheKeyPrefix + "_uuid_addr").containsKey(mac)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * send command to delete password
     *
     * @param uuid
     * @param pwdId
     * @param transKey
     */
    private void sendDelPwdCommand(String uuid, int pwdId, String transKey) {

        byte[] sendData = null;
        if (useNewProtocol) {
            sendData = BleCommandBuilder.buildDeletePasswordSecureCommand(pwdId, sessionToken, sessionSecret);
        } else {
            sendData = BleCommandBuilder.buildDeletePasswordCommand(pwdId, uuid, transKey);
        }


        sendBytes(sendData);
    }

    /**
     * send command to add password
     *
     * @param pwdInfo
     * @param uuid
     * @param transKey
     */
    private void sendPwdCommand(LockPasswordInfo pwdInfo, String uuid, String transKey) {

        Logger.tag(logTag).debug("pwd info: pwd status is: " + pwdInfo.getPermission().getStatus() + " start is:"
                + pwdInfo.getPermission().getBegin() + " end:" + pwdInfo.getPermission().getEnd());

        // judge if the mode support back rent
        pwdInfo.judgeSupportBackRent(deviceModel);

        byte[] sendData = null;
        if (useNewProtocol) {
            sendData = BleCommandBuilder.buildPasswordCommand(pwdInfo, sessionToken, sessionSecret);
        } else {
            sendData = BleCommandBuilder.buildAddPasswordCommand(pwdInfo, uuid, transKey);
        }

        sendBytes(sendData);
    }

    /**
     * send command to update password
     *
     * @param pwdInfo
     * @param typeFlag
     * @param uuid
     * @param transKey
     */
    private void sendUpdatePwdCommand(LockPasswordInfo pwdInfo, int typeFlag, String uuid, String transKey) {
        Logger.tag(logTag).debug("sendUpdatePwdCommand pwdId: " + pwdInfo.getId() + " type:" + typeFlag);

        if (useNewProtocol) {
            byte[] sendData = BleCommandBuilder.buildUpdatePasswordCommand(pwdInfo, typeFlag, sessionToken, sessionSecret);
            sendBytes(sendData);
        }
    }

}
