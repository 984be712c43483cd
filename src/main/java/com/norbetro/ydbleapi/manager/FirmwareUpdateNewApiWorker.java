/*
 * Drives a firmware update of one lock over the Bluetooth command channel, and for type 6 hands
 * the transfer to the Nordic DFU service. sendSignatureCmd stores the session key and challenge
 * code that later commands are built with, then sends command 1310. handleOtaNewApiCmd reads each
 * reply's command id and result code and moves the flow through start (1301), repeated data chunks
 * (1302) and end (1303). checkVersion either uploads the reported versions or calls enterOtaFlow,
 * which loads the file into otaInfo; that load must happen before a successful 1310 reply, because
 * the start command reads the file's CRC and length. Terminal results go through onOtaError or
 * onOtaSuccess, which report once and detach the worker.
 */
package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;

import java.io.File;
import java.util.HashMap;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

/**
 * OTA 固件升级工作类
 */
class FirmwareUpdateNewApiWorker {

    private static final String TAG = "FirmwareUpdateNewApiWorker";

    private String otaKey;
    /**
     * Doubles as the finished flag: it is set to null after the first terminal result, and
     * progress reports check it first.
     */
    private YDBleCallback.OtaCallback otaCallback = null;

    private LegacyOperatorFactory bleConnection;
    private BleApiClient httpClient;

    // 传入数据
    private String deviceId;
    private String version;
    /**
     * Chooses the path: types 1 and 7 stream chunks over the command channel, and type 6 starts a
     * delayed search instead. It also picks the delay in finishOtaAfterDelay.
     */
    private int otaType;
    private String otaFilePath;
    private String userId;
    private String userToken;

    // ota中的字段
    private int otaCount = 0;
    /**
     * Chunk length reported by the device in its start or chunk reply (key 57).
     */
    private int singleLength = 0;
    /**
     * Byte length of the loaded file; sendNextOtaChunk and handleStartOtaReply measure offsets
     * against it.
     */
    private int otaTotalLength;
    private int otaOffset;
    private int mode = 0;
    private OTAInfo otaInfo;
    private boolean sending = false;

    // 记录ota成功之后同步固件Info的标志
    private boolean syncVersionAfterOta = false;

    // 记录dfu升级之前是否已检查通过
    private boolean checkOkBeforeDfu = false;
    // dfu service初始化必须参数
    private Context context;

    // 用于签名的sessionKey和challengeCode
    private String sessionKey;
    private String challengeCode;

    /**
     * new Handler() binds to the Looper of the thread that constructs the worker, so the delayed
     * firmware query runs on that thread; constructing on a thread without a Looper throws.
     */
    private Handler handler = new Handler();

    /**
     * 构造函数
     */
    public FirmwareUpdateNewApiWorker(LegacyOperatorFactory bleConnection,
                                      YDBleCallback.OtaCallback otaCallback,
                                      BleApiClient httpClient,
                                      Context context,
                                      String otaKey,
                                      String deviceId,
                                      String version,
                                      int otaType,
                                      String otaFilePath,
                                      String userId,
                                      String userToken,
                                      int mode) {
        this.otaKey = otaKey;
        this.bleConnection = bleConnection;
        this.otaCallback = otaCallback;
        this.httpClient = httpClient;
        this.context = context;
        this.deviceId = deviceId;
        this.version = version;
        this.otaType = otaType;
        this.otaFilePath = otaFilePath;
        this.userId = userId;
        this.userToken = userToken;
        this.mode = mode;
        // Holds no file data until enterOtaFlow fills it, and sendStartOtaCmd reads its CRC and
        // length.
        this.otaInfo = new OTAInfo();
        Logger2.tag(TAG).info("init deviceId:" + deviceId + " otaType: " + otaType + " otaFilePath: " + otaFilePath);
    }

    /**
     * 步骤3：发送结束OTA命令
     */
    private void sendEndOtaMode() {
        Logger2.tag(TAG).info("sendEndOtaMode");
        HashMap<Integer, byte[]> params = new HashMap<>();
        // The end command carries no parameters, only id 1303 built with the stored session key
        // and challenge code.
        byte[] data = BleCommandBuilder.buildDataCommand(sessionKey, challengeCode,
                1303, params);
        Logger2.tag(TAG).info("sendEndOtaMode, data" + HexUtil.toSpacedHex(data));
        bleConnection.sendBytes(data);
        // Marks the pre-DFU check as passed once the end command is out. Type 6 sets the same flag
        // earlier, in sendStartOtaCmd.
        checkOkBeforeDfu = true;
    }

    /**
     * 步骤2：发送启动OTA命令
     */
    private void sendStartOtaCmd() {
        Logger2.tag(TAG).info("startSendOtaData");
        HashMap<Integer, byte[]> params = new HashMap<>();
        // Key 58 carries the type, 59 the version string's bytes, 62 the file CRC as a two-byte
        // big-endian short, and 63 the length as a four-byte big-endian int.
        byte[] valueType = ByteUtils.intToByte(otaType);
        params.put(58, valueType);
        params.put(59, this.version.getBytes());
        params.put(62, ByteUtils.shortToBytesBE(otaInfo.getData_crc()));
        params.put(63, ByteUtils.intToBytesBE(otaInfo.getData_length()));
        byte[] data = BleCommandBuilder.buildDataCommand(sessionKey, challengeCode,
                1301, params);
        bleConnection.sendBytes(data);
        // Type 6 streams no chunks here, because its start reply leads to the delayed search, so
        // the check flag is set at this point.
        if (otaType == 6) {
            checkOkBeforeDfu = true;
        }
    }

    /**
     * 步骤1：进入OTA流程
     */
    private void enterOtaFlow() {
        Logger2.tag(TAG).info("进入ota流程");
        byte[] fileData = FileUtils.readFileToBytes(otaFilePath);
        // A missing or empty file fails with -1 before any connection is attempted.
        if (fileData != null && fileData.length != 0) {
            // 读取OTA文件，将数据信息存入OTAInfo
            Logger2.tag(TAG).info("OTA bin文件信息: " + ByteUtils.bytesToHex(fileData));
            otaTotalLength = fileData.length;
            otaInfo.setData(fileData);
            otaInfo.setVersion(version);
            otaInfo.setData_length(otaTotalLength);
            otaInfo.setData_crc(FileUtils.fileChecksum(otaFilePath));
            // Resets the position so a repeated flow starts clean until the device's start reply
            // supplies its own offset.
            otaOffset = 0;
            otaCount = 0;
            sending = false;
            bleConnection.connectGatt(37);
        } else {
            onOtaError(-1, "ota文件不存在");
        }
    }

    /**
     * A worker is finished once it has delivered its one terminal result.
     */
    public boolean isFinished() {
        // Also true when the worker was built with a null callback.
        return otaCallback == null;
    }

    /**
     * 检查是否正在发送
     */
    public boolean isSending() {
        return sending;
    }

    /**
     * 发送单个OTA数据块
     */
    public void sendNextOtaChunk() {
        int remaining = otaTotalLength - otaOffset;
        // Progress uses the offset before this chunk is added. For example, 480 of 1000 bytes
        // gives 48.
        int progress = (int) (otaOffset * 100 / otaTotalLength);
        Logger2.tag(TAG).info("sendSingleMasterControlOtaData mOtaTotalLength:" + otaTotalLength + ", mOtaOffset:" +
                otaOffset + ", condition:" + remaining + ", singleLength = " +
                singleLength + ", mOtaCount = " + otaCount);
        Logger2.tag(TAG).info("sendSingleMasterControlOtaData progress:" + progress);
        if (remaining > 0) {
            // When the device's count is used up, nothing is sent, but progress is still reported.
            if (otaCount > 0) {
                int sendLength = remaining;
                // A full chunk goes out while at least one fits, and otherwise the remainder is
                // sent as the last, shorter chunk. With a total of 1000 and a singleLength of 240,
                // offsets 0, 240, 480 and 720 send 240 bytes each, and offset 960 (chunkCount 0)
                // sends the final 40.
                int chunkCount = remaining / singleLength;
                if (chunkCount > 0) {
                    sendLength = singleLength;
                } else if (chunkCount != 0) {
                    return;
                }
                byte[] data = new byte[sendLength];
                System.arraycopy(otaInfo.getData(), otaOffset, data, 0, sendLength);
                byte[] dataCommand = BleCommandBuilder.buildDoorOtaCommand(sessionKey, challengeCode,
                        1302, otaOffset,
                        sendLength, otaCount, data);
                // Offset and count advance locally, but each 1302 reply goes back through
                // handleStartOtaReply, which overwrites them with the device's values.
                otaOffset += sendLength;
                otaCount--;
                bleConnection.sendBytes(dataCommand);
                sending = true;
            }
        } else {
            // Once the offset reaches the total, the end command 1303 follows.
            sending = false;
            sendEndOtaMode();
        }
        if (otaCallback != null) {
            otaCallback.onProgress(progress);
        }
    }

    /**
     * 处理启动OTA回复
     */
    private void handleStartOtaReply(HashMap<Integer, byte[]> dataMap) {
        Logger2.tag(TAG).info("startSendOtaData");
        // Types 1 and 7 stream the file here, type 6 starts the delayed search, and any other type
        // does nothing.
        if (otaType == 1 || otaType == 7) {
            int offset = 0;
            // Keys 56, 57 and 216 give the device's offset, chunk length and chunk count. A
            // missing key leaves 0, and a value shorter than two bytes leaves the length or count
            // at 0.
            if (dataMap.containsKey(56)) {
                byte[] bytes = dataMap.get(56);
                offset = ByteUtils.bytesToIntBE(bytes);
                Logger2.tag(TAG).info("启动ota offset:" + offset);
            }

            int length = 0;
            if (dataMap.containsKey(57)) {
                byte[] bytes = dataMap.get(57);
                if (bytes != null && bytes.length >= 2) {
                    length = ByteUtils.packShortBE(bytes[0], bytes[1]);
                }
                Logger2.tag(TAG).info("启动ota length:" + length);
            }

            int count = 0;
            if (dataMap.containsKey(216)) {
                byte[] bytes = dataMap.get(216);
                if (bytes != null && bytes.length >= 2) {
                    count = ByteUtils.packShortBE(bytes[0], bytes[1]);
                }
                Logger2.tag(TAG).info("启动ota count:" + count);
            }

            byte[] fileData = otaInfo.getData();
            // Rejects a reply when the file was never loaded, the offset lies outside 0..total, or
            // the chunk length is not positive. An offset equal to the total passes and leads
            // straight to the end command.
            if (fileData == null || otaTotalLength <= 0 || fileData.length < otaTotalLength
                    || offset < 0 || offset > otaTotalLength || length <= 0) {
                onOtaError(6102, "ota发送数据过程失败");
                return;
            }

            // 保存为成员变量
            this.otaOffset = offset;
            this.singleLength = length;
            this.otaCount = count;
            sending = false;

            // 发送下一块数据
            sendNextOtaChunk();
        } else if (otaType == 6) {
            bleConnection.startOtaSearchDelayed();
        }
    }

    /**
     * 是否检查Ok
     */
    public boolean isCheckOkBeforeDfu() {
        Logger2.tag(TAG).info("mIsCheckOKBeforeDfu : " + checkOkBeforeDfu);
        return checkOkBeforeDfu;
    }

    /**
     * 处理OTA相关的新API响应命令
     */
    public void handleOtaNewApiCmd(HashMap<Integer, byte[]> dataMap) {
        // Replies without key 0xDF are ignored. The error code stays -1 when key 0x83 is absent or
        // is neither one nor two bytes long; one byte is read unsigned and two bytes as a
        // big-endian short.
        if (dataMap.containsKey(0xDF)) {
            int errorCode = -1;
            if (dataMap.containsKey(0x83)) {
                byte[] errorBytes = dataMap.get(0x83);
                if (errorBytes.length == 1) {
                    errorCode = errorBytes[0] & 0xFF;
                } else if (errorBytes.length == 2) {
                    errorCode = ByteUtils.packShortBE(errorBytes[0], errorBytes[1]);
                }
            }
            Logger2.tag(TAG).info("handleOTANewApiCmd error code: " + errorCode);
            byte[] commandBytes = dataMap.get(0xDF);
            int otaCmdId = ByteUtils.packShortBE(commandBytes[0], commandBytes[1]);
            Logger2.tag(TAG).info("handleOTANewApiCmd otaCmdId: " + otaCmdId);
            // Reply to the signature command. 1000 proceeds to the start command, while 1306 skips
            // the transfer and goes straight, with no delay, to the firmware query.
            if (otaCmdId == 1310) {
                if (errorCode == 1000) {
                    sendStartOtaCmd();
                } else if (errorCode == 1306) {
                    finishOtaAfterDelay(false);
                } else {
                    onOtaError(6100, "校验签名失败");
                }
            } else if (otaCmdId == 1301) {
                if (errorCode == 1000) {
                    handleStartOtaReply(dataMap);
                } else {
                    onOtaError(6101, "启动ota失败");
                }
            } else if (otaCmdId == 1302) {
                // Every chunk reply with result 1000 or 1303 goes through the start-reply handler,
                // so the device's offset, length and count drive the next chunk.
                if (errorCode == 1000 || errorCode == 1303) {
                    handleStartOtaReply(dataMap);
                } else {
                    onOtaError(6102, "ota发送数据过程失败");
                }
            } else if (otaCmdId == 1303) {
                // End acknowledged: the firmware query follows after the per-type delay.
                if (errorCode == 1000) {
                    finishOtaAfterDelay(true);
                } else {
                    onOtaError(6103, "结束ota失败");
                }
            }
        }
    }

    /**
     * 发送签名命令
     */
    public void sendSignatureCmd(String sessionKey, String challengeCode) {
        // Kept for every later command of this worker, so this must run before start, chunk or end
        // commands are built.
        this.sessionKey = sessionKey;
        this.challengeCode = challengeCode;
        HashMap<Integer, byte[]> params = new HashMap<>();
        byte[] valueType = ByteUtils.intToByte(otaType);
        params.put(58, valueType);
        // userToken and userId are parsed as hex strings into bytes under keys 189 and 188, next
        // to the type under 58.
        params.put(189, ByteUtils.hexToBytes(this.userToken));
        params.put(188, ByteUtils.hexToBytes(this.userId));
        byte[] data = BleCommandBuilder.buildDataCommand(sessionKey, challengeCode,
                1310, params);
        bleConnection.sendBytes(data);
    }

    /**
     * 版本检查
     */
    public void checkVersion(String systemVersion, String bomVersion, String nfcVersion,
                             String fpVersion, String otaVersion, String sysVersion,
                             NBInfo nbInfo) {
        Logger2.tag(TAG).info("checkVersion mIsSyncVersionAfterOTA " + syncVersionAfterOta);
        // After an update has finished, the reported versions are uploaded without comparison, so
        // the flow ends with result code 0.
        if (syncVersionAfterOta) {
            // 请求网络，上传版本
            uploadFirmwareInfo(systemVersion, bomVersion, nfcVersion, fpVersion, otaVersion, sysVersion, nbInfo);
        } else {
            // Compares the target with the field that matches the type: systemVersion for 1,
            // sysVersion for 7 and otaVersion for 6. A match uploads and ends with code 1, and a
            // mismatch starts the flow. Only one branch can match, because the type 7 and 6 tests
            // fail for type 1.
            if (otaType == 1) {
                if (version.equals(systemVersion)) {
                    // 请求网络，上传版本
                    uploadFirmwareInfo(systemVersion, bomVersion, nfcVersion, fpVersion, otaVersion, sysVersion, nbInfo);
                } else {
                    // 继续下发
                    enterOtaFlow();
                }
            }
            if (otaType == 7) {
                if (version.equals(sysVersion)) {
                    // 请求网络，上传版本
                    uploadFirmwareInfo(systemVersion, bomVersion, nfcVersion, fpVersion, otaVersion, sysVersion, nbInfo);
                } else {
                    // 继续下发
                    enterOtaFlow();
                }
            } else if (otaType == 6) {
                if (version.equals(otaVersion)) {
                    // 请求网络，上传版本
                    uploadFirmwareInfo(systemVersion, bomVersion, nfcVersion, fpVersion, otaVersion, sysVersion, nbInfo);
                } else {
                    // 继续下发
                    enterOtaFlow();
                }
            }
        }
    }

    /**
     * 上传固件信息到服务器
     */
    private void uploadFirmwareInfo(String systemVersion, String bomVersion, String nfcVersion,
                                    String fpVersion, String otaVersion, String sysVersion,
                                    NBInfo nbInfo) {
        Logger2.tag(TAG).info("开始向服务器上传固件版本信息");
        ApiRequests.uploadVersion(deviceId, systemVersion, bomVersion, nfcVersion, fpVersion, otaVersion, sysVersion, "", "", nbInfo, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger2.tag(TAG).info("上传固件信息成功, mIsSyncVersionAfterOTA: " + syncVersionAfterOta);
                // Result code 0 marks a completed update, and 1 marks a device already on the
                // target version.
                if (syncVersionAfterOta) {
                    onOtaSuccess(0, "OTA成功");
                } else {
                    onOtaSuccess(1, "无需升级，上传固件版本成功");
                }
            }

            @Override
            public void onError(int errno, String error) {
                Logger2.tag(TAG).info("uploadFirmwareInfo2Server: " + error);
                onOtaError(errno, error);
            }

            @Override
            public void onWrong(int errno, String errmsg) {
                Logger2.tag(TAG).info("uploadFirmwareInfo2Server: " + errmsg);
                onOtaError(errno, errmsg);
            }
        });
    }

    /**
     * 发送OTA模式命令
     */
    public static void sendOtaModeCmd(LegacyOperatorFactory bleConnection, String sessionKey, String challengeCode) {
        // Static, so it needs no worker: it sends command 1304 with no parameters, built with the
        // given key and code.
        bleConnection.sendBytes(BleCommandBuilder.buildDataCommand(sessionKey, challengeCode,
                1304, new HashMap<Integer, byte[]>()));
    }

    /**
     * 启动固件升级 - 通过DfuService
     */
    public void startDfuUpgrade(BluetoothDevice mBluetoothDevice) {
        // A null or empty path fails with -1 instead of starting the service.
        if (!TextUtils.isEmpty(otaFilePath)) {

            /* Register progress listener */
            DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);

            final Uri fileStreamUri = Uri.fromFile(new File(otaFilePath));
            final File file = new File(otaFilePath);

            final DfuServiceInitiator starter = new DfuServiceInitiator(mBluetoothDevice.getAddress())
                    .setDeviceName(mBluetoothDevice.getName())
                    .setDisableNotification(true)
                    .setKeepBond(false);

            // The file is given to the initiator as a ZIP package, by both Uri and absolute path.
            starter.setZip(fileStreamUri, file.getAbsolutePath());

            // The listener is registered before the start so that early events are not lost. It is
            // removed only on completion or error.
            starter.start(context, DfuService.class);
            Logger2.tag(TAG).info("启动DfuService");
        } else {
            onOtaError(-1, "ota文件路径为空");
        }
    }

    /**
     * dfu升级进度监听器
     */
    private DfuProgressListenerAdapter dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Logger2.tag(TAG).debug("connecting");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Logger2.tag(TAG).info("Disconnecting...");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent,
                                      float speed, float avgSpeed,
                                      int currentPart, int partsTotal) {
            Logger2.tag(TAG).info("onProgressChanged..." + percent);
            // DFU progress goes to the same callback as chunk progress until a terminal result
            // clears it.
            if (otaCallback != null) {
                otaCallback.onProgress(percent);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Logger2.tag(TAG).info("升级成功啦");
            // Unregistered before finishing so no further events reach this worker; the firmware
            // query then waits the per-type delay, which is 5 s for type 6.
            DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
            finishOtaAfterDelay(true);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Logger2.tag(TAG).info("升级失败了, deviceAddress:" + deviceAddress + ", error:" + error + ", errorType:" + errorType + ", message:" + message);
            // Closes the GATT link before reporting the error and removing the listener.
            bleConnection.closeGatt();
            onOtaError(error, message);
            DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
        }
    };

    /**
     * OTA错误回调
     */
    public void onOtaError(int errno, String error) {
        // The callback is cleared after the first call, so the caller sees exactly one terminal
        // result; later progress and results are dropped. Clearing commandCallbackHandler detaches this
        // worker from the connection.
        if (otaCallback != null) {
            otaCallback.onError(errno, error);
            otaCallback = null;
        }
        sending = false;
        bleConnection.commandCallbackHandler = null;
    }

    /**
     * OTA成功回调
     */
    private void onOtaSuccess(Object... data) {
        // Mirrors onOtaError: the varargs array of result code and message is delivered once, then
        // the callback is dropped and the worker detached.
        if (otaCallback != null) {
            otaCallback.onSuccess(data);
            otaCallback = null;
        }
        sending = false;
        bleConnection.commandCallbackHandler = null;
    }

    /**
     * Sets syncVersionAfterOta before posting, so the next checkVersion call uploads instead of
     * re-entering the flow. The delay is 0 when withDelay is false. Otherwise it is 30 s by
     * default, 20 s for type 1 and 5 s for type 6, so type 7 waits 30 s.
     */
    private void finishOtaAfterDelay(boolean withDelay) {
        int delay = 0;
        if (withDelay) {
            delay = 30 * 1000;
            if (otaType == 6) {
                delay = 5 * 1000;
            } else if (otaType == 1) {
                delay = 20 * 1000;
            }
        }
        syncVersionAfterOta = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread once the delay has passed, with the worker still
                // attached to the connection.
                bleConnection.getFirmwareInfo();
            }
        }, delay);
    }
}
