package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BatchOptionKeyInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.request.BatchOptKeyRequestInfo;
import com.norbetro.ydbleapi.request.ReqIdGenerator;
import com.norbetro.ydbleapi.request.SyncHistoryEventsRequestInfo;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 绑定\开关\查询类的高层命令发送类
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, BleLockOperations {

    public String secretKey;

    private Gson gson;
    public String deviceName;
    private BluetoothDevice bluetoothDevice;

    private boolean bindInProgress;

    /**
     * These three are static, so every instance shares the last operate mode, password slot and
     * bind serial. Two senders working at once overwrite each other's values.
     */
    private static int operateMode;
    private static int pwdSlot;
    private static int bindSerial = -1;

    private Handler handler;
    public String deviceId;
    private String uuid;
    private List<List<Long>> faceIds;
    private List<List<String>> mBlackNfcList;
    private List<List<Long>> mTimeLists;

    private List<ScanDeviceInfo> scanResults;

    private boolean connected;
    private boolean connecting;
    private boolean needReconnect;
    private long lastOperateTime;

    private boolean batteryQuery;

    public Context context;
    private YDBleCallback.OperatePwdCallback operatePwdCallback;
    private YDBleCallback.OperateFaceCallback faceCallback;
    private YDBleCallback.OperateNFCCallback nfcCallback;
    private YDBleCallback.GeneralCallback bindCallback;
    private YDBleCallback.GeneralCallback firmwareCallback;
    private YDBleCallback.GeneralCallback batteryCallback;
    private YDBleCallback.GeneralCallback generalCallback;
    private  boolean mDelPwdFlag;
    private  BatchOptKeyRequestInfo batchKeyRequest;
    private BleKeyInfo bleKeyInfo;
    private int deleteKeyId;
    private String bleMac;
    private String lockName2;
    private BatchOptionKeyInfo batchKeyInfo;
    /**
     * Static and not assigned in this class. It must be set before setLockInfo runs, because that
     * method reads the cached key from it.
     */
    private static com.norbetro.ydbleapi.manager.DeviceInfoManager bleKeyStore;
    private LockPasswordInfo passwordInfo;
    private ArrayList<LockPasswordInfo> mPasswordList;
    /**
     * One HTTP client is shared by all instances.
     */
    private static BleApiClient httpClient = new BleApiClient();
    private BluetoothGatt gatt;
    private String encryptKey;

    private String mSecondParam;

    private String mWifiPassword;
    private String adminCode;
    private boolean encrypted;
    private String lockModel;
    private String lockSerial;
    private String firmwareVersion;
    private String hardwareVersion;

    /**
     * Writes the Client Characteristic Configuration descriptor first, then registers the
     * characteristic locally. Any step that fails returns false and skips the later steps. A null
     * gatt or a characteristic without that descriptor also returns false.
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null) {
            return false;
        }

        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }
        if (!clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        if (!gatt.writeDescriptor(clientConfig)) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        Logger2.tag("LKBleManager").debug("set Characteristic Notification successful");
        return true;
    }

    /**
     * Walks the advertising structures in a raw scan record and returns the data of the first one
     * whose AD type equals type, or null if none matches. Example: 02 01 06 yields type 0x01 with
     * data {0x06}, and the next structure starts at 0 + 2 + 1 = 3.
     */
    private byte[] findAdvField(byte type, byte[] scanRecord) {
        try{
            int positionIndex = 0;
            // At least a length byte and a type byte must remain before a structure can be read.
            while (positionIndex < scanRecord.length - 1) {
                /* scanRecord format:
                 * 1 byte:  length
                 * 1 byte:  AD Type
                 * n bytes: AD Data
                 */
                int length = scanRecord[positionIndex] & 0xFF;
                // A zero length marks trailing padding, and a length reaching past the last byte
                // means a truncated record. Both end the search with null.
                if (length == 0 || positionIndex + length >= scanRecord.length) {
                    return null;
                }
                int dataIndex = positionIndex + 1;
                if (scanRecord[dataIndex] == type) {
                    // The length byte counts the type byte too, so the data is length minus one
                    // bytes long.
                    byte[] data = new byte[length - 1];
                    for (int i = 0; i < length - 1; i++) {
                        data[i] = scanRecord[dataIndex + 1 + i];
                    }
                    return data;
                }
                positionIndex += length + 1;
            }
            return null;
        }catch (ArrayIndexOutOfBoundsException e){
            Logger2.tag("LKBleManager").debug("adv_report_parse e:"+e);
            return null;
        }
    }

    /**
     * Keeps one entry per device address, compared without case. The first RSSI seen is kept and
     * later readings do not update it.
     */
    private void addScanDevice(BluetoothDevice bleDevice, int rssi) {
        if (scanResults == null) {
            scanResults = new ArrayList<>();
        }
        boolean isExist = false;

        for (ScanDeviceInfo scanInfo : scanResults) {
            if (CommonUtils.isSameIgnoreCase(scanInfo.getBleDevice().getAddress(), bleDevice.getAddress())) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            // Reports weaker than -95 dBm are left out; a later, stronger report from the same
            // device can still add it.
            if (rssi >= -95) {
                ScanDeviceInfo scanInfo = new ScanDeviceInfo();
                scanInfo.setBleDevice(bleDevice);
                scanInfo.setRssi(rssi);
                scanResults.add(scanInfo);
            }
        }
    }

    /**
     * Asks the lock for the history events recorded after the given time.
     */
    private void requestHistoryEvents(long afterTime) {
        SyncHistoryEventsRequestInfo requestInfo = new SyncHistoryEventsRequestInfo();
        requestInfo.setMethod("get_event");
        requestInfo.setReqid(ReqIdGenerator.getInstance().nextReqId());
        SyncHistoryEventsRequestInfo.Params params = new SyncHistoryEventsRequestInfo.Params();
        params.setAftertime(afterTime);
        requestInfo.setParams(params);
        // encryptKey must be set before this runs, or this line throws. Its bytes come from the
        // platform default charset.
        writeBytes(BleCommandBuilder.buildEncryptedCommand(encryptKey.getBytes(), new Gson().toJson(requestInfo)));
    }

    @Override
    public void setLockInfo(Context context, String lockMac, String deviceId, String deviceName, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api openLock-------------,mac" + lockMac);
        this.context = context;
        this.bleMac = lockMac;
        this.batteryQuery = true;
        this.uuid = deviceId;
        this.mSecondParam = deviceName;
        generalCallback = callback;
        this.needReconnect = true;
        this.bindInProgress = false;
        this.lastOperateTime = System.currentTimeMillis();
        Logger2.tag("LKBleManager").debug("start open lock, uuid is: " + deviceId);
        // Mode 1 matches the action dispatched below when the link to this lock is already up.
        setActionMode(1);
        BleKeyInfo bleKey = bleKeyStore.getBleKeyByUuid(deviceId);
        Logger2.tag("LKBleManager").debug("openLock mBleKey" + bleKey);
        if (null == bleKey) {
            Logger2.tag("LKBleManager").debug("本地没有蓝牙钥匙，开始从服务器上取钥匙");
            // The fetch is asynchronous and the method returns at once. Connecting continues in
            // onSuccess.
            ApiRequests.fetchBleKey(this.deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                @Override
                public void onSuccess(BleKeyInfo data) {
                    if (null != data) {
                        Logger2.tag("LKBleManager").debug(data);
                        Logger2.tag("LKBleManager").debug("从服务器上获取到蓝牙钥匙");
                        try {
                            String tuuid = secretKey;
                            // Token and AES secret arrive encrypted with secretKey and are
                            // decrypted before the key is cached, so secretKey must be set first.
                            data.setToken(AesUtil.decrypt(data.getToken(), tuuid));
                            data.setAesSecret(AesUtil.decrypt(data.getAesSecret(), tuuid));
                            bleKeyInfo = data;
                            bleKeyStore.saveBleKey(bleKeyInfo);
                            if (CommandSender.this.gatt != null && CommandSender.this.connected) {
                                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is connected");
                                // An open link is reused only if it goes to the requested MAC.
                                // Otherwise it is dropped and a scan starts.
                                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)) {
                                    CommandSender.this.dispatchAction(1);
                                } else {
                                    if (gatt != null) {
                                        CommandSender.this.gatt.disconnect();
                                    }
                                    CommandSender.this.startScanTask();
                                }
                            } else {
                                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                                CommandSender.this.startScanTask();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty response is handled the same way as a request error.
                        CommandSender.this.resetBleKey();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Logger2.tag("LKBleManager").debug(msg);
                    CommandSender.this.resetBleKey();
                }

                @Override
                public void onWrong(int code, String msg) {
                    // onWrong is passed on to the caller, while onError only resets the key.
                    if (generalCallback != null) {
                        generalCallback.onError(code, msg);
                    }
                    Logger2.tag("LKBleManager").debug(msg);
                }
            });
            return;
        }
        Logger2.tag("LKBleManager").debug("获取蓝牙钥匙id = " + bleKey.getId());
        this.bleKeyInfo = bleKey;
        if (null != this.gatt && this.connected) {
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(1);
            } else {
                BluetoothGatt bluetoothGatt = this.gatt;
                if (null != bluetoothGatt) {
                    bluetoothGatt.disconnect();
                }
                startScanTask();
            }
        } else {
            // Clears any half-open link before scanning.
            disconnectGatt();
            Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
            startScanTask();
        }
    }

    /**
     * Status 0 hands the DeviceInfo to the callback. Any other status reports success with no
     * arguments.
     */
    private void queryDeviceInfo(Context context, String uuid) {
        httpClient.getDeviceInfo(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onError(int code, String msg) {
                if (generalCallback != null) {
                    generalCallback.onError(code, msg);
                }
            }

            @Override
            public void onSuccess(Object... resultArgs) {
                int statusCode = (int) resultArgs[0];
                if (statusCode == 0) {
                    DeviceInfo deviceInfoObj = (DeviceInfo) resultArgs[1];
                    if (null != generalCallback) {
                        generalCallback.onSuccess(deviceInfoObj);
                    }
                } else {
                    if (null != generalCallback) {
                        generalCallback.onSuccess();
                    }
                }
            }

            @Override
            public void onWrong(String msg) {
                // Posts message 103 to handler after 3000 ms, so handler must not be null when
                // this callback fires.
                Message message = new Message();
                message.what = 103;
                handler.sendMessageDelayed(message, 3000);
            }
        });
    }

    @Override
    public void release() {
        Logger2.tag("LKBleManager").info("-------------call api stopConnect-------------mCurGatt: " + this.gatt);
        disconnectGatt();
    }

    @Override
    public void updatePassword(Context context, String lockMac, String deviceId, LockPasswordInfo pwdInfo, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag("LKBleManager").debug("call api writePassword2Lock----------,mac" + lockMac);
        this.context = context;
        this.bleMac = lockMac;
        this.batteryQuery = true;
        this.uuid = deviceId;
        this.passwordInfo = pwdInfo;
        this.operatePwdCallback = callback;
        // Time lists left from an earlier operation are cleared before a new password write.
        List<List<Long>> list = this.mTimeLists;
        if (null != list) {
            list.clear();
        }
        setActionMode(4);
        // status 5 is a password limited by use count
        if (pwdInfo.getPermission().getStatus() == 5 && !this.connecting) {
            YDBleCallback.OperatePwdCallback operatePwdCallback2 = this.operatePwdCallback;
            if (operatePwdCallback2 != null) {
                operatePwdCallback2.onError(-1, "该门锁不支持添加次数密码");
                return;
            }
            return;
        }
        // An IllegalArgumentException here is only logged, and the caller's callback is not
        // invoked.
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt has connected");
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(4);
            } else if (null != this.gatt) {
                this.gatt.disconnect();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag("LKBleManager").debug("get bluetoothdevice failed");
        }
    }

    @Override
    public void setPasswordEnabled(Context context, String deviceId, int pwdId, boolean isEnabled, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag("LKBleManager").debug("call api delPasswordOfLock----------");
        this.context = context;
        this.uuid = deviceId;
        pwdSlot = pwdId;
        Logger2.tag("LKBleManager").debug("pwdId:" + pwdSlot);
        this.mDelPwdFlag = isEnabled;
        this.operatePwdCallback = callback;
        List<List<Long>> list = this.mTimeLists;
        if (null != list) {
            list.clear();
        }
        setActionMode(5);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt has connected");
            // This method does not set bleMac, so the check compares against the MAC stored by an
            // earlier call.
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(5);
            } else if (null != this.gatt) {
                this.gatt.disconnect();
                // Unlike the password write, this path closes the client as well as disconnecting
                // it before the scan.
                this.gatt.close();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag("LKBleManager").debug("get bluetoothdevice failed");
        }
    }

    @Override
    public void deleteNfcCard(Context context, String lockMac, String deviceId, YDBleCallback.OperateNFCCallback callback) {
        Logger2.tag("LKBleManager").debug("call api updateBlackNFCs2Server ------------,mac" + lockMac);
        this.context = context;
        this.bleMac = lockMac;
        this.uuid = deviceId;
        this.nfcCallback = callback;
        // mBlackNfcList must be non-null, because clear is called on it without a check.
        this.mBlackNfcList.clear();
        connectForAction(48);
    }

    @Override
    public void getLockInfo(Context context, String lockMac, String deviceId, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api setNBActive ------------,mac" + lockMac);
        this.needReconnect = true;
        this.context = context;
        this.bleMac = lockMac;
        this.uuid = deviceId;
        this.generalCallback = callback;
        connectForAction(39);
    }

    @Override
    public void stopScan(YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api ble bind nb lock ------------");
        this.firmwareCallback = callback;
        connectForAction(40);
    }

    /**
     * 发送透传命令
     * @param cmdBytes 命令字节数组
     */
    protected void sendPassThrough(byte[] cmdBytes, long delay) {
        Logger2.tag("LKBleManager").debug("发送 透传命令" + HexUtil.toSpacedHex(cmdBytes));
        writeBytesDelayed(cmdBytes, delay);
    }

    private void sendBindCmd(String cryptionData, String cryptionToken) {
        Logger2.tag("LKBleManager").debug("发送 暗绑 命令");
        byte[] cmd = BleCommandBuilder.buildTimeSyncCommand(0x21, cryptionData, cryptionToken);
        writeBytes(cmd);
    }

    @Override
    public void addPassword(Context context, String deviceId, LockPasswordInfo pwdInfo, int opMode, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag("LKBleManager").debug("call api updatePassword2Lock----------" + pwdInfo);
        this.context = context;
        this.uuid = deviceId;
        this.passwordInfo = pwdInfo;
        // pwdSlot is static, so this slot id is visible to every other instance until the next
        // write.
        pwdSlot = pwdInfo.getId();
        Logger2.tag("LKBleManager").debug("pwdId:" + pwdSlot);
        this.operateMode = opMode;
        this.operatePwdCallback = callback;
        List<List<Long>> list = this.mTimeLists;
        if (null != list) {
            list.clear();
        }

        Logger2.tag("LKBleManager").debug("updatePassword2Lock type is: " + opMode);
        Logger2.tag("LKBleManager").debug("updatePassword2Lock pwdInfo is: " + pwdInfo);
        setActionMode(20);
        // opMode 5 is refused only when no connection is in progress, as in updatePassword.
        if (opMode == 5 && !this.connecting) {
            YDBleCallback.OperatePwdCallback operatePwdCallback2 = this.operatePwdCallback;
            if (operatePwdCallback2 != null) {
                operatePwdCallback2.onError(-1, "该门锁不支持修改密码次数");
                return;
            }
            return;
        }
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag("LKBleManager").debug("updatePassword2Lock start connect Gatt, mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            // bleMac is not set by this method, so the comparison uses the MAC from an earlier
            // call.
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                Logger2.tag("LKBleManager").debug("updatePassword2Lock start connect Gatt, mCurGatt has connected");
                dispatchAction(20);
            } else if (null != this.gatt) {
                this.gatt.disconnect();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag("LKBleManager").debug("updatePassword2Lock get bluetoothdevice failed");
        }
    }

    @Override
    public void clearPasswords(Context context, String deviceId, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag("LKBleManager").debug("call api updatePasswords2Server----------");
        this.context = context;
        this.uuid = deviceId;
        this.operatePwdCallback = callback;
        List<List<Long>> list = this.mTimeLists;
        if (null != list) {
            list.clear();
        }
        setActionMode(3);
        // The server's password list replaces mPasswordList before the lock is contacted.
        // data.getInfo() must not be null.
        ApiRequests.fetchPwdAndFp(this.deviceId, new HttpInterface.NetCallback<PwdAndFp>() {
            @Override
            public void onSuccess(PwdAndFp data) {
                CommandSender.this.mPasswordList.clear();
                CommandSender.this.mPasswordList.addAll(data.getInfo().getPasswords());
                try {
                    if (CommandSender.this.gatt == null || !CommandSender.this.connected) {
                        Logger2.tag("LKBleManager").debug("updatePasswords2Server start connect Gatt, mCurGatt is null");
                        CommandSender.this.needReconnect = true;
                        CommandSender.this.startScanTask();
                        return;
                    }
                    if (CommonUtils.isSameIgnoreCase(CommandSender.this.bluetoothDevice.getAddress(), CommandSender.this.bleMac)) {
                        Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt has connected");
                        CommandSender.this.dispatchAction(3);
                    } else if (null != CommandSender.this.gatt) {
                        CommandSender.this.gatt.disconnect();
                        CommandSender.this.needReconnect = true;
                        CommandSender.this.startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    Logger2.tag("LKBleManager").debug("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Both failure kinds reach the caller as code 5050, and the server's own code is
                // dropped.
                if (CommandSender.this.operatePwdCallback != null) {
                    CommandSender.this.operatePwdCallback.onError(5050, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                if (CommandSender.this.operatePwdCallback != null) {
                    CommandSender.this.operatePwdCallback.onError(5050, msg);
                }
            }
        });
    }

    @Override
    public void batchOptionKeys(Context context, String lockMac, String deviceId, String lockName, BatchOptionKeyInfo batchKeyInfo, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api batchOptionKey------------mac :" + lockMac + ",uuid:" + deviceId + ",phone:" + lockName);
        // Clears the static pending data and any earlier batch request, so nothing from a previous
        // command carries into this one.
        BleCommandBuilder.pendingData = null;
        this.batchKeyRequest = null;
        this.context = context;
        this.bleMac = lockMac;
        this.batteryQuery = true;
        this.uuid = deviceId;
        this.lockName2 = lockName;
        this.generalCallback = callback;
        this.batchKeyInfo = batchKeyInfo;
        connectForAction(42);
    }

    @Override
    public void addFaceWithId(Context context, String lockMac, String lockModel, String deviceId, int index, FaceInfo faceInfo, String lockName, YDBleCallback.OperateFaceCallback callback) {
        // The three face-write methods fail at once with code -1 and never touch the connection.
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void addFace(Context context, String lockMac, String lockModel, String deviceId, int index, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void updateFace(Context context, String lockMac, String lockModel, String deviceId, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void deleteFace(Context context, String lockMac, String deviceId, String lockName, YDBleCallback.OperateFaceCallback callback) {
        Logger2.tag("LKBleManager").debug("call api syncFaceList------------ mac :" + lockMac + ",uuid:" + deviceId + ",phone:" + lockName);
        // Same reset of the static pending data as in batchOptionKeys. faceIds must be non-null
        // because it is cleared without a check.
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = lockMac;
        this.batteryQuery = true;
        this.uuid = deviceId;
        this.lockName2 = lockName;
        this.faceCallback = callback;
        this.faceIds.clear();
        connectForAction(47);
    }

    @Override
    public void sendLockCmd(Context context, String lockMac, String deviceId, String lockName, int cmdId, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api deleteBleKey----------mac :" + lockMac + ",uuid:" + deviceId + ",phone:" + lockName);
        this.context = context;
        this.uuid = deviceId;
        // cmdId is kept as deleteKeyId. lockMac is not stored, so the same-device check below uses
        // the bleMac from an earlier call.
        this.deleteKeyId = cmdId;
        this.bindCallback = callback;
        setActionMode(27);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt has connected");
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(27);
            } else if (null != this.gatt) {
                this.gatt.disconnect();
                this.gatt.close();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag("LKBleManager").debug("get bluetoothdevice failed");
        }
    }

    @Override
    public void setLockSettings(Context context, String lockMac, String deviceId, String lockSerial, String firmwareVersion, boolean encrypted, String hardwareVersion, String lockModel, String lockName, String smartToken, YDBleCallback.GeneralCallback callback) {
        // The parameters are stored in fields with different names: lockSerial goes to adminCode,
        // firmwareVersion to mWifiPassword, hardwareVersion to lockSerial, lockName to
        // firmwareVersion and smartToken to hardwareVersion. Keep this mapping in step when
        // changing either side.
        Logger2.tag("LKBleManager").debug("call api setWifiConfig----------mac :" + lockMac + ",uuid:" + deviceId + ",ssid:" + lockSerial);
        this.needReconnect = true;
        this.context = context;
        this.bleMac = lockMac;
        this.uuid = deviceId;
        this.mWifiPassword = firmwareVersion;
        this.adminCode = lockSerial;
        this.encrypted = encrypted;
        this.lockSerial = hardwareVersion;
        this.lockModel = lockModel;
        this.firmwareVersion = lockName;
        this.hardwareVersion = smartToken;
        this.generalCallback = callback;
        connectForAction(49);
    }

    @Override
    public void setLockAdmin(Context context, String deviceId, String lockMac, YDBleCallback.GeneralCallback callback) {
        this.needReconnect = true;
        this.context = context;
        // deviceId is stored as the MAC and lockMac as the uuid, so callers must pass the
        // arguments in this order.
        this.bleMac = deviceId;
        this.uuid = lockMac;
        this.generalCallback = callback;
        connectForAction(51);
    }

}
