/*
 * Runs a server-driven pass-through session with a lock: it fetches the next command from the
 * server, sends it to the lock over the transport, uploads the lock's reply and loops until the
 * server answers code 5313 or something fails. For fingerprint, face and audio meta ops, a file is
 * downloaded first. The lock's check reply then drives TemplateSender, which slices that file into
 * chunks on a main-thread Handler and writes each chunk as a CBOR-wrapped JSON request. Ordinary
 * replies enter through handleLockResponse; template, audio and result replies enter through
 * handleDeviceResponse, which reports outcomes to the server before fetching again. Shared state
 * such as opId, opType, keyId, audioId, cmdCount and totalLength links these async callbacks, and
 * succeed or fail end the session by setting cancelled, which the instance's network and handler
 * callbacks check before acting; setShortDistanceKey is a separate static helper.
 */
package com.norbetro.ydbleapi.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdRsp;
import com.norbetro.ydbleapi.bean.SetKeyOptResult;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdResult;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdResultRsp;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.request.GetKeyOptResultRequestInfo;
import com.norbetro.ydbleapi.request.RequestIdGenerator;
import com.norbetro.ydbleapi.request.TemplateDataRequestInfo;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BasePayloadDeviceActive;
import com.norbetro.ydbleapi.response.BatchOptKeyResponse;
import com.norbetro.ydbleapi.response.GetKeyOptResultResponse;
import com.norbetro.ydbleapi.response.TemplateCheckResponse;
import com.norbetro.ydbleapi.response.TemplateDataResponse;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.util.MainThreadHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Instances are single-use: nothing ever resets cancelled to false, so once succeed or fail runs,
 * a new session needs a new instance built with the constructor and then started with start.
 */
class PassThroughManager {
    private static final String TAG = "h";

    /**
     * Overwritten by each fetched command, sent back with handleLockResponse uploads and key or
     * audio result reports, and reset to 0 by succeed and fail.
     */
    private int opId; // 由服务器产生, 用于回报处理结果
    /**
     * cmdCount and the outer totalLength are set only by a check reply and are reused after each
     * data acknowledgement to refill TemplateSender's chunk count and chunk size; TemplateSender
     * has its own totalLength, which is the whole file size.
     */
    private int cmdCount; // 由锁返回。 模板文件的包个数
    private int totalLength;// 由锁返回, 用作每包的长度
    /**
     * Incremented once per successful upload of a lock reply and never reset; it is the first
     * argument of onProgress.
     */
    private int progressCount = 0; // 进度条 参数统计

    /**
     * Set by succeed and fail and never cleared; late network replies and queued handler messages
     * return early when it is true, so no work continues after the session ends.
     */
    private boolean cancelled = false;
    /**
     * Cleared only when a downloaded file is about to be streamed to the lock; set back to true
     * when a plain command is sent, when a lock reply is uploaded, or when a key or audio result
     * is reported.
     */
    private boolean ready = true; // 任务初始化时，ready已经是true了

    private String sessionKey;
    private String lockId;
    private String challengeCode;
    /**
     * Stays -1 until a check or data reply from the lock supplies a key id; it is what
     * sendTemplateFinish asks the lock about.
     */
    private int keyId = -1;
    /**
     * Filled from the lock's check and data replies and used by sendAudioFinish to ask for the
     * audio update result.
     */
    private String audioId = "";
    /**
     * Decides which download runs, which data method name chunks use, and whether key results are
     * reported as fp or face.
     */
    private String opType = null; // 透传命令中的 op 字段

    private YDBleCallback.OperatePassThoughtCmdCallback callback;
    private TemplateSender templateSender;
    /**
     * Taken from op_args when an audio command arrives and echoed back to the server in
     * uploadAudioResult.
     */
    private String audioType;


    /**
     * Used both to send server commands with a delay (sendPassThrough) and to write CBOR frames
     * directly (writeBytes); its context feeds the download calls.
     */
    private CommandSender transport;

    /**
     * Only stores the arguments; nothing is fetched or sent until start is called.
     */
    public PassThroughManager(CommandSender transport, String lockId, String sessionKey, String challengeCode, YDBleCallback.OperatePassThoughtCmdCallback callback) {
        this.transport = transport;
        this.lockId = lockId;
        this.sessionKey = sessionKey;
        this.challengeCode = challengeCode;
        this.callback = callback;
    }

    // true if READY
    public boolean isReady() {
        // False only between a finished template or audio download and the next point that sets it
        // back to true.
        return this.ready;
    }

    /**
     * Kicks off the fetch, send and upload cycle; everything after this is driven by server and
     * lock callbacks.
     */
    public void start() {
        requestNextCommand();
    }

    /**
     * 获取通用透传指令
     */
    private void requestNextCommand() {
        Logger2.tag(TAG).debug("getNextCommand mChallengeCode: " + this.challengeCode);
        // The challenge code is read when the request is built, so a prior updateSession applies
        // to this fetch.
        ApiRequests.getPassThroughCommand(this.lockId, this.challengeCode, new HttpInterface.NetCallback<GetPassThroughCmdRsp>() {
            @Override
            public void onSuccess(GetPassThroughCmdRsp response) {
                // A reply that arrives after succeed or fail is dropped.
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("getNextCommand onSuccess:" + response);
                // A null response or empty raw string fails the session; otherwise raw is decoded
                // from its text form by StringCodec into the bytes sent to the lock.
                if (response != null && !TextUtils.isEmpty(response.getRaw())) {
                    opId = response.getId();
                    byte[] rawBytes = StringCodec.decode(response.getRaw().getBytes());

                    try {
                        // The parse only feeds the log; any exception is swallowed, so a payload
                        // that cannot be parsed with the session key still continues to the
                        // dispatch below.
                        BasePayload payload = (BasePayload) BleCommandBuilder.parseCborResponse(rawBytes, sessionKey.getBytes());
                        Logger2.tag(TAG).debug("response onSuccess:" + payload);
                    } catch (Exception e) {
                        Logger2.tag(TAG).debug("排查异常:" + e.getMessage());
                    }
                    opType = response.getOp();
                    Logger2.tag(TAG).debug("mOption =" + opType);
                    // Template and audio ops must have the file in memory before the raw command
                    // reaches the lock, because a check reply without a TemplateSender fails the
                    // session in handleDeviceResponse.
                    if ("fp_temp_meta".equals(opType)) {
                        if (response.getOp_args() != null && !TextUtils.isEmpty(response.getOp_args().foreign_key)) {
                            downloadFpTemplate(response.getOp_args().foreign_key, rawBytes);
                        } else {
                            fail(-1, "服务器数据异常，foreign_key为空");
                        }
                    } else if ("face_temp_meta".equals(opType)) {
                        if (response.getOp_args() != null && !TextUtils.isEmpty(response.getOp_args().foreign_key)) {
                            downloadFaceTemplate(response.getOp_args().foreign_key, rawBytes);
                        } else {
                            fail(-1, "服务器数据异常");
                        }
                    } else if ("audio_temp_meta".equals(opType)) {
                        if (response.getOp_args() != null && !TextUtils.isEmpty(response.getOp_args().foreign_key)) {
                            audioType = response.getOp_args().audio_type;
                            // audio_type is both stored for the later result report and passed to
                            // the download.
                            downloadAudio(response.getOp_args().foreign_key, response.getOp_args().audio_type, rawBytes);
                        } else {
                            fail(-1, "服务器数据异常");
                        }
                    } else {
                        ready = true; // 即将开始发送命令到锁
                        Logger2.tag(TAG).debug("getNextCommand rawBytes " + response.getRaw());
                        // Any other op is forwarded to the lock at once with no delay and without
                        // downloading anything.
                        transport.sendPassThrough(rawBytes, 0);
                    }
                } else {
                    fail(-1, "服务器数据异常，raw为空");
                }
            }

            @Override
            public void onError(int code, String error) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("getNextCommand onError " + error);
                // succeed passes this message as the single result to onSuccess; every other error
                // code ends the session through fail with the server's own code.
                if (code == 5313) { // 透传结束，没有新的指令
                    succeed("透传结束，没有新的指令");
                } else {
                    fail(code, error);
                }
            }

            @Override
            public void onWrong(int erroCode, String error) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("getNextCommand onWrong " + error);
                // onWrong's own code is discarded and -1 is reported instead.
                fail(-1, error);
            }
        });
    }

    /**
     * 下载指纹模板
     *
     * @param foreignKey foreign_key
     */
    private void downloadFpTemplate(String foreignKey, byte[] rawBytes) {
        // On success the whole file is read into memory and the same raw command is sent to the
        // lock; failures are reported under 6034 with the original code prefixed, so onError(500,
        // "timeout") becomes fail(6034, "500-timeout").
        ApiRequests.downloadFingerprintTemplate(transport.context, lockId, foreignKey, new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String filePath) {
                if (cancelled) {
                    return;
                }
                if (!TextUtils.isEmpty(filePath)) {
                    Logger2.tag(TAG).debug("downloadFpTemplate onSuccess path: " + filePath);
                    // Each download replaces any earlier TemplateSender, starting again with
                    // offset 0 and chunk size and count at -1 until the check reply arrives.
                    templateSender = new TemplateSender();
                    templateSender.templateData = FileUtils.readFileToBytes(filePath);
                    templateSender.totalLength = templateSender.templateData.length;
                    Logger2.tag(TAG).debug("downloadFpTemplate onSuccess templateData length: " + templateSender.totalLength);
                    ready = false; // 正在往锁发送数据
                    transport.sendPassThrough(rawBytes, 0);
                } else {
                    fail(-1, "服务器数据异常，下载数据为空");
                }
            }

            @Override
            public void onError(int code, String error) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("downloadFpTemplate onError " + error);
                fail(6034, code + "-" + error);
            }

            @Override
            public void onWrong(int erroCode, String error) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("downloadFpTemplate onWrong " + error);
                fail(6034, erroCode + "-" + error);
            }
        });
    }

    /**
     * 蓝牙发送指令给服务器返回
     *
     * @param response       BasePayload
     * @param encodeResponse BasePayload转码
     * @return 是否成功
     */
    public boolean handleLockResponse(BasePayload response, byte[] encodeResponse) {
        // ready is set before the upload starts, so isReady reports true while the upload is still
        // in flight.
        this.ready = true; // 即将开始发送命令
        try {
            Logger2.tag(TAG).debug("handleLockRsp mChallengeCode:" + this.challengeCode);
            // The lock's encoded reply is turned into a string before upload; an exception thrown
            // here or while starting the request lands in the catch below and fails the session.
            String hex = StringCodec.encodeToString(encodeResponse, "utf-8");
            // opId ties this reply to the command the server issued.
            ApiRequests.uploadPassThroughCommand(lockId, opId, challengeCode, hex, new HttpInterface.NetCallback<UploadPassThroughCmdResultRsp>() {
                @Override
                public void onSuccess(UploadPassThroughCmdResultRsp results) {
                    if (cancelled) {
                        return;
                    }
                    progressCount++;
                    if (callback != null) {
                        // A null upload result is replaced by one with an empty result list, so
                        // the progress JSON describes an empty list instead of being "null".
                        if (results == null) {
                            results = new UploadPassThroughCmdResultRsp();
                            results.setResult(new ArrayList<UploadPassThroughCmdResult>());
                        }
                        Logger2.tag(TAG).debug("handleLockRsp onProgress count: " + progressCount);
                        Gson gson = new Gson();
                        String json = gson.toJson(results);
                        Logger2.tag(TAG).debug("handleLockRsp onProgress decodeResult:" + json);
                        //回调，通知进度
                        callback.onProgress(progressCount, json);
                    }
                    Logger2.tag(TAG).debug("handleLockRsp result" + results);
                    // Follow-up commands returned by the server are spaced 50 ms apart: three
                    // non-empty raws go out at 0, 50 and 100 ms, leaving delay at 150; empty raws
                    // are skipped and add no delay.
                    int delay = 0; // 发送多条指令需要做延时（有间隔发送）
                    if (results != null && results.getResult() != null && results.getResult().size() > 0) {
                        for (UploadPassThroughCmdResult result : results.getResult()) {
                            Logger2.tag(TAG).debug("handleLockRsp 需要给锁回响应 " + result);
                            if (!TextUtils.isEmpty(result.getRaw())) {
                                byte[] rawBytes = StringCodec.decode(result.getRaw().getBytes());
                                transport.sendPassThrough(rawBytes, delay);
                                delay += 50;
                            }
                        }
                    }
                    Logger2.tag(TAG).debug("handleLockRsp delay: " + delay);
                    // 继续获取下一条命令
                    if (callback == null) {
                        Logger2.tag(TAG).debug("handleLockRsp actionListener 为空了不用获取下个cmd");
                        return;
                    }
                    // The next fetch waits for the full delay, e.g. 150 ms after three follow-ups,
                    // and cancelled is checked again because the session may have ended during the
                    // wait.
                    if (delay > 0) {
                        MainThreadHandler.postDelayed(delay, new Runnable() {
                            @Override
                            public void run() {
                                if (cancelled) {
                                    return;
                                }
                                requestNextCommand();
                            }
                        });
                    } else {
                        if (cancelled) {
                            return;
                        }
                        requestNextCommand();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    if (cancelled) {
                        return;
                    }
                    fail(code, error);
                }

                @Override
                public void onWrong(int erroCode, String error) {
                    if (cancelled) {
                        return;
                    }
                    fail(-1, error);
                }
            });
            // True means the upload was started, not that it succeeded; its outcome arrives in the
            // callbacks above.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            fail(-1, "处理响应有异常");
            return false;
        }
    }

    /**
     * Later fetches, uploads and CBOR encodings read these fields when they run, so the new key
     * and challenge apply from the next call on; frames already built keep the old key.
     */
    public void updateSession(String sessionKey, String challengeCode) {
        this.sessionKey = sessionKey;
        this.challengeCode = challengeCode;
    }

    /**
     * 下载音频
     */
    private void downloadAudio(String foreignKey, String audioType, byte[] rawBytes) {
        // Same flow as the fingerprint download, but failures are reported under 6203 with the
        // original code prefixed.
        ApiRequests.downloadAudio(transport.context, this.lockId, foreignKey, audioType, new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String filePath) {
                if (cancelled) {
                    return;
                }
                if (!TextUtils.isEmpty(filePath)) {
                    Logger2.tag(TAG).debug("downloadAudio onSuccess path: " + filePath);
                    templateSender = new TemplateSender();
                    templateSender.templateData = FileUtils.readFileToBytes(filePath);
                    templateSender.totalLength = templateSender.templateData.length;
                    Logger2.tag(TAG).debug("downloadAudio onSuccess templateData length: " + templateSender.totalLength);
                    ready = false; // 正在往锁发送数据
                    transport.sendPassThrough(rawBytes, 0);
                } else {
                    fail(-1, "服务器数据异常");
                }
            }

            @Override
            public void onError(int code, String error) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("downloadAudio onError " + error);
                fail(6203, code + "-" + error);
            }

            @Override
            public void onWrong(int erroCode, String error) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("downloadAudio onWrong " + error);
                fail(6203, erroCode + "-" + error);
            }
        });
    }

    /**
     * 下载人脸模板
     *
     * @param foreignKey foreign_key
     */
    private void downloadFaceTemplate(String foreignKey, byte[] rawBytes) {
        // Same flow as the fingerprint download, but failures are reported under 6203 with the
        // original code prefixed.
        ApiRequests.downloadFaceTemplate(transport.context, lockId, foreignKey, new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String filePath) {
                if (cancelled) {
                    return;
                }
                if (!TextUtils.isEmpty(filePath)) {
                    Logger2.tag(TAG).debug("downloadFaceTemplate onSuccess path: " + filePath);
                    templateSender = new TemplateSender();
                    templateSender.templateData = FileUtils.readFileToBytes(filePath);
                    templateSender.totalLength = templateSender.templateData.length;
                    Logger2.tag(TAG).debug("downloadFpTemplate onSuccess templateData length: " + templateSender.totalLength);
                    ready = false; // 正在往锁发送数据
                    transport.sendPassThrough(rawBytes, 0);
                } else {
                    fail(-1, "服务器数据异常");
                }
            }

            @Override
            public void onError(int code, String error) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("downloadFaceTemplate onError " + error);
                fail(6203, code + "-" + error);
            }

            @Override
            public void onWrong(int erroCode, String error) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("downloadFaceTemplate onWrong " + error);
                fail(6203, erroCode + "-" + error);
            }
        });
    }


    /**
     * 模板发送器, 按锁要求的包大小分包发送
     */
    private class TemplateSender {

        /**
         * The whole downloaded file held in memory; each chunk is copied out of it starting at
         * offset.
         */
        private byte[] templateData;
        /**
         * Advanced by each chunk sent, and overwritten by the lock's acknowledged offset in
         * handleDeviceResponse, so the lock decides where sending resumes.
         */
        private int offset; // 偏移量 (0~totalLength)
        /**
         * Length of the whole file, unlike the outer totalLength, which is the chunk size reported
         * by the lock.
         */
        private int totalLength;
        /**
         * Stays -1 until a check reply arrives; with a negative size sendNextChunk sends nothing.
         */
        private int chunkSize = -1; // 锁要求的包大小
        /**
         * Caps how many handler messages may send a chunk before the next lock reply refills it
         * from cmdCount.
         */
        private int remainingChunks = -1; // 锁要求的包个数

        /**
         * Runs on the main looper; every message uses what 0, so removeMessages(0) in
         * handleDeviceResponse, fail and succeed cancels any pending chunk send.
         */
        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (cancelled) {
                    return;
                }
                // Each message sends at most one chunk; once the count reaches zero, later
                // messages do nothing until a lock reply refills it.
                if (remainingChunks > 0) {
                    sendNextChunk();
                    remainingChunks--;
                }
            }
        };

        private void sendNextChunk() {
            // condition is the number of bytes of the file not yet sent.
            int condition = totalLength - offset;
            Logger2.tag(TAG).debug("sendSingleFPTemplateData mFpTemplateTotalLength:" + totalLength + ", mFpTemplateOffset:" + offset
                    + ", condition:" + condition);
            if (condition > 0) {
                int sendLength = condition;
                // Integer division picks a full chunk or the tail: with 1000 bytes, chunkSize 300
                // and offset 900, condition is 100, 100/300 is 0, and the last 100 bytes go; a
                // negative chunkSize gives a negative quotient and returns; chunkSize must be
                // non-zero or the division throws.
                if (condition / chunkSize > 0) {
                    sendLength = chunkSize;
                } else if (condition / chunkSize == 0) { // 剩余不足一包
                    sendLength = condition;
                } else {
                    return;
                }
                byte[] fpRawData = new byte[sendLength];
                System.arraycopy(templateData, offset, fpRawData, 0, sendLength);
                sendTemplateChunk(offset, sendLength, fpRawData);
                offset += sendLength;
                // Each chunk schedules the next after 100 ms: with 1000 bytes, chunk 300 and
                // cmdCount 4, chunks go at offsets 0, 300, 600 and 900, and the fifth message
                // finds remainingChunks at 0.
                handler.sendEmptyMessageDelayed(0, 100); // 发送下个包
            }
        }

        /**
         * Asks the lock for the audio update result using the audioId the lock reported;
         * handleDeviceResponse handles the get_audio_update_result reply by reporting it to the
         * server.
         */
        public void sendAudioFinish() {
            Logger2.tag(TAG).debug("发送完成 sendAudioDataFinish");
            GetKeyOptResultRequestInfo requestInfo = new GetKeyOptResultRequestInfo();
            requestInfo.setMethod("get_audio_update_result");
            requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
            GetKeyOptResultRequestInfo.Params params = new GetKeyOptResultRequestInfo.Params();
            params.setAudio_id(audioId);
            requestInfo.setParams(params);
            Gson gson = new Gson();
            String json = gson.toJson(requestInfo);
            // The frame is CBOR-encoded with the current session key and written straight to the
            // transport, without sendPassThrough's delay.
            byte[] cborBytes = BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(), json); // 下发
            transport.writeBytes(cborBytes);
        }

        /**
         * 发送模板原始数据
         *
         * @param offset 偏移
         * @param length 长度
         */
        private void sendTemplateChunk(int offset, int length, byte[] sendByte) {
            // offset and length tell the lock where these bytes belong in the file; the method
            // name follows opType, and no method is set for any other op.
            Logger2.tag(TAG).debug("发送 sendTemplateOriginalToLockCommand");
            TemplateDataRequestInfo requestInfo = new TemplateDataRequestInfo();
            if ("fp_temp_meta".equals(opType)) {
                requestInfo.setMethod("finger_template_data");
            } else if ("face_temp_meta".equals(opType)) {
                requestInfo.setMethod("face_template_data");
            } else if ("audio_temp_meta".equals(opType)) {
                requestInfo.setMethod("audio_file_data");
            }
            requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
            TemplateDataRequestInfo.Params params = new TemplateDataRequestInfo.Params();
            params.setLength(length);
            params.setOffset(offset);
            try {
                // The chunk bytes travel as a string inside the JSON params; an encoding failure
                // is rethrown as a RuntimeException.
                params.setRawdata(StringCodec.encodeToString(sendByte, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            requestInfo.setParams(params);
            Gson gson = new Gson();
            String json = gson.toJson(requestInfo);
            byte[] cborBytes = BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(), json); // 下发
            transport.writeBytes(cborBytes);
        }

        /**
         * 透传指纹模板完成
         */
        private void sendTemplateFinish() {
            // Asks the lock for the result of adding keyId; keyType is left unset for ops other
            // than fp and face.
            Logger2.tag(TAG).debug("发送完成 sendAllDataFinish");
            GetKeyOptResultRequestInfo requestBean = new GetKeyOptResultRequestInfo();
            requestBean.setMethod("get_key_opt_result");
            requestBean.setReqid(RequestIdGenerator.getInstance().nextRequestId());
            GetKeyOptResultRequestInfo.Params params = new GetKeyOptResultRequestInfo.Params();
            params.setKeyId(keyId);
            params.setOption("add");
            if ("fp_temp_meta".equals(opType)) {
                params.setKeyType("fp");
            } else if ("face_temp_meta".equals(opType)) {
                params.setKeyType("face");
            }
            requestBean.setParams(params);
            Gson gson = new Gson();
            String json = gson.toJson(requestBean);
            byte[] cborByte = BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(), json);
            transport.writeBytes(cborByte);
        }
    }


    /**
     * Receives 0 and an empty message on success, otherwise the server's code and message.
     */
    interface ResultCallback {
        void onResult(int code, String message);
    }

    /**
     * Static and independent of any session: it forwards the payload's params to the server under
     * apiName and reports the outcome 50 ms later on the main thread; responseResult and callback
     * must be non-null because both are used unconditionally.
     */
    public static void setShortDistanceKey(String apiName, final BasePayloadDeviceActive responseResult, final ResultCallback callback) {
        Logger2.tag(TAG).info("handleSetShortDistanceKey params: keyId(" + apiName + ") payload(" + responseResult + ")");
        ApiRequests.setShortDistanceKey(apiName, responseResult.getParams(), new HttpInterface.NetCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                Logger2.tag(TAG).info("setShortDistanceKeyOptResult 服务器返回:" + result);
                MainThreadHandler.postDelayed(50, new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(0, "");
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                Logger2.tag(TAG).info("setShortDistanceKeyOptResult 报错(" + code + ")error:" + error);
                MainThreadHandler.postDelayed(50, new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(code, error);
                    }
                });
            }

            @Override
            public void onWrong(int erroCode, String error) {
                Logger2.tag(TAG).info("setShortDistanceKeyOptResult 报错2(" + erroCode + ")error:" + error);
                MainThreadHandler.postDelayed(50, new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(erroCode, error);
                    }
                });
            }
        });
    }

    /**
     * Ends the session: the callback is told once and then dropped, so repeated calls stay silent;
     * pending chunk messages are removed, opId is reset and the transport's authHandler is
     * cleared, and later replies see cancelled and stop.
     */
    public void fail(int errorCode, String errorText) {
        this.cancelled = true;
        if (this.callback != null) {
            Logger2.tag(TAG).debug("callback onError " + errorText);
            this.callback.onError(errorCode, errorText);
            this.callback = null;
        }
        this.opId = 0;
        if (this.templateSender != null) {
            this.templateSender.handler.removeMessages(0);
            this.templateSender = null;
        }
        this.transport.authHandler = null;
    }

    /**
     * Same teardown as fail, but it reports onSuccess with the given results; its only caller here
     * passes the end-of-commands message.
     */
    public void succeed(Object... results) {
        this.cancelled = true;
        if (this.callback != null) {
            Logger2.tag(TAG).debug("callback onSuccess ");
            this.callback.onSuccess(results);
            this.callback = null;
        }
        this.opId = 0;
        if (this.templateSender != null) {
            this.templateSender.handler.removeMessages(0);
            this.templateSender = null;
        }
        this.transport.authHandler = null;
    }

    /**
     * 把流程结果回报服务器
     *
     * @param audioId 音频id
     * @param code    状态码
     */
    private void uploadAudioResult(final String audioId, int code) {
        // Reports the audio outcome with the stored audioType and the current opId; the session
        // continues whatever the server answers: success fetches the next command after 50 ms,
        // while errors are only logged and fetch it at once.
        Logger2.tag(TAG).debug("uploadDataToServer audioId: " + audioId + "，code：" + code);
        this.ready = true;
        SetKeyOptResult.Params params = new SetKeyOptResult.Params();
        params.setAudio_id(audioId);
        params.setAudio_type(this.audioType);
        params.setError_code(code);
        ApiRequests.setKeyOptionV2(lockId, this.opId, params, new HttpInterface.NetCallback<BatchOptKeyResponse>() {
            @Override
            public void onSuccess(BatchOptKeyResponse response) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("uploadDataToServer onSuccess: " + response);
                MainThreadHandler.postDelayed(50, new Runnable() {
                    @Override
                    public void run() {
                        requestNextCommand();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                Logger2.tag(TAG).debug("uploadDataToServer onError: " + error + "，code:" + code);
                if (cancelled) {
                    return;
                }
                requestNextCommand();
            }

            @Override
            public void onWrong(int erroCode, String error) {
                Logger2.tag(TAG).debug("uploadDataToServer onWrong: " + error + "，code:" + erroCode);
                if (cancelled) {
                    return;
                }
                requestNextCommand();
            }
        });
    }

    /**
     * 把流程结果回报服务器
     *
     * @param keyId 钥匙id
     * @param code  状态码
     */
    private void uploadKeyResult(final int keyId, int code, String keyType, String option) {
        // Reports a key outcome with the current opId; as with audio, errors here are logged and
        // never fail the session, and success waits 50 ms before the next fetch.
        this.ready = true;
        Logger2.tag(TAG).debug("uploadDataToServer keyId: " + keyId + "，code：" + code + ",keyType:" + keyType + ",option:" + option);
        SetKeyOptResult.Params params = new SetKeyOptResult.Params();
        params.setKeyId(keyId);
        params.setOption(option);
        params.setError_code(code);
        params.setKeyType(keyType);
        ApiRequests.setKeyOption(lockId, this.opId, params, new HttpInterface.NetCallback<BatchOptKeyResponse>() {
            @Override
            public void onSuccess(BatchOptKeyResponse response) {
                if (cancelled) {
                    return;
                }
                Logger2.tag(TAG).debug("uploadDataToServer onSuccess: " + response);
                MainThreadHandler.postDelayed(50, new Runnable() {
                    @Override
                    public void run() {
                        requestNextCommand();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                Logger2.tag(TAG).debug("uploadDataToServer onError: " + error + "，code:" + code);
                if (cancelled) {
                    return;
                }
                requestNextCommand();
            }

            @Override
            public void onWrong(int erroCode, String error) {
                Logger2.tag(TAG).debug("uploadDataToServer onWrong: " + error + "，code:" + erroCode);
                if (cancelled) {
                    return;
                }
                requestNextCommand();
            }
        });
    }

    /**
     * 处理锁对模板、音频下发相关指令的响应
     */
    public void handleDeviceResponse(BasePayload payload, byte[] encodeResponse) {
        // Only the failure path of a check reply assigns errorCode.
        int errorCode;
        Logger2.tag(TAG).debug(" handleDeviceRsp:" + payload.getMethod());
        // Dispatch is on the lock's method name; any method not listed is ignored.
        switch (payload.getMethod()) {
            case "face_template_data":
            case "finger_template_data":
            case "audio_file_data":
                // A data reply without a downloaded file fails the session; this also covers
                // replies that arrive after fail or succeed cleared the sender.
                if (templateSender == null) {
                    fail(-1, "处理下发模板数据有异常");
                    return;
                }
                if (payload.getCode() == 0) {
                    Gson gson = new Gson();
                    TemplateDataResponse templateDataResponse = gson.fromJson(payload.getData(), TemplateDataResponse.class);
                    Logger2.tag(TAG).debug(" TemplateDataResponse:" + templateDataResponse.toString());
                    // keyId and audioId are only overwritten when the reply carries them, so
                    // values from the check reply survive otherwise.
                    if (templateDataResponse.getKeyId() != null) {
                        keyId = templateDataResponse.getKeyId();
                    }
                    if (templateDataResponse.getAudio_id() != null) {
                        audioId = templateDataResponse.getAudio_id();
                    }
                    // Pending chunk sends are cancelled first, so the lock's acknowledged offset,
                    // not the local one, decides what goes next.
                    templateSender.handler.removeMessages(0);
                    // Completion is judged by the lock's offset reaching the file size: with a
                    // 1000-byte file and offset 1000, the finish request is sent and no more data
                    // follows.
                    if (templateDataResponse.getOffset() >= templateSender.totalLength) {
                        Logger2.tag(TAG).debug("全部发送完成:offset" + templateDataResponse.getOffset() + ",totalLength" + templateSender.totalLength);
                        if (Objects.equals(payload.getMethod(), "audio_file_data")) {
                            templateSender.sendAudioFinish();
                        } else {
                            templateSender.sendTemplateFinish();
                        }
                        return;
                    }
                    // Otherwise sending restarts from the lock's offset with a full cmdCount
                    // budget: with chunk 300, file 1000 and lock offset 600, the next messages
                    // send 300 at 600 and 100 at 900, then stop because nothing remains.
                    templateSender.offset = templateDataResponse.getOffset();
                    templateSender.chunkSize = totalLength;
                    templateSender.remainingChunks = cmdCount;
                    templateSender.handler.sendEmptyMessageDelayed(0, 100); // 发送下个包
                } else {
                    // A non-zero code on a data reply ends the whole session with the lock's code.
                    fail(payload.getCode(), "透传指令失败");
                }
                break;
            case "audio_file_check":
            case "face_template_check":
            case "finger_template_check":
                // A successful check reply carries the chunk size and chunk count that drive the
                // whole transfer.
                Gson gson = new Gson();
                TemplateCheckResponse templateCheckResponse = gson.fromJson(payload.getData(), TemplateCheckResponse.class);
                if (payload.getCode() == 0) {
                    if (templateSender == null) {
                        fail(-1, "处理下发模板数据有异常");
                        return;
                    }
                    Logger2.tag(TAG).debug(" TemplateCheckResponse:" + templateCheckResponse.toString());
                    keyId = templateCheckResponse.getKeyId();
                    audioId = templateCheckResponse.getAudio_id();
                    templateSender.offset = 0;
                    // Kept in the outer fields so later data acknowledgements can refill the
                    // sender with the same values.
                    cmdCount = templateCheckResponse.getCmd_count();
                    totalLength = templateCheckResponse.getLength();
                    templateSender.chunkSize = totalLength;
                    templateSender.remainingChunks = cmdCount;
                    templateSender.handler.removeMessages(0);
                    // Delay 0 sends the first chunk at once, unlike the 100 ms gap between later
                    // chunks.
                    templateSender.handler.sendEmptyMessageDelayed(0, 0); // 发送下个包
                } else {
                    String keyType = "face";
                    // A 65535 code with zero commands is reported to the server as 0; any other
                    // failure code is reported as is, and neither case fails the session.
                    if (payload.getCode() == 65535 && templateCheckResponse.getCmd_count() == 0) {
                        errorCode = 0;
                    } else {
                        errorCode = payload.getCode();
                    }
                    if(payload.getMethod().equals("audio_file_check")){
                        uploadAudioResult(templateCheckResponse.getAudio_id(),errorCode);
                    }else {
                        // keyType is fp only for fingerprint ops; every other op reports face.
                        if ("fp_temp_meta".equals(opType)) {
                            keyType = "fp";
                        }
                        uploadKeyResult(templateCheckResponse.getKeyId(), errorCode, keyType,"add");
                    }
                }
                break;
            case "get_key_opt_result":
            case "set_key_opt_result":
                // Both result methods report to the server with option add and the lock's own
                // code, then the loop continues from the report's callbacks.
                Gson gson2 = new Gson();
                GetKeyOptResultResponse getKeyOptResultResponse = gson2.fromJson(payload.getData(), GetKeyOptResultResponse.class);
                String keyType = "face";
                if ("fp_temp_meta".equals(opType)) {
                    keyType = "fp";
                }
                uploadKeyResult(getKeyOptResultResponse.getKeyId(), payload.getCode(), keyType,"add");
                break;
            case "get_audio_update_result":
                // The lock's audio result is parsed with the key-result type for its audio id and
                // reported together with the lock's code.
                Gson gson3 = new Gson();
                GetKeyOptResultResponse getAudioOptResultResponse = gson3.fromJson(payload.getData(), GetKeyOptResultResponse.class);
                uploadAudioResult(getAudioOptResultResponse.getAudio_id(),payload.getCode());
                break;
            default:
                break;
        }
    }

}
