package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.EncryptRetCommand;
import com.norbetro.ydbleapi.protocol.EncryptedDataCommand;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

/**
 * Handles decrypted responses from the lock for the older lock protocol and implements the
 * LockOperations calls. It keeps per-operation state (actionMode, callbacks, current password or
 * key) in fields, so a response is read against whatever operation was started last. pwdId,
 * pendingCounter and keyStore are static and shared by every instance.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    private static int pwdId;
    private static int pendingCounter;
    private static int defaultMode = 1;
    private static BleKeyStore keyStore;
    CommandCallbackHandler commandCallbackHandler;
    private boolean useNewProtocol;
    private String sessionToken;
    private String sessionSecret;
    private String bleMac;
    private BleKeyInfo bleKeyInfo;
    private DiskCache keyCache;
    private BleKeyInfo bleKeyInfo2;
    private boolean isNbBinding;
    private UpdateBlekeyInfo updateBleKeyInfo;
    private String logTag = "YDBleManager";
    public Context context = null;
    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.GeneralCallback deleteKeyCallback = null;
    private YDBleCallback.GeneralCallback resultCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.GeneralCallback bindCallback = null;
    private YDBleCallback.GeneralCallback bleKeyCallback = null;
    private YDBleCallback.GeneralCallback nbBindCallback = null;
    private int actionMode = 0;
    public String deviceId = "";
    private String lockUuid = "";
    private String transKey = "";
    private int usedCount = 0;
    private LockPasswordInfo currentPassword = null;
    private long lastRequestTime = 0L;

    /**
     * Dispatches on which tag key the decrypted map contains. Only the first matching branch runs,
     * so the order of the containsKey checks decides the outcome when several keys are present.
     * Key 130 carries the message id that is echoed back in the acknowledgement.
     */
    private void handleRemoteResponse(EncryptedDataCommand event) {
        com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("进入BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP");

        // 28: 离线开门
        if (actionMode == 28) {
            // In offline-open mode (28), an empty transKey or an NB binding skips decryption
            // entirely. The key is marked used and cached, then the open proceeds directly.
            if (TextUtils.isEmpty(transKey) || isNbBinding) {
                bleKeyInfo2.setUsed(1);
                keyCache.put(lockUuid, bleKeyInfo2);
                com.norbetro.ydbleapi.util.Logger2.tag("").debug("onffline open trans_key is null");
                if (isNbBinding) {
                    sendChallengeCodeCommand();
                } else {
                    unlockWithKey(bleKeyInfo2, -255, 1);
                }
                return;
            }
        }

        //收到服务器构造的消息包
        lastRequestTime = event.timeStamp;
        // The new protocol stamps the sync time with the local clock in seconds. The old protocol
        // keeps the lock's own event timestamp.
        if (useNewProtocol) {
            lastRequestTime = System.currentTimeMillis() / 1000;
        }

        Logger2.tag(logTag).debug("进入BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP 同步密码的时间：" + lastRequestTime);
        // 解包
        // 从lockUuid第10位起截取作为智能锁的设备Id
        String mDeviceId = lockUuid.substring(10);
        HashMap<Integer, byte[]> hashMap = null;
        if (useNewProtocol) {
            hashMap = StackL2Protocol.decryptDataWithKeys(event.encryptData, sessionToken, sessionSecret);
        } else {
            // The old protocol's decryption depends on the device id, the event timestamp and
            // transKey, so all three must match what the lock used.
            hashMap = StackL2Protocol.decryptDataWithTimestamp(event.encryptData, mDeviceId, event.timeStamp, transKey);
        }

        // 130: 消息id
        if (hashMap.containsKey(96)) {
            byte[] cmdRet1 = hashMap.get(130);
            byte[] mDeleteResultByte = hashMap.get(96);
            // The first two result bytes form a big-endian code. For example, 0x03, 0xE8 gives
            // 1000, which is the success value. Each result array needs at least 2 bytes, or 4
            // where an id follows.
            int deleteKeyError = ByteUtils.packShortBE(mDeleteResultByte[0], mDeleteResultByte[1]);
            com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("删除蓝牙钥匙 blekeyError = " + deleteKeyError);
            if (deleteKeyError == 1000) {
                com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("删除蓝牙钥匙成功");
                if (deleteKeyCallback != null) {
                    deleteKeyCallback.onSuccess(0, "删除蓝牙钥匙成功");
                }
                // On success the key is removed from memory, from keyStore, and from the disk
                // cache kept for the current phone number.
                bleKeyInfo = null;
                keyStore.removeBleKey(lockUuid);
                DiskCache bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                if (bleKeyCache != null) {
                    BleKeyInfo bleke = (BleKeyInfo) bleKeyCache.getObject(lockUuid);
                    if (bleke != null) {
                        bleKeyCache.remove(lockUuid);
                    }
                }

            } else {
                com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("蓝牙钥匙删除失败");
                if (deleteKeyCallback != null) {
                    deleteKeyCallback.onError(-1, "删除蓝牙钥匙失败");
                }
            }
        } else if (hashMap.containsKey(94)) {
            byte[] cmdRet1 = hashMap.get(130);
            int cmdId = ByteUtils.bytesToIntBE(cmdRet1);// 取得消息id

            byte[] mAddResultByte = hashMap.get(94);
            int errorCode = ByteUtils.packShortBE(mAddResultByte[0], mAddResultByte[1]);  // 蓝牙添加是否成功
            ByteUtils.packShortBE(mAddResultByte[2], mAddResultByte[3]);
            com.norbetro.ydbleapi.util.Logger2.tag("111").debug("blekeyError:" + errorCode);

            // Both 1000 and 1101 count as a successful key add.
            if (errorCode == 1000 || errorCode == 1101) {
                com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("添加完蓝牙钥匙后，更新钥匙状态");

                Logger2.tag(logTag).debug("下发蓝牙钥匙后，updateBleState mDeviceId= " + deviceId);
                // The server update is asynchronous. The local follow-up below runs without
                // waiting for it.
                ApiRequests.fetchStringByKey(deviceId, new HttpInterface.NetCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Logger2.tag(logTag).info((Object) "开门更新蓝牙钥匙状态成功");
                    }

                    @Override
                    public void onError(int errorCode, String errMsg) {
                        Logger2.tag(logTag).info((Object) "开门更新蓝牙钥匙状态失败");

                        // actionMode is read when the callback fires, not when the request was
                        // sent, so a later mode change affects whether the error is reported.
                        if (actionMode != 28) {
                            Logger2.tag(logTag).info((Object) "离线开门     更新蓝牙钥匙状态失败");
                            if (generalCallback2 != null)
                                generalCallback2.onError(errorCode, errMsg);
                        }

                    }

                    @Override
                    public void onWrong(int errorCode, String errMsg) {
                        Logger2.tag(logTag).info((Object) "开门更新蓝牙钥匙状态失败");
                    }
                });

                if (actionMode == 28) {
                    bleKeyInfo2.setUsed(1);
                    keyCache.put(lockUuid, bleKeyInfo2);
                    com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("onffline open trans_key is not null ");
                    if (isNbBinding) {
                        sendChallengeCodeCommand();
                    } else {
                        unlockWithKey(bleKeyInfo2, -255, 1);
                    }
                } else {
                    // Acknowledges the lock with the echoed cmdId. The last argument is 1 here, 5
                    // for a fingerprint delete and 6 for a fingerprint update.
                    sendRemoteCommand(lockUuid, transKey, cmdId, 0, 1);
                    // The store must already hold a key for lockUuid, since the result is used
                    // without a null check.
                    bleKeyInfo = keyStore.getBleKeyByUuid(lockUuid);
                    bleKeyInfo.setUsed(1);
                    usedCount = 1;

                    keyStore.saveBleKey(bleKeyInfo);
                    DiskCache bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                    BleKeyInfo bleke = (BleKeyInfo) bleKeyCache.getObject(lockUuid);
                    if (bleke != null) {
                        // Copies token and AES secret from the stored key so the disk cache
                        // matches keyStore.
                        bleke.setUsed(1);
                        bleke.setToken(bleKeyInfo.getToken());
                        bleke.setAesSecret(bleKeyInfo.getAesSecret());
                        DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber()).put(lockUuid, bleke);
                    }
                }
            }

        } else if (hashMap.containsKey(154)) {
            Logger2.tag(logTag).debug("修改蓝牙钥匙的返回结果");
            byte[] mUpdateResult = hashMap.get(130);
            ByteUtils.bytesToIntBE(mUpdateResult);
            byte[] mAddResultByte = hashMap.get(154);
            int errorCode = ByteUtils.packShortBE(mAddResultByte[0], mAddResultByte[1]);
            if (errorCode == 1000) {
                if (updateBleKeyInfo != null) {
                    Logger2.tag(logTag).debug("更新蓝牙钥匙成功");
                    int operation = updateBleKeyInfo.getOperation();
                    com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("更新蓝牙钥匙成功 operation = " + operation);
                    SyncBleKeyStateRequstInfo requestInfo = new SyncBleKeyStateRequstInfo();
                    // Maps the update operation to the sync operation: 1→2, 2→4, 3→5, 4→3. Any
                    // other value leaves the sync operation unset.
                    if (operation == 1) {
                        requestInfo.setOperation(2);
                    } else if (operation == 2) {
                        requestInfo.setOperation(4);
                    } else if (operation == 3) {
                        requestInfo.setOperation(5);
                    } else if (operation == 4) {
                        requestInfo.setOperation(3);
                    }
                    requestInfo.setUserid(BleApiManager.getInstance().getPhoneNumber());
                    requestInfo.setPermission(updateBleKeyInfo.getPermission());
                    syncBleKeyState(requestInfo);
                }
                if (bleKeyCallback != null) {
                    bleKeyCallback.onSuccess("更新蓝牙钥匙成功");
                }
            } else {
                if (bleKeyCallback != null) {
                    bleKeyCallback.onError(errorCode, "更新蓝牙钥匙失败");
                }
            }
        } else if (hashMap.containsKey(163)) {
            byte[] mAddResultByte = hashMap.get(163);
            ByteUtils.packShortBE(mAddResultByte[0], mAddResultByte[1]);
        } else if (hashMap.containsKey(87)) {
            // 接收到添加密码的返回结果

            //取出消息id
            Logger2.tag(logTag).debug("添加密码返回结果");
            int cmdId = ByteUtils.bytesToIntBE(hashMap.get(130));

            // This logs the previous pwdId. The new one is read from the response below.
            Logger2.tag(logTag).debug("mPwdId:" + pwdId);

            //密码添加后，取出密码添加结果和密码id
            byte[] mAddResultByte = hashMap.get(87);
            int errorCode = ByteUtils.packShortBE(mAddResultByte[0], mAddResultByte[1]);
            // Bytes 2–3 hold the id the lock assigned, big-endian. For example, 0x00, 0x05 gives
            // id 5. It overwrites the shared static pwdId.
            pwdId = ByteUtils.packShortBE(mAddResultByte[2], mAddResultByte[3]);
            Logger2.tag(logTag).debug("添加密码返回结果 mPwdId:" + pwdId + ", pwdError:" + errorCode);
            if (currentPassword != null) {
                currentPassword.setId(pwdId);
                currentPassword.setOperation_stage(3);
            }
            // Like key adds, both 1000 and 1101 count as success. On success, currentPassword must
            // be set, because its fields are read without a null check.
            if (errorCode == 1000 || errorCode == 1101) {
                Logger2.tag(logTag).debug("添加密码返回，开始sendRemoteRspCommand");
                SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
                // deviceId must be a decimal integer string, or parseInt throws. The default empty
                // deviceId fails here.
                requestInfo.setDeviceId(Integer.parseInt(deviceId));
                requestInfo.setName(currentPassword.getName());
                requestInfo.setOperation(1);
                requestInfo.setPasswordId(pwdId);
                requestInfo.setPermission(currentPassword.getPermission());
                requestInfo.setBack_rent_remind(currentPassword.getBack_rent_remind());
                requestInfo.setPeriodLimit(currentPassword.getPeriodLimit());
                // The last argument is 2 for add, 3 for delete and 4 for update.
                syncPwdToServer(requestInfo, cmdId, 2);
            } else {
                if (pwdCallback != null) {
                    pwdCallback.onError(errorCode, "添加密码失败");
                }
            }
        } else if (hashMap.containsKey(88)) {
            // 接收到删除密码的返回结果
            Logger2.tag(logTag).debug("删除密码返回结果");
            int cmdId = ByteUtils.bytesToIntBE(hashMap.get(130));
            Logger2.tag(logTag).debug(" deletepwdId:" + pwdId);
            //密码删除后，取出密码删除结果和密码id
            byte[] mDeleteResultByte = hashMap.get(88);
            int errorCode = ByteUtils.packShortBE(mDeleteResultByte[0], mDeleteResultByte[1]);
            pwdId = ByteUtils.packShortBE(mDeleteResultByte[2], mDeleteResultByte[3]);
            Logger2.tag(logTag).debug("deletepwdError:" + errorCode + " deletepwdId:" + pwdId);
            if (errorCode == 1000) {
                SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
                requestInfo.setDeviceId(Integer.parseInt(deviceId));
                requestInfo.setOperation(2);
                requestInfo.setPasswordId(pwdId);
                syncPwdToServer(requestInfo, cmdId, 3);
            } else {
                if (pwdCallback != null) {
                    pwdCallback.onError(errorCode, "删除密码失败");
                }
            }
        } else if (hashMap.containsKey(161)) {
            // 接收到更新密码的返回结果
            Logger2.tag(logTag).debug("更新密码返回结果");
            int cmdId = ByteUtils.bytesToIntBE(hashMap.get(130));
            Logger2.tag(logTag).debug("pwdId:" + pwdId);
            byte[] mUpdateResultByte = hashMap.get(161);
            int errorCode = ByteUtils.packShortBE(mUpdateResultByte[0], mUpdateResultByte[1]);
            pwdId = ByteUtils.packShortBE(mUpdateResultByte[2], mUpdateResultByte[3]);
            Logger2.tag(logTag).debug("更新密码返回结果 mPwdId:" + pwdId + ", pwdError:" + errorCode);
            if (errorCode == 1000) {
                Logger2.tag(logTag).debug("更新密码返回结果，开始sendRemoteRspCommand");

                SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
                requestInfo.setDeviceId(Integer.parseInt(deviceId));
                requestInfo.setName(currentPassword.getName());
                // pendingCounter selects the sync operation: 1→5, 2→4, 3 to 5→3. Other values
                // leave it unset.
                if (pendingCounter == 1) {
                    requestInfo.setOperation(5);
                } else if (pendingCounter == 2) {
                    requestInfo.setOperation(4);
                } else if (pendingCounter == 3 || pendingCounter == 4 || pendingCounter == 5) {
                    requestInfo.setOperation(3);
                }
                requestInfo.setPasswordId(pwdId);
                requestInfo.setPermission(currentPassword.getPermission());
                requestInfo.setBack_rent_remind(currentPassword.getBack_rent_remind());
                requestInfo.setPeriodLimit(currentPassword.getPeriodLimit());
                syncPwdToServer(requestInfo, cmdId, 4);
            } else {
                if (pwdCallback != null) {
                    pwdCallback.onError(errorCode, "更新密码失败");
                }
            }
        } else if (hashMap.containsKey(82)) {
            // 接收到删除指纹返回结果
            byte[] cmdIdByteString = hashMap.get(130);

            Logger2.tag(logTag).debug("cmdIdByteString:" + HexUtil.toSpacedHex(cmdIdByteString));

            int cmdId = ByteUtils.bytesToIntBE(cmdIdByteString);
            Logger2.tag(logTag).debug("deleteFingerprint cmdId:" + cmdId);
            byte[] mDeleteResultByte = hashMap.get(82);
            Logger2.tag(logTag).debug("mDeleteResultByte:" + HexUtil.toSpacedHex(hashMap.get(82)));
            int errorCode = ByteUtils.packShortBE(mDeleteResultByte[0], mDeleteResultByte[1]);

            int deleteId = ByteUtils.packShortBE(mDeleteResultByte[2], mDeleteResultByte[3]);
            Logger2.tag(logTag).debug("deleteId:" + deleteId + " deleteError:" + errorCode);

            // For a fingerprint delete, the acknowledgement is sent before the result is checked,
            // so the lock is acked even on failure. Fingerprint update acks only on success.
            sendRemoteCommand(lockUuid, transKey, cmdId, 0, 5);
            if (errorCode == 1000) {
                keyStore.deleteFingerprint(lockUuid, deleteId);
                // Reloads the fingerprint list for this lock after the local delete.
                keyStore.loadFingerprints(lockUuid);
                if (fpCallback != null)
                    fpCallback.onProgress(6026, "删除指纹成功");
            } else {
                if (fpCallback != null)
                    fpCallback.onProgress(6026, "删除指纹失败");
            }
        } else if (hashMap.containsKey(145)) {
            Logger2.tag(logTag).debug("更新指纹返回结果");
            int cmdId = ByteUtils.bytesToIntBE(hashMap.get(130));
            byte[] mUpdateResultByte = hashMap.get(145);
            int errorCode = ByteUtils.packShortBE(mUpdateResultByte[0], mUpdateResultByte[1]);
            Logger2.tag(logTag).debug("更新指纹返回结果 mPwdId:" + pwdId + ", fpError:" + errorCode);
            if (errorCode == 1000) {
                Logger2.tag(logTag).debug("更新指纹返回结果，开始sendRemoteRspCommand");

                // Only a successful fingerprint update is acknowledged to the lock.
                sendRemoteCommand(lockUuid, transKey, cmdId, 0, 6);
                if (fpCallback != null)
                    fpCallback.onProgress(6045, "更新指纹成功");
            } else {
                if (fpCallback != null)
                    fpCallback.onError(errorCode, "更新指纹返回结果失败");
            }
        }
    }

    @Override
    public void operateNfcCard(Context context, String lockUuid, String cardInfo, YDBleCallback.OperateNFCCallback callback) {
        // This lock type never supports NFC cards, so this always reports an error.
        callback.onError(-1, "该锁不支持该操作");
    }

    @Override
    public void setNBActive(Context context, String bleMac, String lockUuid, YDBleCallback.GeneralCallback callback) {
        Logger2.tag(logTag).debug("call api setNBActive ------------");
        this.context = context;
        this.bleMac = bleMac;
        this.lockUuid = lockUuid;
        generalCallback2 = callback;
        // Stores the target lock and callback before starting action 39, which uses them.
        startAction(39);
    }

    @Override
    public void bindNbLock(YDBleCallback.GeneralCallback callback) {
        Logger2.tag(logTag).debug("call api ble bind nb lock ------------");
        // NB binding is only offered over the new protocol.
        if (!useNewProtocol) {
            callback.onError(-1, "该锁不支持获取配置");
            return;
        }
        nbBindCallback = callback;
        startAction(40);
    }

    /**
     * Logs the raw bytes as spaced hex, then writes them with the given timeout.
     */
    protected void sendTransparentCommand(byte[] data, long timeout) {
        Logger2.tag(logTag).debug("发送 透传命令" + HexUtil.toSpacedHex(data));
        writeCommand(data, timeout);
    }

    /**
     * Error responses without decrypted data are ignored. Mode 37 passes the raw map to
     * commandCallbackHandler. Mode 38 reports only when key 223 is present.
     */
    private void handleErrorResponse(EncryptRetCommand event) {
        HashMap<Integer, byte[]> dataContent = event.decryptedData;
        if (dataContent == null) {
            return;
        }
        Logger2.tag(logTag).debug("error code  is: " + event.errorCode);
        if (actionMode == 37) {
            if (commandCallbackHandler == null) return;
            commandCallbackHandler.handle(dataContent);
        } else if (actionMode == 38) {
            if (bindCallback == null) return;

            // 223: 错误信息
            if (!dataContent.containsKey(223))
                return;

            int mAckCode = -1;
            if (dataContent.containsKey(1)) {
                byte[] ackCodeByte = dataContent.get(1);
                // Masking gives an unsigned value from 0 to 255. If key 1 is absent, the ack code
                // stays -1.
                mAckCode = ackCodeByte[0] & 0xff;
            }
            Logger2.tag(logTag).debug("handleOTANewApiCmd error code: " + mAckCode);

            byte[] mErrInfoByte = dataContent.get(223);

            int errCode = ByteUtils.packShortBE(mErrInfoByte[0], mErrInfoByte[1]);
            // Only error 1304 reaches bindCallback. Any other code is dropped silently.
            if (errCode == 1304) {
                if (mAckCode == 1000)
                    bindCallback.onSuccess("取消ota成功");
                else
                    bindCallback.onError(6104, "取消ota失败");
            }
        }
    }
}
