package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.text.TextUtils;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.StateCommand;
import com.norbetro.ydbleapi.protocol.UuidCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    /**
     * Static, so every instance shares the same key store, protocol version and sequence ids.
     */
    private static BleKeyStore keyStore;
    private static int protocolVersion = 1;
    private String logTag = "YDBleManager";
    private String lockUuid = "";
    private String transKey = "";
    private String deviceModel = "";
    private BluetoothGatt gatt = null;
    /**
     * 上下文
     */
    public Context context = null;

    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.GeneralCallback offlineCallback = null;
    /**
     * 操作类型：1 开锁，2 配置，28 离线开门
     */
    private int actionMode = 0;
    private int connectCount = 0;
    private int connectCount2 = 0;
    private boolean connecting = false;
    private BleKeyInfo bleKeyInfo;

    /**
     * 扫描到的设备列表
     */
    private List<ScanDeviceInfo> scanDeviceList = new ArrayList<>();

    /**
     * 设备id
     */
    public String deviceId = "";

    private boolean useNewProtocol;
    private String sessionToken;
    private String sessionSecret;
    private String cacheKeyPrefix;
    /**
     * 处理门锁返回的uuid
     */
    private void handleUuidResult(UuidCommand uuidCmd) {
        // Acts only on status 0. Any other status reaches no callback.
        Logger2.tag(logTag).debug("handleCommand on Uuid Return, errorCode=" + uuidCmd.status + " uuid=" + uuidCmd.uuid);
        Logger2.tag(logTag).debug("mActionMode is: " + actionMode);
        if (uuidCmd.status == 0) {
            if (!TextUtils.isEmpty(uuidCmd.uuid)) {
                // Mode 1 (unlock) only continues when the lock reports the expected uuid. It then
                // records which address that uuid answered from, fetches the key from the server
                // and writes it to the lock.
                if (actionMode == 1) {
                    Logger2.tag(logTag).debug("开锁配置过程中，比较uuid， mCurUuid is: " + lockUuid + "  获得的uuid is: " + uuidCmd.uuid);
                    if (lockUuid.equals(uuidCmd.uuid)) {
                        HashMap<String, String> uuidAddr = FileUtils.loadMap(context, cacheKeyPrefix + "_uuid_addr");
                        if (uuidAddr.containsValue(lockUuid)) {
                            uuidAddr.remove(lockUuid);
                        }
                        // put replaces any earlier address stored for this uuid. The map is saved
                        // under a name scoped by cacheKeyPrefix.
                        uuidAddr.put(lockUuid, gatt.getDevice().getAddress());
                        FileUtils.saveMap(context, uuidAddr, cacheKeyPrefix + "_uuid_addr");
                        ApiRequests.fetchBleKey(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                            @Override
                            public void onSuccess(BleKeyInfo bleKeyInfo2) {
                                if (bleKeyInfo2 != null) {
                                    bleKeyInfo = bleKeyInfo2;
                                    sendBleKeyCommand(bleKeyInfo, lockUuid, transKey);
                                } else {
                                    // No key on the server: the cached key for this uuid is
                                    // dropped from keyStore and from the disk cache for the
                                    // current phone number, so a stale key is not reused.
                                    bleKeyInfo = null;
                                    keyStore.removeBleKey(lockUuid);
                                    DiskCache bleKeyManager = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                                    if (bleKeyManager != null) {
                                        BleKeyInfo member = (BleKeyInfo) bleKeyManager.getObject(lockUuid);
                                        if (member != null) {
                                            bleKeyManager.remove(lockUuid);
                                        }
                                    }
                                    if (generalCallback2 != null) {
                                        generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "没有蓝牙钥匙");
                                    }
                                }
                            }

                            @Override
                            public void onWrong(int i, String s) {

                            }

                            @Override
                            public void onError(int i, String s) {
                                bleKeyInfo = null;
                                keyStore.removeBleKey(lockUuid);
                                DiskCache bleKeyManager = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                                if (bleKeyManager != null) {
                                    BleKeyInfo member = (BleKeyInfo) bleKeyManager.getObject(lockUuid);
                                    if (member != null) {
                                        bleKeyManager.remove(lockUuid);
                                    }
                                }
                                if (generalCallback2 != null) {
                                    generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");
                                }
                            }
                        });
                    } else {
                        if (generalCallback2 != null) {
                            generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "门锁匹配错误");
                        }
                    }
                } else if (actionMode == 2) {
                    Logger2.tag(logTag).debug("mCurUuid is:" + lockUuid);
                    Logger2.tag(logTag).debug("uuidCmd.uuid is:" + uuidCmd.uuid);
                    if (lockUuid.equals(uuidCmd.uuid)) {
                        HashMap<String, String> uuidAddr = FileUtils.loadMap(context, cacheKeyPrefix + "_uuid_addr");
                        if (uuidAddr.containsValue(lockUuid)) {
                            uuidAddr.remove(lockUuid);
                        }
                        uuidAddr.put(lockUuid, gatt.getDevice().getAddress());
                        FileUtils.saveMap(context, uuidAddr, cacheKeyPrefix + "_uuid_addr");
                        if (generalCallback2 != null) {
                            generalCallback2.onSuccess("恭喜您，配置成功啦");
                        }
                    } else {
                        if (generalCallback2 != null) {
                            generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");
                        }
                        // The mismatch is reported to the callback first. The connection log is
                        // uploaded afterwards on the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger2.tag(logTag).info("connectionLog - config fail");
                                ApiRequests.uploadConnectionLog(lockUuid, 2, connectCount2, 0, "配置门锁不对", new HttpInterface.NetCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Logger2.tag(logTag).verbose("config fail -- onSuccess");
                                        // The connect counters are reset only when the log upload
                                        // succeeds. A failed upload keeps them for the next log.
                                        connectCount = 0;
                                        connectCount2 = 0;
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        Logger2.tag(logTag).verbose("config fail -- onError " + i + " " + s);
                                    }

                                    @Override
                                    public void onWrong(int i, String s) {
                                        Logger2.tag(logTag).verbose("config fail -- onWrong " + i + " " + s);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    Logger2.tag(logTag).debug("no branch:");
                }
            } else {
                if (generalCallback2 != null) {
                    generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "获取uuid失败");
                }
            }
        }
    }


    /**
     * A result code of 0 is success. A nonzero code is mapped to an error constant: 4 means the
     * access token is invalid and starts a new key fetch, 2 or 3 is a timestamp error, 6 means the
     * lock was reset, 5 is a uuid mismatch, and 1 is unknown. Any other code is reported as the
     * raw value 1.
     */
    private void handleUnlockResult(StateCommand unlockCmd) {
        final int errorCode;
        int resultCode = unlockCmd.resultCode;
        errorCode = resultCode;
        Logger2.tag(logTag).debug("handleCommand onUnlockResult errorcode=" + errorCode);
        if (errorCode == 0) {
            if (actionMode == 28) {
                if (offlineCallback != null) {
                    offlineCallback.onSuccess("离线开门成功");
                    // The callback is cleared after the first result, so a repeated unlock result
                    // cannot report twice.
                    offlineCallback = null;
                }
            } else {
                if (generalCallback2 != null) {
                    generalCallback2.onSuccess(Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS, "开锁成功");
                }
                generalCallback2 = null;
            }
            connecting = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger2.tag(logTag).info("connectionLog - open lock success");
                    // The log is uploaded with type 1 on success and type 2 on failure. In both
                    // cases the counters reset only after the upload succeeds.
                    ApiRequests.uploadConnectionLog(lockUuid, 1, connectCount2, 0, "开锁成功", new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Logger2.tag(logTag).verbose("open lock success -- onSuccess");
                            connectCount = 0;
                            connectCount2 = 0;
                        }

                        @Override
                        public void onError(int i, String s) {
                            Logger2.tag(logTag).verbose("open lock success -- onError " + i + " " + s);
                        }

                        @Override
                        public void onWrong(int i, String s) {
                            Logger2.tag(logTag).verbose("open lock success -- onWrong " + i + " " + s);
                        }
                    });
                }
            });
        } else {
            // The default of 1 is what the callback receives for any unlock code not listed below.
            int errorCode2 = 1;
            if (errorCode == 4) {
                errorCode2 = Constants.YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID;
                fetchBleKey();
            } else if (errorCode == 2 || errorCode == 3) {
                errorCode2 = Constants.YD_BLE_ERROR_CODE_TIMESTAMP_ERROR;
            } else if (errorCode == 6) {
                errorCode2 = Constants.YD_BLE_ERROR_LOCK_RESETED;
            } else if (errorCode == 5) {
                errorCode2 = Constants.YD_BLE_ERROR_CODE_BLE_UUID_MATCH_FAILED;
            } else if (errorCode == 1) {
                errorCode2 = Constants.YD_BLE_ERROR_UNKNOW;
            }
            final int reportCode = errorCode2;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger2.tag(logTag).info("connectionLog - connect success, open lock fail");
                    ApiRequests.uploadConnectionLog(lockUuid, 2, connectCount2, 0, "errCode:" + reportCode, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Logger2.tag(logTag).verbose("connect success, open lock fail -- onSuccess");
                            connectCount = 0;
                            connectCount2 = 0;
                        }

                        @Override
                        public void onError(int i, String s) {
                            Logger2.tag(logTag).verbose("connect success, open lock fail -- onError " + i + " " + s);
                        }

                        @Override
                        public void onWrong(int i, String s) {
                            Logger2.tag(logTag).verbose("connect success, open lock fail -- onWrong " + i + " " + s);
                        }
                    });
                }
            });
            // Mode 28 (offline open) reports code 5034 with the mapped error in the message,
            // rather than the mapped code itself.
            if (actionMode == 28) {
                offlineCallback.onError(5034, "离线开门失败：" + errorCode2);
            } else if (generalCallback2 != null) {
                Logger2.tag(logTag).debug("开锁失败，开始回调");
                generalCallback2.onError(errorCode2, "开锁失败");
                generalCallback2 = null;
            }

        }
    }

    private static int lastFaceStatus = -1;

    private static int lastHistoryStatus = -1;
    private static int firstSeqId = -1;
    private static int fourthSeqId = -1;
    private static int fifthSeqId = -1;

    /**
     * 设置蓝牙gatt的notification功能
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null) return false;
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) return false;
        if (!clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return false;
        if (!gatt.writeDescriptor(clientConfig)) return false;
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) return false;
        Logger2.tag(logTag).debug("set Characteristic Notification successful");
        return true;
    }

    /**
     * 解析广播数据中指定类型的字段
     */
    private byte[] extractAdvField(byte fieldType, byte[] adv_data) {
        // Walks the advertising structures and returns the data octets of the first one whose type
        // octet equals fieldType. For [02 01 06 03 FF AA BB] with fieldType 0xFF, the first
        // structure (length 2, type 01) is skipped by moving pos to 3, and the second (length 3,
        // type FF) returns [AA BB]. A structure with length 1 yields an empty array. A missing
        // type, or a structure that runs past the end of adv_data, yields null.
        try {
            /*
             * An advertising report is a sequence of advertising data structures. Each structure
             * starts with a length octet that counts the type octet and the data octets after it.
             */
            int pos = 0;
            final int adv_data_len = adv_data.length;

            // Stops once fewer than two octets remain, because a structure needs at least a length
            // octet and a type octet.
            while (pos < adv_data_len - 1) {
                int length = adv_data[pos++] & 0xFF; //fetch length and skip to next octet
                if (length == 0) {
                    break; // a zero length octet marks the end of the significant part
                }
                if (adv_data[pos++] == fieldType) {
                    // Data types match. Length octet is total length of [fieldType,data...]
                    byte[] ret = new byte[length - 1]; // - 1 because for fieldType byte
                    for (int i = 0; i < length - 1; ++i) {
                        ret[i] = adv_data[pos++];
                    }
                    return ret;
                } else {
                    pos += length - 1; // -1 because the type octet was skipped already
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger2.tag(logTag).debug("adv_report_parse e:" + e);
            return null;
        }
        return null;
    }

    /**
     * 添加扫描设备
     */
    private void addScanDevice(BluetoothDevice bluetoothDevice, int rssi) {
        // Keeps only the first sighting of each address, compared without regard to case. A later,
        // stronger RSSI does not replace the stored entry.
        if (scanDeviceList == null) {
            scanDeviceList = new ArrayList<>();
        }
        for (ScanDeviceInfo member : scanDeviceList) {
            if (CommonUtils.isSameIgnoreCase(member.getBleDevice().getAddress(), bluetoothDevice.getAddress())) {
                return;
            }
        }
        // Devices weaker than -95 dBm are not kept. They can still be added on a later scan if
        // they report -95 or stronger.
        if (rssi >= -95) {
            ScanDeviceInfo deviceBean = new ScanDeviceInfo();
            deviceBean.setBleDevice(bluetoothDevice);
            deviceBean.setRssi(rssi);
            scanDeviceList.add(deviceBean);
        }
    }

    /**
     * paramString1 and paramString2 are passed to the command builder in this order. The caller in
     * handleUuidResult passes the lock uuid and then transKey.
     */
    private void sendBleKeyCommand(BleKeyInfo paramBleKeyInfo, String paramString1, String paramString2) {
        byte[] arrayOfByte;
        Logger2.tag(logTag).debug("发送 蓝牙钥匙 命令");
        // The model must be applied to the key before the command is built, because the built
        // command depends on it.
        paramBleKeyInfo.judgeSupportBackRent(deviceModel);
        arrayOfByte = BleCommandBuilder.buildWriteBleKeyCommand(paramBleKeyInfo, paramString1, paramString2);
        sendBytes(arrayOfByte);
    }

    /**
     * 写入 同步时间 命令
     */
    private void sendTimestampCommand(String paramString1, String paramString2, long paramLong) {
        byte[] arrayOfByte;
        HashMap<Integer, byte[]> localHashMap = new HashMap();
        arrayOfByte = new byte[6];
        BleCommandBuilder.writeTimeBytes(arrayOfByte, paramLong);
        localHashMap.put(128, arrayOfByte);

        if (useNewProtocol) {
            arrayOfByte = BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 34, localHashMap);
        } else {
            arrayOfByte = BleCommandBuilder.buildSignedCommand(paramString1, paramString2, 34, localHashMap);
        }
        sendBytes(arrayOfByte);
    }

    private static int addPwdSeqId = -1;//密码下发序列号
    private static int secPwdSeqId = -1;
    private static String fpOpToken = "";

    /**
     * 发送远程请求响应命令，并按请求类型记下命令的序列号
     */
    private void sendRemoteCommand(String paramString1, String paramString2, int paramInt1, int paramInt2, int remoteReqType1) {
        byte[] arrayOfByte;
        // With useNewProtocol the session token and secret take the place of paramString1 and
        // paramString2.
        if (useNewProtocol) {
            arrayOfByte = BleCommandBuilder.buildRemoteRspCommand(sessionToken, sessionSecret, paramInt1, paramInt2);
        } else {
            arrayOfByte = BleCommandBuilder.buildRemoteServiceRsp(paramString1, paramString2, paramInt1, paramInt2);
        }
        if (remoteReqType1 == 1) {
            firstSeqId = ByteUtils.packShortBE(arrayOfByte[6], arrayOfByte[7]);
        } else if (remoteReqType1 == 2) {
            addPwdSeqId = ByteUtils.packShortBE(arrayOfByte[6], arrayOfByte[7]);
            Logger2.tag(logTag).debug("sendRemoteRspCommand mSeqIdAddPwd is: " + addPwdSeqId);
        } else if (remoteReqType1 == 3) {
            lastFaceStatus = ByteUtils.packShortBE(arrayOfByte[6], arrayOfByte[7]);
        } else if (remoteReqType1 == 4) {
            fourthSeqId = ByteUtils.packShortBE(arrayOfByte[6], arrayOfByte[7]);
        } else if (remoteReqType1 == 5) {
            fifthSeqId = ByteUtils.packShortBE(arrayOfByte[6], arrayOfByte[7]);
        } else if (remoteReqType1 == 6) {
            lastHistoryStatus = ByteUtils.packShortBE(arrayOfByte[6], arrayOfByte[7]);
        } else {
            return;
        }
        // The response goes out one second after it is built. The sequence id is already recorded
        // by then.
        sendBytesDelayed(arrayOfByte, 1000L);
        Logger2.tag(logTag).verbose("mData:" + HexUtil.toSpacedHex(arrayOfByte));
    }

    private static int lastCommandId;
    private int attemptCount;

    /**
     * After the server call succeeds, reconnects using the key that keyStore holds for uuid. Both
     * failure paths report 1002 with the server message.
     */
    private void updateBleState(String uuid) {
        Logger2.tag(logTag).debug("设置config后，updateBleState mDeviceId= " + deviceId);
        ApiRequests.fetchStringByKey(deviceId, new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Logger2.tag(logTag).verbose("更新蓝牙钥匙状态成功");
                connectLock(keyStore.getBleKeyByUuid(uuid), -255, 1);
            }

            @Override
            public void onError(int i, String s) {
                Logger2.tag(logTag).verbose("更新蓝牙钥匙状态失败");
                if (generalCallback2 != null) {
                    generalCallback2.onError(1002, s);
                }
            }

            @Override
            public void onWrong(int i, String s) {
                Logger2.tag(logTag).verbose("更新蓝牙钥匙状态失败");
                if (generalCallback2 != null) {
                    generalCallback2.onError(1002, s);
                }
            }
        });
    }

    @Override
    public void clearAllPasswords(Context context, final String deviceId, final YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag(logTag).debug("call api getPasswordsFromServerWithoutUpdate----------");
        Logger2.tag(logTag).debug("开始从服务器读取密码列表");
        ApiRequests.fetchPwdAndFp(this.deviceId, new HttpInterface.NetCallback<PwdAndFp>() {
            @Override
            public void onSuccess(PwdAndFp pwdAndFp) {
                if (pwdAndFp != null && pwdAndFp.getInfo() != null && pwdAndFp.getInfo().getPasswords() != null) {
                    if (callback != null) {
                        callback.onSuccess(pwdAndFp.getInfo().getPasswords());
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }

            // onWrong is passed on as onError with code -1, so the caller sees a single error
            // path.
            @Override
            public void onWrong(int i, String s) {
                if (callback != null) {
                    callback.onError(-1, s);
                }
            }
        });
    }
}
