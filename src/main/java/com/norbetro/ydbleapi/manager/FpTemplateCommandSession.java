/*
 * Drives a server-led exchange of pass-through commands with a lock. It fetches a command from the
 * server, sends its decoded bytes to the lock through commandSender, uploads the lock's reply,
 * forwards any commands the server returns, and fetches again. This repeats until the server
 * answers with code 5313 or something fails. A command with op fp_temp_meta first downloads a
 * fingerprint template file, which the inner sender pushes to the lock in chunks whenever
 * handleTemplateRequest is called, while onAddFpResult triggers the save and the final upload.
 * Once notifySuccess or notifyError sets isFinished, every pending callback and timer stops
 * acting.
 */
package com.norbetro.ydbleapi.manager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdRsp;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdResult;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdResultRsp;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import com.norbetro.ydbleapi.util.MainThreadHandler;

import java.util.ArrayList;

class FpTemplateCommandSession {
    private static final String TAG = "i";

    /**
     * Sends command bytes to the lock and supplies the context for the template download; its
     * connectTask is cleared whenever the session ends.
     */
    private LegacyOperatorFactory commandSender;
    /**
     * Set only after a template download succeeds and dropped on finish, so a template request
     * outside that window is reported as an error.
     */
    private FpTemplateSender templateSender;
    private String deviceId;
    private String lockKey;
    private String challengeCode;
    private YDBleCallback.OperatePassThoughtCmdCallback callback;
    /**
     * Id of the command last fetched from the server; it goes with each uploaded lock reply and is
     * reset to 0 when the session ends.
     */
    private int commandId;
    /**
     * Counts successful uploads and is the step number passed to onProgress, so the first report
     * is 1.
     */
    private int progressCount = 0;

    /**
     * Once true, every network callback, delayed fetch and chunk tick of this session returns
     * without acting.
     */
    private boolean isFinished = false;
    /**
     * False from a successful template download until the save command is sent; isReady reports
     * it.
     */
    private boolean ready = true;

    public FpTemplateCommandSession(LegacyOperatorFactory commandSender, String deviceId, String lockKey, String challengeCode, YDBleCallback.OperatePassThoughtCmdCallback callback) {
        this.commandSender = commandSender;
        this.deviceId = deviceId;
        this.lockKey = lockKey;
        this.challengeCode = challengeCode;
        this.callback = callback;
    }

    public boolean isReady() {
        return ready;
    }

    public void start() {
        fetchNextCommand();
    }

    /**
     * Later fetches, uploads and chunk or save commands read these fields when they run, so the
     * new values apply from the next of those on.
     */
    public void updateChallenge(String lockKey, String challengeCode) {
        this.lockKey = lockKey;
        this.challengeCode = challengeCode;
    }

    /**
     * Loads the downloaded file whole into a new sender and marks the session not ready before
     * sending cmdBytes, so the data is in place when the lock asks for chunks; any failure ends
     * the session with 6034.
     */
    private void downloadFpTemplate(String key, final byte[] cmdBytes) {
        ApiRequests.downloadFingerprintTemplate(commandSender.context, deviceId, key, new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String path) {
                if (isFinished) return;
                Logger2.withTag(TAG).debug("downloadFpTemplate onSuccess path: " + path);
                templateSender = new FpTemplateSender();
                templateSender.templateData = FileUtils.readFileToBytes(path);
                templateSender.totalLength = templateSender.templateData.length;
                Logger2.withTag(TAG).debug("downloadFpTemplate onSuccess templateData length: " + templateSender.totalLength);
                ready = false;
                commandSender.sendCommandDelayed(cmdBytes, 0L);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                if (isFinished) return;
                Logger2.withTag(TAG).debug("downloadFpTemplate onError " + errorMsg);
                notifyError(6034, statusCode + "-" + errorMsg);
            }

            @Override
            public void onWrong(int errorCode, String msg) {
                if (isFinished) return;
                Logger2.withTag(TAG).debug("downloadFpTemplate onWrong " + msg);
                notifyError(6034, errorCode + "-" + msg);
            }
        });
    }

    /**
     * Result 1000 is success. With step 1006 the template has reached the lock and the save
     * command follows; with step 1007 the lock's reply is uploaded, which resumes the fetch loop.
     * Success with any other step does nothing. Any other result still uploads the lock's reply
     * before the session ends with 6019.
     */
    public void onAddFpResult(BleCommand command, int result, int mStepNum, int mTotalCount, int mCurrentCount) {
        Logger2.withTag(TAG).debug("addFp errorCode:" + result + ", mStepNum:" + mStepNum + ", mTotalCount:" + mTotalCount + ", mCurrentCount:" + mCurrentCount);
        if (result == 1000) {
            if (mStepNum == 1006) {
                //指纹模板已下载到门锁, 发送保存指令
                Logger2.withTag(TAG).info("---下载指纹模板到门锁成功");
                if (templateSender != null) {
                    templateSender.sendSaveCommand();
                }
            } else if (mStepNum == 1007) {
                //保存指纹模板成功
                handleLockResponse(command.extraBytes);
                Logger2.withTag(TAG).info("---门锁保存指纹模板成功");
            }
        } else {
            handleLockResponse(command.extraBytes);
            notifyError(6019, "添加指纹失败");
            Logger2.withTag(TAG).info("---发送添加指纹失败" + result);
        }
    }

    /**
     * 发送指纹模板数据
     */
    public boolean handleTemplateRequest(int mFpTemplateOffset, int mOpNum, int mFpTemplateTotalLength) {
        // Called when the lock asks for template data: the offset, chunk size and third argument
        // replace the sender's state, the third going into retryCount as the number of chunks to
        // send. Any pending tick is removed and a new one posted at once, so a repeated request
        // restarts the run from the new offset.
        Logger2.withTag(TAG).debug("handleRequestFpTemplateData");
        // No template was downloaded, or the session has already ended.
        if (templateSender == null) {
            notifyError(-1, "处理指纹下发模板数据有异常");
            return false;
        }
        templateSender.offset = mFpTemplateOffset;
        templateSender.chunkSize = mOpNum;
        templateSender.retryCount = mFpTemplateTotalLength;
        templateSender.sendHandler.removeMessages(0);
        templateSender.sendHandler.sendEmptyMessageDelayed(0, 0);
        return true;
    }

    /**
     * Uploads the lock's reply under the current commandId; on success it reports progress,
     * forwards any returned raw commands to the lock and then fetches the next command. Returns
     * false only if encoding or starting the upload throws, after ending the session.
     */
    public boolean handleLockResponse(byte[] lockRsp) {
        try {
            Logger2.withTag(TAG).debug("handleLockRsp 需要给锁回响应" + HexUtil.toHex(lockRsp));
            Logger2.withTag(TAG).debug("handleLockRsp mChallengeCode" + challengeCode);
            String rawCmds = StringCodec.encodeToString(lockRsp, "utf-8");
            ApiRequests.uploadPassThroughCommand(deviceId, commandId, challengeCode, rawCmds, new HttpInterface.NetCallback<UploadPassThroughCmdResultRsp>() {
                @Override
                public void onSuccess(UploadPassThroughCmdResultRsp rsp) {
                    if (isFinished) return;
                    progressCount++;
                    // Each returned command is sent 50 ms after the previous one, starting at 0;
                    // for example, three results go out at 0, 50 and 100 ms, and pauseTime ends at
                    // 150.
                    int pauseTime = 0;
                    if (callback != null) {
                        // A null reply becomes an empty result list so the progress report still
                        // has something to serialize.
                        if (rsp == null) {
                            rsp = new UploadPassThroughCmdResultRsp();
                            rsp.setResult(new ArrayList<UploadPassThroughCmdResult>());
                        }
                        Logger2.withTag(TAG).debug("handleLockRsp onProgress count: " + progressCount);
                        String decodeResult = new Gson().toJson(rsp);
                        Logger2.withTag(TAG).debug("handleLockRsp onProgress decodeResult:" + decodeResult);
                        callback.onProgress(progressCount, decodeResult);
                    }
                    Logger2.withTag(TAG).debug("handleLockRsp result" + rsp);
                    if (rsp != null && rsp.getResult() != null && rsp.getResult().size() > 0) {
                        for (UploadPassThroughCmdResult result : rsp.getResult()) {
                            Logger2.withTag(TAG).debug("handleLockRsp 需要给锁回响应 " + result);
                            if (!TextUtils.isEmpty(result.getRaw())) {
                                byte[] cmdBytes = StringCodec.decode(result.getRaw().getBytes());
                                commandSender.sendCommandDelayed(cmdBytes, pauseTime);
                                pauseTime += 50;
                            }
                        }
                    }
                    Logger2.withTag(TAG).debug("handleLockRsp delay: " + pauseTime);
                    // With no callback the loop stops here; otherwise the next fetch waits
                    // pauseTime, so it follows the last forwarded command, e.g. 150 ms for three
                    // results.
                    if (callback == null) {
                        Logger2.withTag(TAG).debug("handleLockRsp actionListener 为空了不用获取下个cmd");
                    } else if (pauseTime > 0) {
                        MainThreadHandler.postDelayed(pauseTime, new Runnable() {
                            @Override
                            public void run() {
                                if (isFinished) return;
                                fetchNextCommand();
                            }
                        });
                    } else {
                        fetchNextCommand();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (isFinished) return;
                    notifyError(errorCode, errorMsg);
                }

                @Override
                public void onWrong(int wrongCode, String msg) {
                    if (isFinished) return;
                    notifyError(-1, msg);
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-1, "处理响应有异常");
            return false;
        }
    }

    /**
     * Ends the session and stops any chunk run. The callback is nulled after its one terminal
     * call, so a repeated call only repeats the cleanup.
     */
    public void notifyError(int errorCode, String errorMsg) {
        isFinished = true;
        if (callback != null) {
            Logger2.withTag(TAG).debug("callback onError " + errorMsg);
            callback.onError(errorCode, errorMsg);
            callback = null;
        }

        commandId = 0;
        if (templateSender != null) {
            templateSender.sendHandler.removeMessages(0);
            templateSender = null;
        }

        commandSender.connectTask = null;
    }

    /**
     * Same cleanup as notifyError, but reports args through onSuccess.
     */
    public void notifySuccess(Object... args) {
        isFinished = true;
        if (callback != null) {
            Logger2.withTag(TAG).debug("callback onSuccess ");
            callback.onSuccess(args);
            callback = null;
        }

        commandId = 0;
        if (templateSender != null) {
            templateSender.sendHandler.removeMessages(0);
            templateSender = null;
        }

        commandSender.connectTask = null;
    }

    /**
     * Holds one downloaded template and pushes it to the lock chunk by chunk; offset, chunkSize
     * and retryCount are overwritten by each handleTemplateRequest.
     */
    private class FpTemplateSender {
        private byte[] templateData;
        private int totalLength;
        private int offset;
        private int chunkSize = 0;
        private int retryCount = 0;
        /**
         * Built with the no-argument Handler constructor, so it runs on the Looper of the thread
         * that creates the sender. Each tick sends one chunk while retryCount is positive and then
         * decrements it, so a retryCount of N sends at most N chunks.
         */
        private Handler sendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinished) return;
                if (retryCount > 0) {
                    sendNextChunk(chunkSize);
                    retryCount--;
                }
            }
        };

        /**
         * Sends sendLen bytes from offset, or the rest if fewer remain, then advances offset and
         * posts the next tick 300 ms later. For example, with total 1000, offset 900 and sendLen
         * 256, 100 bytes are left and 100/256 is 0. So 100 bytes are sent and offset becomes 1000,
         * after which the next call sends nothing and the ticks stop.
         */
        private void sendNextChunk(int sendLen) {
            // An out-of-range offset or non-positive length is logged and ignored, which also
            // leaves no next tick posted.
            if (templateData == null || offset < 0 || offset > totalLength || sendLen <= 0) {
                Logger2.withTag(TAG).debug("sendSingleFPTemplateData invalid request, offset:" + offset + ", len:" + sendLen);
                return;
            }
            int leftLength = totalLength - offset;
            Logger2.withTag(TAG).debug("sendSingleFPTemplateData mFpTemplateTotalLength:" + totalLength
                    + ", mFpTemplateOffset:" + offset + ", condition:" + leftLength);
            if (leftLength > 0) {
                int leftTimes = leftLength / sendLen;
                // leftLength and sendLen are both positive here, so leftTimes is never negative;
                // zero means less than one full chunk remains.
                if (leftTimes <= 0) {
                    if (leftTimes != 0) return;
                    sendLen = leftLength;
                }
                byte[] currentSentData = new byte[sendLen];
                System.arraycopy(templateData, offset, currentSentData, 0, sendLen);
                sendChunkToLock(offset, sendLen, currentSentData);
                offset += sendLen;
                sendHandler.sendEmptyMessageDelayed(0, 300);
            }
        }

        private void sendChunkToLock(int offset, int len, byte[] data) {
            Logger2.withTag(TAG).debug("发送 sendFingerPrintTemplateOriginalToLockCommand");

            // The value of retryCount before the tick decrements it goes into the command along
            // with the chunk's offset, length and bytes.
            byte[] cmdBytes = BleCommandBuilder.buildDoorFingerprintCommand(lockKey, FpTemplateCommandSession.this.challengeCode,
                    50, offset, len, retryCount, data);
            commandSender.sendBytes(cmdBytes);
        }

        /**
         * Sends the save command and marks the session ready again; called once the lock reports
         * step 1006.
         */
        private void sendSaveCommand() {
            Logger2.withTag(TAG).debug("发送 sendSaveFingerPrintCommand");
            byte[] cmdBytes = BleCommandBuilder.buildSaveFpTemplateCommand(lockKey, FpTemplateCommandSession.this.challengeCode,
                    31);
            ready = true;
            commandSender.sendBytes(cmdBytes);
        }
    }

    /**
     * Asks the server for the next command under the current challenge code. A command with raw
     * data is decoded and sent to the lock, except op fp_temp_meta, which needs
     * op_args.foreign_key and first downloads the template. A missing command or missing raw data
     * ends the session as a server data error.
     */
    private void fetchNextCommand() {
        Logger2.withTag(TAG).debug("getNextCommand mChallengeCode: " + challengeCode);
        ApiRequests.getPassThroughCommand(deviceId, challengeCode, new HttpInterface.NetCallback<GetPassThroughCmdRsp>() {
            @Override
            public void onSuccess(GetPassThroughCmdRsp passThroughCmd) {
                if (isFinished) return;
                Logger2.withTag(TAG).debug("getNextCommand onSuccess:" + passThroughCmd);
                if (passThroughCmd != null && !TextUtils.isEmpty(passThroughCmd.getRaw())) {
                    // Recorded before sending so the lock's reply is later uploaded under this id.
                    commandId = passThroughCmd.getId();
                    byte[] rawBytes = StringCodec.decode(passThroughCmd.getRaw().getBytes());
                    if ("fp_temp_meta".equals(passThroughCmd.getOp())) {
                        // 需要先下载指纹模板
                        if (passThroughCmd.getOp_args() == null || TextUtils.isEmpty(passThroughCmd.getOp_args().foreign_key)) {
                            notifyError(-1, "服务器数据异常");
                        } else {
                            downloadFpTemplate(passThroughCmd.getOp_args().foreign_key, rawBytes);
                        }
                    } else {
                        Logger2.withTag(TAG).debug("getNextCommand rawBytes " + passThroughCmd.getRaw());
                        commandSender.sendCommandDelayed(rawBytes, 0L);
                    }
                } else {
                    notifyError(-1, "服务器数据异常");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (isFinished) return;
                Logger2.withTag(TAG).debug("getNextCommand onError " + errorMsg);
                // Error code 5313 ends the session with success instead of failure.
                if (errorCode == 5313) {
                    notifySuccess("下发透传指令成功");
                } else {
                    notifyError(errorCode, errorMsg);
                }
            }

            @Override
            public void onWrong(int errorCode, String errorMsg) {
                if (isFinished) return;
                Logger2.withTag(TAG).debug("getNextCommand onWrong " + errorMsg);
                notifyError(-1, errorMsg);
            }
        });
    }
}
