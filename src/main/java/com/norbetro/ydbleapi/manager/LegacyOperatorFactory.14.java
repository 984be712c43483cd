package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.SessionKeyInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.TransSecretInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.List;

/**
 * Lock operations over BLE. Every public entry point overwrites the shared fields (context, MAC,
 * UUID, callbacks, progress counters), so a new call replaces the state of the one before it.
 * fpIndex, fpOpToken, actionStep and httpClient are static and so are shared by all instances.
 */
public class LegacyOperatorFactory
        implements BluetoothAdapter.LeScanCallback, LockOperations {

    public static int commandTimeout = 40;
    private static int fpIndex = 1;
    private static String fpOpToken = "";
    private static int actionStep = 1;
    private static BleApiClient httpClient = new BleApiClient();

    private int fpPacketIndex;
    private int fpPacketOffset;
    private String fpTemplatePath;
    private FingerPrintInfo fingerPrintInfo;
    private int fpTemplateOffset;
    private int retryCounter;
    FirmwareUpdateNewApiWorker bleOperateCallBackHandler;
    private boolean useNewProtocol;
    private String sessionToken;
    private String sessionSecret;
    private boolean apiInProgress;
    private OTAInfo mMasterControlOtaInfo;
    private String userId;
    private int mMasterControlOtaTotalLength;
    public String mKey;
    private int mMasterControlOtaOffset;
    private boolean isOtaRunning;
    private String bleMac;
    private String logTag = "YDBleManager";
    private BluetoothGatt gatt = null;
    public Context context = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.OtaCallback otaCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback generalCallback = null;
    public String deviceId = "";
    private String lockUuid = "";
    private String mCurTranskey = "";
    private ArrayList<FingerPrintInfo> fpList = new ArrayList<>();
    private String firmwareUrl = "";
    private String masterFirmwarePath = "";
    private String encryptToken = "";
    private int otaType = 6;
    private int ackSendCount = 0;
    private boolean fpRecording = false;
    private int masterRetryCount = 0;

    @Override
    public void upgradeFirmware(Context context, String bleMac, String lockUuid, String filePath, String key,
                                 YDBleCallback.OtaCallback otaCallback) {
        Logger2.of(logTag).info("call api updateFirmware----------bleMac:" + bleMac);
        // Clear the builder's static pending data so a new operation does not start with data left
        // from the previous one.
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = bleMac;
        apiInProgress = true;
        this.lockUuid = lockUuid;
        firmwareUrl = filePath;
        encryptToken = key;
        this.otaCallback = otaCallback;
        // With the main-control callback cleared, uploadFirmwareInfo reports only to otaCallback.
        mMasterControlOtaCallback = null;
        getFirmwareInfo();
    }

    private void uploadLockVersion(String version, String model, String versionInfo, String protocolVersion,
            String revision, String name, NBInfo nbInfo) {
        Logger2.of(logTag)
                .info("同步版本号开始向服务器上传固件版本信息");
        Logger2.of(logTag)
                .info("同步版本号开始向服务器上传固件版本信息 protocalVersion: " + protocolVersion);
        // onWrong reports -1 rather than its own code, while onError passes the server code
        // through. If generalCallback is null, the result is only logged.
        ApiRequests.uploadVersion(deviceId, version, model, versionInfo, protocolVersion, revision, name, "", "", nbInfo,
                new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Logger2.of(logTag).info("同步版本号成功: ");
                        if (generalCallback != null) {
                            generalCallback.onSuccess(1, "同步版本号成功");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Logger2.of(logTag).info("uploadLockVersionToServer: " + msg);
                        if (generalCallback != null) {
                            generalCallback.onError(code, msg);
                        }
                    }

                    @Override
                    public void onWrong(int code, String msg) {
                        Logger2.of(logTag).info("uploadLockVersionToServer: " + msg);
                        if (generalCallback != null) {
                            generalCallback.onError(-1, msg);
                        }
                    }
                });
    }

    private void sendRoomInfo(RoomInfo info) {
        Logger2.of(logTag).info("发送 卡房信息 命令");
        // The command is signed with sessionToken and sessionSecret, so both must already be set
        // for the current connection.
        sendBytes(BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 0x8D,
                BleCommandBuilder.buildRoomInfoMap(info)));
    }

    private void uploadFirmwareInfo(String version, String model, String versionInfo, String protocolVersion,
            String revision, String name) {
        Logger2.of(logTag)
                .info("开始向服务器上传固件版本信息");
        // No NB info is sent here. uploadLockVersion is the variant that includes it.
        ApiRequests.uploadVersion(deviceId, version, model, versionInfo, protocolVersion, revision, name, "", "", null,
                new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Logger2.of(logTag).info("上传固件信息成功: ");

                        // otaCallback takes precedence over mMasterControlOtaCallback. If both are
                        // null, the outcome is only logged, which is the case after
                        // startOtaWithInfo.
                        if (otaCallback != null) {
                            otaCallback.onSuccess(1, "上传固件信息成功");
                        } else if (mMasterControlOtaCallback != null) {
                            mMasterControlOtaCallback.onSuccess(1, "上传固件信息成功");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Logger2.of(logTag).info("uploadFirmwareInfo2Server: " + msg);

                        if (otaCallback != null) {
                            otaCallback.onError(code, msg);
                        } else if (mMasterControlOtaCallback != null) {
                            mMasterControlOtaCallback.onError(code, msg);
                        }
                    }

                    @Override
                    public void onWrong(int code, String msg) {
                        Logger2.of(logTag).info("uploadFirmwareInfo2Server: " + msg);

                        if (otaCallback != null) {
                            otaCallback.onError(-1, msg);
                        } else if (mMasterControlOtaCallback != null) {
                            mMasterControlOtaCallback.onError(-1, msg);
                        }
                    }
                });
    }

    @Override
    public void addFingerprintWithId(Context context, String bleMac, String lockUuid, String userId,
                                     int packetSize, FingerPrintInfo info,
            String fpOpToken, YDBleCallback.OperateFpCallback callback) {
        Logger2.of(logTag).info("call api addFingerprintToLock------------");
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = bleMac;
        fpRecording = false;
        apiInProgress = true;
        this.lockUuid = lockUuid;
        this.userId = userId;
        fpIndex = packetSize;
        fingerPrintInfo = info;
        // This is the static field, so the token is shared with every other instance.
        this.fpOpToken = fpOpToken;
        Logger2.of(logTag).info("addFingerprintToLock------------" + fingerPrintInfo);
        fpCallback = callback;
        fpPacketOffset = 0;
        fpPacketIndex = 0;
        // Remove any template left from an earlier run so this enrolment starts with an empty
        // file.
        fpTemplatePath = FileUtils.ensureSubDir(context, "/fingerprint/") + "template.jpeg";
        FileUtils.deleteFile(fpTemplatePath);
        // Each entry point passes its own code to connectGatt: 21, 23, 24, 25 or 26.
        connectGatt(21);
    }

    @Override
    public void updateFingerprint(Context context, String bleMac, String lockUuid, String userId,
                                  FingerPrintInfo info,
                                  YDBleCallback.OperateFpCallback fpListener) {
        Logger2.of(logTag).info("call api downloadFingerprintTemplateToLock------------");
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = bleMac;
        apiInProgress = true;
        this.lockUuid = lockUuid;
        this.userId = userId;
        fingerPrintInfo = info;
        Logger2.of(logTag).debug("downloadFp :" + new Gson().toJson(fingerPrintInfo));

        fpCallback = fpListener;
        // The action mode is set before the download. The lock is contacted only after the
        // template arrives. On a download failure, progress 6034 is reported with "code-msg" and
        // no connection is made.
        setActionMode2(23);
        ApiRequests.downloadFingerprintTemplate(context, deviceId, fingerPrintInfo.getFp_template_id(),
                new HttpInterface.NetCallback<String>() {
                    @Override
                    public void onSuccess(String template) {
                        byte[] fpTemplateBytes = FileUtils.readFileBytes(template);
                        // Start sending from byte 0. retryCounter holds the template length, so a
                        // 512-byte file gives retryCounter = 512.
                        fpTemplateOffset = 0;
                        retryCounter = fpTemplateBytes.length;
                        fingerPrintInfo.setTemplate_length(retryCounter);
                        fingerPrintInfo.setTemplate_data(fpTemplateBytes);
                        fingerPrintInfo.setData_crc(fingerPrintInfo.getData_crc());
                        connectGatt(23);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (fpCallback != null) {
                            fpCallback.onProgress(6034,
                                    code + "-" + msg);
                        }
                    }

                    @Override
                    public void onWrong(int code, String msg) {
                        if (fpCallback != null) {
                            fpCallback.onProgress(6034,
                                    code + "-" + msg);
                        }
                    }
                });
    }

    @Override
    public void addFingerprint(Context context, String bleMac, String lockUuid, String userId,
                               int fpAction2, FingerPrintInfo info,
                               YDBleCallback.OperateFpCallback fpListener) {
        Logger2.of(logTag).info("call api updateFingerprint2Lock------------");
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = bleMac;
        apiInProgress = true;
        this.lockUuid = lockUuid;
        this.userId = userId;
        // actionStep is static, so the last caller's value applies to every instance.
        actionStep = fpAction2;
        fingerPrintInfo = info;
        fpCallback = fpListener;
        // Empty the list so entries gathered by an earlier run are not mixed into this one.
        fpList.clear();
        connectGatt(24);
    }

    @Override
    public void deleteFingerprint(Context context, String bleMac, String lockUuid, String userId,
                                  YDBleCallback.OperateFpCallback fpListener) {
        Logger2.of(logTag).info("call api syncFingerprintList------------");
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = bleMac;
        apiInProgress = true;
        this.lockUuid = lockUuid;
        this.userId = userId;
        fpCallback = fpListener;
        fpList.clear();
        connectGatt(25);
    }

    /**
     * This relies on mMasterControlOtaInfo having been created by startOta, which is the only
     * place it is assigned.
     */
    private void realUpgradeMasterControl(String version, String firmwarePath) {
        Logger2.of(logTag).info("升级门锁主控 realUpgradeMasterControl");

        // The whole image is read into memory, and the log line below writes all of it as hex.
        byte[] firmwareBytes = FileUtils.readFileToBytes(firmwarePath);
        Logger2.of(logTag).info("主控.bin文件信息: " + ByteUtils.bytesToHex(firmwareBytes));

        mMasterControlOtaTotalLength = firmwareBytes.length;
        mMasterControlOtaInfo.setData(firmwareBytes);
        mMasterControlOtaInfo.setVersion(version);
        mMasterControlOtaInfo.setData_length(mMasterControlOtaTotalLength);
        String checkSum = FileUtils.fileChecksum(firmwarePath);
        mMasterControlOtaInfo.setData_crc(checkSum);
        // Reset the offset and retry count so a repeated upgrade restarts from the first byte.
        mMasterControlOtaOffset = 0;
        masterRetryCount = 0;
        isOtaRunning = false;
        connectGatt(26);
    }

    @Override
    public void startOta(Context context, String bleMac, String lockUuid, String encryptToken,
                          int type, String filePath,
                          YDBleCallback.OtaCallback callback) {
        Logger2.of(logTag).info("call api upgradeMasterControl------------");
        Logger2.of(logTag)
                .info("升级门锁主控  先获取版本信息------------");
        this.context = context;
        this.lockUuid = lockUuid;
        apiInProgress = true;
        this.encryptToken = encryptToken;
        this.bleMac = bleMac;
        otaType = type;
        mMasterControlOtaInfo = new OTAInfo();
        mMasterControlOtaCallback = callback;
        masterFirmwarePath = filePath;
        // With otaCallback cleared, uploadFirmwareInfo reports to the main-control callback
        // instead.
        otaCallback = null;
        getFirmwareInfo();
    }

    @Override
    public void startOtaWithInfo(Context context, String bleMac, String lockUuid, String encryptToken,
            int type, String url, String md5, String signature,
            YDBleCallback.OtaCallback callback) {
        Logger2.of(logTag).info("call api firmwareUpgradeNewApi------------");
        Logger2.of(logTag)
                .info("升级门锁  先获取版本信息------------");
        this.context = context;
        this.lockUuid = lockUuid;
        apiInProgress = true;
        this.encryptToken = encryptToken;
        this.bleMac = bleMac;
        Logger2.of(logTag).info("call api firmwareUpgradeNewApi------------ bleMac " + bleMac);
        Logger2.of(logTag).info("call api firmwareUpgradeNewApi------------uuid " + lockUuid);
        Logger2.of(logTag).info("call api firmwareUpgradeNewApi------------otaType " + type);
        Logger2.of(logTag).info("call api firmwareUpgradeNewApi------------digest " + md5);
        Logger2.of(logTag).info("call api firmwareUpgradeNewApi------------sign " + signature);
        // Both legacy OTA callbacks are cleared. Progress and results for this path go through
        // FirmwareUpdateNewApiWorker, which also receives the shared static httpClient.
        mMasterControlOtaCallback = null;
        otaCallback = null;
        bleOperateCallBackHandler = new FirmwareUpdateNewApiWorker(this, callback, httpClient, context,
                lockUuid, deviceId, encryptToken, type, url, md5, signature, 30);
        getFirmwareInfo();
    }

    @Override
    public void checkFirmwareVersion(YDBleCallback.FirmwareCallback callback) {
        // This only logs. The callback is never invoked.
        Logger2.of(logTag).info("yd management class is not suitable for an independent new api upgrade ");
    }

    private void sendFingerprintTemplate(int packetIndex, int packetCount, byte[] fileData) {
        Logger2.of(logTag).info("发送sendFingerPrintTemplateOriginalToLockCommand");
        // With the old protocol, nothing is sent and no callback fires.
        if (useNewProtocol) {
            sendBytes(BleCommandBuilder.buildDoorFingerprintCommand(sessionToken, sessionSecret,
                    0x32, packetIndex, packetCount, ackSendCount, fileData));
        }
    }

    private void sendUpdateFingerprintCommand(FingerPrintInfo info, int type) {
        Logger2.of(logTag).info("sendUpdateFpCommand pwdId: " + info.getId() + " type:" + type);
        // As with the template command, this is a silent no-op unless useNewProtocol is set.
        if (useNewProtocol) {
            sendBytes(BleCommandBuilder.buildFingerprintUpdateCommand(sessionToken, sessionSecret,
                    info, type));
        }
    }

    private void uploadFingerprintList(List<FingerPrintInfo> lockFpList) {
        Logger2.of(logTag).debug("in door fplist:" + new Gson().toJson(lockFpList));
        List<FingerPrintInfo> uploadList = new ArrayList<>();
        // Every entry must carry a non-null permission. The range bounds are exclusive on both
        // sides. Entries with any status other than 1 or 2 are dropped, as are status-2 entries
        // whose begin or end falls outside the range.
        for (FingerPrintInfo item : lockFpList) {
            YDPermission permission = item.getPermission();
            // Keep permanent entries, and timed entries whose begin and end lie in a plausible range
            if (permission.getStatus() == 1) {
                uploadList.add(item);
            } else if (permission.getBegin() < 2114352000000L && permission.getBegin() > 946656000000L
                    && permission.getEnd() < 2114352000000L && permission.getEnd() > 946656000000L
                    && permission.getStatus() == 2) {
                uploadList.add(item);
            }
        }

        Logger2.of(logTag).debug("sync fplist:" + new Gson().toJson(lockFpList));
        // The current device time is sent as the sync timestamp. onError reports "code-msg" under
        // 6021, while onWrong reports a fixed message under the same code.
        ApiRequests.syncFingerprintList(deviceId, System.currentTimeMillis(), uploadList,
                new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Logger2.of(logTag).info("uploadFingerprintListToServer ------");
                        if (fpCallback != null) {
                            fpCallback.onProgress(6020, "同步指纹列表到服务器成功");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (fpCallback != null) {
                            fpCallback.onProgress(6021,
                                    code + "-" + msg);
                        }
                    }

                    @Override
                    public void onWrong(int code, String msg) {
                        if (fpCallback != null) {
                            fpCallback.onProgress(6021,
                                    "同步指纹列表到服务器失败");
                        }
                    }
                });
    }

    /**
     * A cached trans key is reused without a server round trip. Otherwise `type` becomes the
     * fetch's dealType, and with type 0 the key is only stored and no timestamp command is sent.
     */
    private void ensureTransKey(int type, long timestamp) {
        String transKey = mCurTranskey;
        if (!TextUtils.isEmpty(transKey)) {
            sendTimestampCommand(lockUuid, transKey, timestamp);
        } else {
            Logger2.of(logTag)
                    .info("mCurTranskey为空，从服务器读取mCurTranskey");
            fetchTransKeyFromServer(context, lockUuid, type, timestamp);
        }
    }

    private void fetchTransKeyFromServer(Context context, String uuid, int dealType,
            long timestamp) {
        Logger2.of(logTag).info("fetchTransKeyFromServer-------------dealType:" + dealType);
        ApiRequests.fetchTransSecret(deviceId, new HttpInterface.NetCallback<TransSecretInfo>() {
            @Override
            public void onSuccess(TransSecretInfo transSecretInfo) {
                // With no secret, the method returns without storing a key or notifying anyone.
                if (transSecretInfo == null || TextUtils.isEmpty(transSecretInfo.getSecret()))
                    return;
                try {
                    String secret = transSecretInfo.getSecret();
                    String transKey = AesUtil.decrypt(secret, mKey);
                    // 0 only caches the key. 1 caches it and sends the timestamp. 2 decrypts a
                    // second time with mKey before caching and sending. Any other value decrypts
                    // the key and then discards it.
                    if (dealType == 0) {
                        mCurTranskey = transKey;
                    } else if (dealType == 1) {
                        mCurTranskey = transKey;
                        sendTimestampCommand(lockUuid, mCurTranskey, timestamp);
                    } else if (dealType == 2) {
                        mCurTranskey = AesUtil.decrypt(transKey, mKey);
                        sendTimestampCommand(lockUuid, mCurTranskey, timestamp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.of(logTag).info("获取transkey失败");
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.of(logTag).info("获取transkey失败");
            }
        });
    }

    private void fetchSessionKeyFromServer(int type, String version) {
        ApiRequests.fetchSessionKey(deviceId, version, new HttpInterface.NetCallback<SessionKeyInfo>() {
            @Override
            public void onSuccess(SessionKeyInfo result) {
                // Only the session key is stored. On error or wrong responses, sessionToken keeps
                // its previous value and nobody is notified.
                sessionToken = result.getSession_key();
                Logger2.of(logTag).info("getSessionKeyFromServer 成功");
                // For type 1, the raw reply is fed back through onBleDataReceived, but only while
                // a GATT connection exists.
                if (type == 1 && gatt != null) {
                    onBleDataReceived(result.getRaw());
                }
            }

            @Override
            public void onError(int code, String msg) {}

            @Override
            public void onWrong(int code, String msg) {}
        });
    }

    private void syncPwdToServer(SyncPwdByIdRequestInfo info, int type, int opType) {
        ApiRequests.updatePwdById(deviceId, info, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                // The remote command goes to the lock only after the server has accepted the
                // password change.
                sendRemoteCommand(lockUuid, mCurTranskey, type, 0, opType);
            }

            @Override
            public void onError(int code, String msg) {
                reportPwdError(code, opType);
            }

            @Override
            public void onWrong(int code, String msg) {
                reportPwdError(code, opType);
            }
        });
    }

    private void reportPwdError(int code, int opType) {
        // Only op types 2 (add), 3 (delete) and 4 (update) are reported. Any other value fails
        // without a callback.
        switch (opType) {
            case 2:
                if (pwdCallback != null) {
                    pwdCallback.onError(code, "添加密码失败, 上传密码到服务器失败");
                }
                break;
            case 3:
                if (pwdCallback != null) {
                    pwdCallback.onError(code, "删除密码失败, 上传密码到服务器失败");
                }
                break;
            case 4:
                if (pwdCallback != null) {
                    pwdCallback.onError(code, "更新密码失败, 上传密码到服务器失败");
                }
                break;
        }
    }
}
