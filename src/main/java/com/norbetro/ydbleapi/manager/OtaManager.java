/*
 * Drives a firmware update for one device from download to final report. The constructor asks the
 * server for the device's OTA package; the package is downloaded, unzipped and its meta list
 * parsed, and then the device is asked for its firmware info. checkDeviceVersion picks the next
 * firmware type to install, and onDeviceResponse steps the device through ota_query, ota_ready,
 * ota_start, repeated ota_update and ota_end. Offset, count, chunk size and session key are shared
 * state between these steps. A Handler timeout re-reads the device info once the device has gone
 * quiet to install, so each remaining type is handled in turn until the server is sent the final
 * versions.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.OtaMetaInfo;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.bean.ydv3.OtaInfoResult;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.codec.FileDigest;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.request.CommonRequestInfo;
import com.norbetro.ydbleapi.request.OtaReadyRequestInfo;
import com.norbetro.ydbleapi.request.OtaStartRequestInfo;
import com.norbetro.ydbleapi.request.OtaUpdateRequestInfo;
import com.norbetro.ydbleapi.request.RequestIdGenerator;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.DevInfoResponse;
import com.norbetro.ydbleapi.response.OtaReadyResponse;
import com.norbetro.ydbleapi.response.OtaStartResponse;
import com.norbetro.ydbleapi.response.OtaUpdateResponse;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.util.OtaFileMatcher;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Not thread-confined by any lock: server callbacks, device replies and the timeout Handler all
 * mutate the same fields, so callers are expected to deliver them on one thread.
 */
class OtaManager {

    private static final String TAG = "g";

    /**
     * Carries every BLE write, connect and device-info request; its upgradeSender field is cleared
     * when the update ends.
     */
    private CommandSender transport;
    /**
     * Set to null after the first onError or onSuccess, so the caller hears at most one final
     * result.
     */
    private YDBleCallback.FirmwareCallback callback = null;
    /**
     * Holds the whole firmware image plus its length and checksum, filled by startOta and read by
     * the start request and every chunk.
     */
    private OTAInfo otaInfo;
    /**
     * Byte size of the current firmware image; the divisor for percent progress.
     */
    private int totalLength;
    /**
     * Next byte to send, overwritten by each start or update reply and advanced by sendNextData.
     */
    private int offset;
    /**
     * Number of chunks the device's last reply still allows; sendNextData sends nothing while it
     * is zero.
     */
    private int count = 0;
    /**
     * Chunk size the device asked for in its last start or update reply.
     */
    private int singleLength = 0;
    private boolean sending = false;
    /**
     * Set when a successful ota_update reply arrives and cleared when the timeout fires.
     */
    private boolean awaitingReply = false;
    /**
     * Parsed from LOCKIN_META.txt; one entry per firmware file in the package.
     */
    private List<OtaMetaInfo> metaInfos = new ArrayList<>();
    /**
     * Meta entry chosen for the current round; null means nothing left to install.
     */
    private OtaMetaInfo otaTarget;
    private String sessionKey; //每次ota的凭证
    /**
     * Digest and the three signature strings are copied from otaTarget and passed unchanged in the
     * ota_ready request.
     */
    private String hashBytes;
    private String sign1Bytes;
    private String sign2Bytes;
    private String sign3Bytes;
    private String deviceId; // 在服务器当中代码的唯一id

    private String otaDir;
    private String zipPath;
    private String zipDir;
    private Context context;
    private String firmwarePath;

    /**
     * Firmware type of the current round; also selects the timeout length in scheduleTimeout.
     */
    private int otaType;
    private String version;
    /**
     * Types still needing an update when first checked; computed once and kept as the total for
     * progress reporting.
     */
    private List<Integer> upgradeTypes;
    /**
     * How many types from upgradeTypes are already finished, derived by comparing against the
     * types still pending.
     */
    private int completedTypes;

    /**
     * Construction starts the whole flow at once by calling fetchOtaInfo; the timeoutHandler field
     * initializer has already run by then, since field initializers run before the constructor
     * body.
     */
    public OtaManager(Context log, CommandSender manager, YDBleCallback.FirmwareCallback callback, String deviceId) {
        this.context = log;
        this.transport = manager;
        this.callback = callback;
        this.deviceId = deviceId;
        this.otaInfo = new OTAInfo();
        Logger2.tag(TAG).info("init deviceId:" + deviceId);
        fetchOtaInfo();
    }

    /**
     * Asks the server for this device's package; on success with a path it reports stage 1 and
     * downloads. A null result is ignored and no callback fires; a result without a path ends the
     * update with error -1.
     */
    private void fetchOtaInfo() {
        ApiRequests.fetchOtaInfo(deviceId, new HttpInterface.NetCallback<OtaInfoResult>() {
            @Override
            public void onSuccess(OtaInfoResult otaInfoResult) {
                Logger2.tag(TAG).info("get ota file info success: " + otaInfoResult);
                if (otaInfoResult != null) {
                    if (otaInfoResult.getFile_info() != null && otaInfoResult.getFile_info().getPath() != null) {
                        Logger2.tag(TAG).info("get ota file info download path: " + otaInfoResult.getFile_info().getPath());
                        notifyProgress(1, 0, 0, 0, 0);
                        downloadPackage(otaInfoResult.getFile_info().getPath());
                    } else {
                        notifyError(-1, "no ota  package");
                    }
                }
            }

            @Override
            public void onError(int code, String s) {
                Logger2.tag(TAG).info("get ota file info error code: " + code + ", error: " + s);
                notifyError(code, s);
            }

            @Override
            public void onWrong(int code, String s) {
                Logger2.tag(TAG).info("get ota file info wrong code: " + code + ", error: " + s);
                notifyError(code, s);
            }
        });
    }

    /**
     * Loads the chosen firmware file and resets the transfer counters. It then asks the transport
     * to connect for action 37; the later query or ready request needs a session key supplied from
     * outside.
     */
    private void startOta() {
        Logger2.tag(TAG).info("enter ota process");
        byte[] dataBytes = FileUtils.readFileToBytes(firmwarePath);
        // A missing or empty file ends the update here, before any connection is attempted.
        if (dataBytes == null || dataBytes.length == 0) {
            notifyError(-1, "ota file does not exist");
        } else {
            Logger2.tag(TAG).info("OTA bin file info: " + ByteUtils.bytesToHex(dataBytes));
            totalLength = dataBytes.length;
            otaInfo.setData(dataBytes);
            otaInfo.setData_length(totalLength);
            // The CRC is taken from the file on disk, not from the byte array just read, so both
            // must match the same firmware file.
            otaInfo.setData_crc(FileUtils.fileChecksum(firmwarePath));
            offset = 0;
            count = 0;
            sending = false;
            transport.connectForAction(37);
        }
    }

    private void sendStartRequest() {
        Logger2.tag(TAG).info("send start ota data");
        OtaStartRequestInfo startRequestInfo = new OtaStartRequestInfo();
        startRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        startRequestInfo.setMethod("ota_start");
        OtaStartRequestInfo.OtaStartInfo startInfo = new OtaStartRequestInfo.OtaStartInfo();
        startInfo.setType(otaType);
        startInfo.setVersion(version);
        startInfo.setCrc(otaInfo.getData_crc());
        startInfo.setLength(otaInfo.getData_length());
        startRequestInfo.setParams(startInfo);
        // Every request is JSON, wrapped by encodeEchoCbor with the session key bytes, so
        // sessionKey must be set before this and the other senders run.
        byte[] data = BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(), new Gson().toJson(startRequestInfo));
        transport.writeBytes(data);
    }

    /**
     * 发送ota_ready指令
     */
    public void sendReadyRequest(String key) {
        // Stores the key for later requests; onDeviceResponse calls this again with the stored key
        // after a successful ota_query.
        this.sessionKey = key;
        Logger2.tag(TAG).print("send ota ready session key: " + (key == null ? "empty" : "set"));
        OtaReadyRequestInfo readyRequestInfo = new OtaReadyRequestInfo();
        readyRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        readyRequestInfo.setMethod("ota_ready");
        OtaReadyRequestInfo.OtaVerifyInfo verifyInfo = new OtaReadyRequestInfo.OtaVerifyInfo();
        verifyInfo.setType(otaType);
        try {
            // The MD5 of the firmware file is re-encoded through StringCodec; an unsupported
            // charset becomes an unchecked exception rather than an error callback.
            verifyInfo.setMd5(StringCodec.encode(FileDigest.md5(firmwarePath).getBytes(), "utf-8"));
            verifyInfo.setSign1(sign1Bytes);
            verifyInfo.setSign2(sign2Bytes);
            verifyInfo.setSign3(sign3Bytes);
            verifyInfo.setDigest(hashBytes);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        readyRequestInfo.setParams(verifyInfo);
        byte[] data = BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(), new Gson().toJson(readyRequestInfo));
        transport.writeBytes(data);
    }

    /**
     * Remaining chunk allowance from the device, exposed so the caller can tell whether more
     * ota_update writes are permitted.
     */
    public int getCount() {
        return count;
    }

    public boolean isSending() {
        return sending;
    }

    public boolean isAwaitingReply() {
        return awaitingReply;
    }

    /**
     * Sends at most one chunk per call and always ends by reporting stage 2 progress, unless it
     * returns on invalid values. Example: total 1000, offset 768, singleLength 256 gives remaining
     * 232 and division 0, so the last chunk is 232 bytes.
     */
    public void sendNextData() {
        int condition = totalLength - offset;
        // Progress is the percentage already sent before this chunk; for offset 500 of 1000 it is
        // 50.
        int progress = offset * 100 / totalLength;
        Logger2.tag(TAG).info("send single ota data, total length: " + totalLength + ", current offset: " + offset + ", condition: " + condition + ", single length: " + singleLength + ", current count = " + count);
        Logger2.tag(TAG).info("send single ota data, progress:" + progress);
        // All bytes sent: only the sending flag is cleared and progress is still reported.
        if (condition <= 0) {
            sending = false;
        } else if (count > 0) {
            // A negative offset or non-positive chunk size from the device ends the update with
            // 6102 instead of throwing on the copy.
            if (offset < 0 || singleLength <= 0) {
                notifyError(6102, "failed to send firmware upgrade data");
                return;
            }
            int len = singleLength;
            // Zero means fewer than singleLength bytes remain, so the chunk shrinks to the
            // remainder.
            int division = condition / len;
            if (division > 0) {
                len = singleLength;
            } else if (division == 0) {
                // remaining data
                len = condition;
            } else {
                return;
            }

            byte[] sendData = new byte[len];
            System.arraycopy(otaInfo.getData(), offset, sendData, 0, len);
            OtaUpdateRequestInfo updateRequestInfo = new OtaUpdateRequestInfo();
            updateRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
            updateRequestInfo.setMethod("ota_update");
            OtaUpdateRequestInfo.OtaUpdateInfo updateInfo = new OtaUpdateRequestInfo.OtaUpdateInfo();
            updateInfo.setOffset(offset);
            updateInfo.setLength(len);
            // The count sent is the allowance before this chunk is subtracted.
            updateInfo.setCount(count);
            try {
                updateInfo.setData(StringCodec.encode(sendData, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            updateRequestInfo.setParams(updateInfo);
            byte[] data = BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(), new Gson().toJson(updateRequestInfo));

            // Offset and count advance before the write, so a following call sends the next chunk
            // even before the device answers.
            offset += len;
            count -= 1;
            transport.writeBytes(data);
            sending = true;
        }
        // Reports the current type's position as completedTypes + 1 out of upgradeTypes.size();
        // upgradeTypes must already be set by checkDeviceVersion.
        notifyProgress(2, otaType, progress, upgradeTypes.size(), completedTypes + 1);
    }

    /**
     * Sends ota_end with empty params; does nothing when no session key has been set.
     */
    public void sendEndRequest() {
        if (sessionKey == null) {
            return;
        }
        // 发送完所有升级包，发送结束指令
        CommonRequestInfo endRequestInfo = new CommonRequestInfo();
        endRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        endRequestInfo.setMethod("ota_end");
        CommonRequestInfo.Params params = new CommonRequestInfo.Params();
        endRequestInfo.setParams(params);
        byte[] data = BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(), new Gson().toJson(endRequestInfo));
        transport.writeBytes(data);
    }

    /**
     * 发送ota_query指令
     */
    public void sendQueryRequest(String key) {
        // Stores the key and asks the device whether it can take an update; the answer is handled
        // under "ota_query" in onDeviceResponse.
        this.sessionKey = key;
        Logger2.tag(TAG).print("send ota query session key: " + (key == null ? "empty" : "set"));
        CommonRequestInfo queryRequestInfo = new CommonRequestInfo();
        queryRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        queryRequestInfo.setMethod("ota_query");
        CommonRequestInfo.Params params = new CommonRequestInfo.Params();
        queryRequestInfo.setParams(params);
        byte[] data = BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(), new Gson().toJson(queryRequestInfo));
        transport.writeBytes(data);
    }

    /**
     * 从服务器下载ota包
     */
    private void downloadPackage(String path) {
        // The package is always stored under the app's private files directory in lockin/, and
        // otaDir is later the base for firmware file paths.
        String prefix = context.getFilesDir().getPath() + "/lockin/";
        otaDir = prefix;
        String zipOta = prefix + "lock_ota.zip";

        File dir = new File(prefix);
        File zip = new File(zipOta);
        // The directory and an empty zip file are created before download; a failed file creation
        // throws instead of calling notifyError.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!zip.exists()) {
            try {
                zip.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Only a successful download moves on to unzipping; both failure callbacks end the update
        // with the server's code.
        ApiRequests.downloadFile(path, zipOta, new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Logger2.tag(TAG).info("download ota file success: " + s);
                unzipAndParseMeta(zip);
            }

            @Override
            public void onError(int code, String s) {
                Logger2.tag(TAG).info("download ota file error code: " + code + ", error: " + s);
                notifyError(code, s);
            }

            @Override
            public void onWrong(int code, String s) {
                Logger2.tag(TAG).info("download ota file error code: " + code + ", error: " + s);
                notifyError(code, s);
            }
        });
    }

    /**
     * 升级结束，向服务器上传固件版本信息
     */
    private void uploadFirmwareInfo(DevInfoResponse info) {
        Logger2.tag(TAG).info("开始向服务器上传固件版本信息");
        // Reports every version field from the device's info to the server; only this call's
        // success produces the final success callback.
        ApiRequests.uploadVersion(deviceId, info.getApp_version(), info.getZigbee_version(), info.getHardware_version(),
                info.getProtocol_version(), info.getBle_version(), info.getFp_version(), info.getFace_version(),
                info.getRadar_version(), info.getNbInfo(), new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Logger2.tag(TAG).info("upload firmware info success");
                // The success callback receives the code 0 and the message text as its arguments.
                notifySuccess(0, "OTA成功");
            }

            @Override
            public void onError(int code, String s) {
                Logger2.tag(TAG).info("upload firmware info error: " + s);
                notifyError(code, s);
            }

            @Override
            public void onWrong(int code, String s) {
                Logger2.tag(TAG).info("upload firmware info wrong: " + s);
                notifyError(code, s);
            }
        });
    }

    /**
     * Unzips the package beside itself, parses the meta list and then asks the device for its
     * firmware info so the versions can be compared.
     */
    private void unzipAndParseMeta(File zip) {
        Logger2.tag(TAG).info("input file: " + zip.getAbsolutePath());

        Gson gson = new Gson();

        // 解压ota包
        String originZipPath = zip.getAbsolutePath();
        String zipName = zip.getName();
        // Removes the zip's own name from its absolute path to get its folder; for
        // .../lockin/lock_ota.zip this gives .../lockin/.
        String outPath = originZipPath.replace(zipName, "");
        zipPath = originZipPath;
        zipDir = outPath;
        Logger2.tag(TAG).info("upzip path: " + outPath);

        FileUtils.createParentDirs(outPath);
        FileUtils.unzip(originZipPath, outPath);

        // 读取并解析出升级包
        String metaPath = outPath + "LOCKIN_META.txt";
        //遍历出压缩包里面的文件
        for(String file : FileUtils.listFileNames(zipDir)){
            Logger2.tag(TAG).debug(" file in zip:" + file);
        }
        File metaFile = new File(metaPath);
        boolean bExist = FileUtils.fileExists(metaFile);
        if (bExist){
                try {
                    String json = FileUtils.readFileAsString(metaPath);
                    Logger2.tag(TAG).info("lockin meta json: " + json);
                    // The meta file must be a JSON array of OtaMetaInfo; any read or parse failure
                    // ends the update with error -1.
                    metaInfos = gson.fromJson(json, new TypeToken<List<OtaMetaInfo>>() {}.getType());
                    Logger2.tag(TAG).info("meta info list: " + metaInfos.toString());
                    //下载完成解压缩文件，中断等待
                    transport.getFirmwareInfo();
                } catch (Exception e) {
                    Logger2.tag(TAG).info("lockin meta parse error: " + e);
                    notifyError(-1, "file parse error");
                }
            }else {
                Logger2.tag(TAG).info("lockin meta not exit,path=" + metaPath);
                notifyError(-1, "file not exit");
            }
    }

    /**
     * Drops a pending timeout message so it cannot fire after a newer schedule.
     */
    private void cancelTimeout() {
        timeoutHandler.removeMessages(2001);
    }

    /**
     * Runs after each firmware-info reply: picks the next file for the device, or finishes when
     * none is left. A first call with no pending types uploads versions and sends ota_end; a later
     * call with no target only uploads.
     */
    public void checkDeviceVersion(DevInfoResponse devInfo) {
        Logger2.tag(TAG).debug("check device version info: " + devInfo.toString());

        // The chosen entry supplies the file path, version, type, digest and signatures used by
        // the following requests.
        otaTarget = OtaFileMatcher.findMatchingOta(metaInfos, devInfo);
        Logger2.tag(TAG).debug(otaTarget != null ? "mOtaTarget !=null" : "mOtaTarget ==null");
        Logger2.tag(TAG).debug("mSessionKey:" + (this.sessionKey==null? "empty":"set"));

        if (otaTarget != null) {
            firmwarePath = otaDir + otaTarget.getFilename();
            version = otaTarget.getVersion();
            otaType = otaTarget.getOta_type();
            hashBytes = otaTarget.getHash_bytes();
            sign1Bytes = otaTarget.getSign_1_bytes();
            sign2Bytes = otaTarget.getSign_2_bytes();
            sign3Bytes = otaTarget.getSign_3_bytes();
        }

        // 需要升级的类型列表只计算一次，并缓存用于进度计算
        if (upgradeTypes == null) {
            // Fixed at the first check, so later calls measure progress against the original
            // total.
            upgradeTypes = OtaFileMatcher.getOtaTypes(metaInfos, devInfo);
            Logger2.tag(TAG).debug("this firmware upgrade is for all types: " + new Gson().toJson(upgradeTypes) + ", total number: " + upgradeTypes.size());

            // Nothing to install at all: report versions to the server, close the device session
            // and stop.
            if (upgradeTypes.size() == 0) {
                uploadFirmwareInfo(devInfo);
                sendEndRequest();
                return;
            }
        }

        // 计算已完成升级的类型数量
        int typesSize = OtaFileMatcher.getOtaTypes(metaInfos, devInfo).size();
        if (upgradeTypes != null) {
            // Example: 3 types pending at first, 1 still pending now, so 2 are complete and
            // progress shows type 3 of 3.
            completedTypes = upgradeTypes.size() - typesSize;
        } else {
            completedTypes = 0;
        }

        // No file matches any more: treat the update as finished and report versions; otherwise
        // install the next file.
        if (otaTarget == null) {
            uploadFirmwareInfo(devInfo);
        } else {
            startOta();
        }
    }

    /**
     * 处理设备返回的结果
     * @param basePayload 设备结果
     */
    public void onDeviceResponse(BasePayload basePayload) {
        // Each reply is dispatched by its method name; methods not listed here are ignored.
        Logger2.tag(TAG).info("OTA handleDeviceRsp: " + basePayload);
        String deviceCmd = basePayload.getMethod();
        switch (deviceCmd) {
            case "ota_query":
                if (basePayload.getCode() == 0) {
                    sendReadyRequest(sessionKey);
                } else if (basePayload.getCode() == 16396) {
                    scheduleTimeout(true);
                }else {
                    notifyError(6105, "device is not upgrade");
                }
                break;
            case "ota_ready":
                if (basePayload.getCode() == 0) {
                    // The ready reply's type is only logged; the start request is sent when the
                    // data parses to a non-null object.
                    OtaReadyResponse newOtaType = new Gson().fromJson(basePayload.getData(), OtaReadyResponse.class);
                    if (newOtaType != null) {
                        Logger2.tag(TAG).info("handle ota response type: " + newOtaType.getType());
                        sendStartRequest();
                    }
                } else {
                    notifyError(6100, "signature verification failure");
                }
                break;
            case "ota_start":
                if (basePayload.getCode() == 0) {
                    OtaStartResponse startResp = new Gson().fromJson(basePayload.getData(), OtaStartResponse.class);
                    handleStartResponse(startResp);
                } else {
                    notifyError(6101, "failed to start ota");
                }
                break;
            case "ota_update":
                if (basePayload.getCode() == 0) {
                    // Set for every successful update reply, whichever status follows.
                    awaitingReply = true;
                    OtaUpdateResponse updateResp = new Gson().fromJson(basePayload.getData(), OtaUpdateResponse.class);
                    // Status 3 arms the long timeout by firmware type; status 4 replaces any
                    // pending timeout with one of zero delay, so the device info is re-read almost
                    // at once. Any other status carries the next offset, size and count.
                    if (updateResp.getStatus() == 3 || updateResp.getStatus() == 4) {
                        if (updateResp.getStatus() == 3) {
                            scheduleTimeout(true);
                        } else if (updateResp.getStatus() == 4) {
                            cancelTimeout();
                            scheduleTimeout(false);
                        }
                    } else {
                        handleUpdateResponse(updateResp);
                    }
                } else {
                    notifyError(6102, "failed to send firmware upgrade data");
                }
                break;
            case "ota_end":
                if (basePayload.getCode() == 0) {
                    Logger2.tag(TAG).print("ota end success");
                } else {
                    notifyError(6103, "failed to complete the firmware upgrade");
                }
                break;
        }
    }

    /**
     * The device, not this class, chooses the starting offset, chunk size and allowance, then the
     * first chunk goes out.
     */
    private void handleStartResponse(OtaStartResponse startResp) {
        Logger2.tag(TAG).info("start send ota data");
        offset = startResp.getOffset();
        singleLength = startResp.getLength();
        count = startResp.getCount();
        sending = false;
        sendNextData();
    }

    /**
     * Each update reply resets the window to the device's values, so a resend or a skip follows
     * the device's offset.
     */
    private void handleUpdateResponse(OtaUpdateResponse updateResp) {
        Logger2.tag(TAG).info("update send ota data =" + updateResp);
        offset = updateResp.getOffset();
        singleLength = updateResp.getLength();
        count = updateResp.getCount();
        sending = false;
        sendNextData();
    }

    /**
     * Forwards progress only while a callback is still attached; stage 1 is download, 2 is
     * transfer and 3 is waiting for install.
     */
    public void notifyProgress(int stage, int type, int progress, int totalTypes, int currentType) {
        Logger2.tag(TAG).info("update firmware progress, stage: " + stage + ", type: " + type + ", progress: " + progress + ", total: " + totalTypes + ", count: " + currentType);
        if (callback != null) {
            callback.onProgress(stage, type, progress, totalTypes, currentType);
        }
    }

    /**
     * Ends the update: the callback hears this error once and is dropped, and the transport's
     * upgradeSender is cleared.
     */
    public void notifyError(int errcode, String desc) {
        Logger2.tag(TAG).info("update firmware error, code: " + errcode + " ,error: " + desc);
        if (callback != null) {
            callback.onError(errcode, desc);
            callback = null;
        }
        sending = false;
        transport.upgradeSender = null;
    }

    /**
     * Mirrors notifyError on success: one callback, then detach from the transport.
     */
    private void notifySuccess(Object... objs) {
        Logger2.tag(TAG).info("update firmware success: " + objs);
        if (callback != null) {
            callback.onSuccess(objs);
            callback = null;
        }
        sending = false;
        transport.upgradeSender = null;
    }

    /**
     * A restart waits a delay chosen by otaType and reports stage 3; otherwise the delay is zero.
     * Either way a single pending message 2001 remains. For type 14 the delay also depends on the
     * transport's error message text.
     */
    private void scheduleTimeout(boolean restart) {
        long delay = 0L;
        if (restart) {
            switch (otaType) {
                case 1:
                    delay = 20000;
                    break;
                case 6:
                    delay = 30000;
                    break;
                case 7:
                    delay = 90000;
                    break;
                case 13:
                    delay = 20000;
                    break;
                case 14:
                    if (transport.getErrorMessage().equals("DSL-PB27") || transport.getErrorMessage().equals("DSL-PB25")) {
                        delay = 390000;
                    } else {
                        delay = 120000;
                    }
                    break;
                case 20:
                    delay = 250000;
                    break;
                default:
                    delay = 30000;
                    break;
            }
            notifyProgress(3, otaType, 0, 0, 0);
        }
        cancelTimeout();
        // Cancelling first keeps only one timeout pending, so a repeated status 3 extends the wait
        // instead of adding another.
        timeoutHandler.sendEmptyMessageDelayed(2001, delay);
    }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this OtaManager.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2001) {
                // On expiry the device info is read again, which drives checkDeviceVersion for the
                // next type, and the waiting flag is cleared.
                transport.getFirmwareInfo();
                awaitingReply = false;
            }
        }
    };

}
