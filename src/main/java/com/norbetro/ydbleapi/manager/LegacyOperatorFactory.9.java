package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.PostDeviceRawCommand;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Drives lock operations over BLE. One actionMode field selects which of the many per-operation
 * callbacks a connection failure is reported to, so set actionMode and its callback together
 * before starting an operation.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {

    private boolean isFirmwareReading;
    private int fpPacketIndex;
    private int fpPacketOffset;
    PassThroughCommandTask connectTask;
    OtaUpgradeHandler commandCallbackHandler;

    public String deviceId = "";
    private String logTag = "YDBleManager";
    public Context context = null;

    private YDBleCallback.BindLockCallback bindLockCallback = null;
    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    private YDBleCallback.HistoryCallback historyCallback = null;
    private YDBleCallback.GeneralCallback batteryCallback = null;
    private YDBleCallback.OtaCallback otaCallback = null;
    private YDBleCallback.GeneralCallback connectCallback = null;
    private YDBleCallback.GeneralCallback syncTimeCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback bleKeyCallback = null;
    private YDBleCallback.GeneralCallback offlineCallback = null;
    private YDBleCallback.GeneralCallback updateBleKeyCallback = null;
    private YDBleCallback.GeneralCallback generalCallback = null;
    private YDBleCallback.GeneralCallback configCallback = null;
    private YDBleCallback.OperateNFCCallback nfcCallback = null;

    private int actionMode = 0;
    private int connectCount = 0;
    private int connectCount2 = 0;
    private boolean connecting = false;

    private String lockUuid = "";
    private boolean isSendingCmd = false;
    private boolean connected = false;
    private boolean fpRecording = false;

    private String sessionToken;
    private String sessionSecret;
    private boolean useNewProtocol;

    private int otaMode = 0;
    private boolean isHeartbeat = false;
    private YDBleCallback.GeneralCallback bindNbCallback = null;
    private YDBleCallback.GeneralCallback bindNbCallback2 = null;

    /**
     * Sends a connection failure to the callback of the current actionMode. Only the disconnect
     * code and 5051 get their own message; every other code is reported as a connect failure.
     */
    private void onConnectError(int errorCode) {
        Logger2.forTag(logTag).debug("callbackDisconnectOrConnectFail, mActionMode: " + this.actionMode + " errorCode: " + errorCode);
        String errorMsg = "";
        if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT) {    // 连接的异常
            errorMsg = "连接已断开";
        } else if (errorCode == 5051) {
            errorMsg = "设备报错";
        } else {
            errorMsg = "连接设备失败";
        }

        if (this.actionMode == 7) {
            Logger2.forTag(logTag).debug("无网关绑定失败");
            if (this.bindLockCallback != null) {
                this.bindLockCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 3) {
            Logger2.forTag(logTag).debug("同步密码失败");
            if (pwdCallback != null) {
                pwdCallback.onError(errorCode, errorMsg);

                // The flag is cleared before clearAllPasswords runs, so one failure triggers at
                // most one clear for the command that was in flight.
                if (this.isSendingCmd) {
                    this.isSendingCmd = false;
                    clearAllPasswords(context, this.lockUuid, pwdCallback);
                }
            }
        } else if (this.actionMode == 6) {
            Logger2.forTag(logTag).debug("同步历史记录失败");
            if (this.historyCallback != null) {
                this.historyCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 12) {    // 暗绑
            Logger2.forTag(logTag).debug("暗绑失败");
            if (this.bindLockCallback != null) {
                if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT) {
                    // errorMsg is reassigned above, so it is not effectively final and the
                    // anonymous Runnable cannot capture it. The copy exists for that.
                    final String msg = errorMsg;
                    // A disconnect during this bind is reported to the caller 5000 ms later rather
                    // than at once. Any other error is reported immediately.
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindLockCallback.onError(errorCode, msg);
                        }
                    }, 5000);
                } else {
                    this.bindLockCallback.onError(errorCode, errorMsg);
                }
            }
        } else if (this.actionMode == 13) {  // OTA 升级
            Logger2.forTag(logTag).debug("OTA失败");
            // While isHeartbeat is set, OTA connection errors are not reported at all.
            if (this.otaCallback != null && !isHeartbeat) {
                this.otaCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 1) {  // 开锁
            Logger2.forTag(logTag).debug("开锁失败");
            Logger2.forTag(logTag).debug("mIsConnect = " + connected + "   mGeneralCallback = " + (generalCallback2 != null));

            if (this.generalCallback2 != null) {
                this.generalCallback2.onError(errorCode, errorMsg);
                // Cleared after reporting, so a second failure in the same unlock does not call
                // the caller again.
                this.generalCallback2 = null;
            }

            // The connection log is uploaded only for a disconnect that happens outside a connect
            // attempt. The retry counters are reset only when the upload succeeds, so failed
            // uploads keep counting.
            if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT && !connecting) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.forTag(logTag).error("connectionLog - connect fail  -  actionMode = 1");
                        ApiRequests.uploadConnectionLog(lockUuid, 3, connectCount2, 0, "连接门锁失败", new HttpInterface.NetCallback<Void>() {
                            @Override
                            public void onSuccess(Void data) {
                                Logger2.forTag(logTag).info("connect fail -- onSuccess");
                                connectCount = 0;
                                connectCount2 = 0;
                            }

                            @Override
                            public void onError(int code, String msg) {
                                Logger2.forTag(logTag).info("connect fail -- onError " + code + " " + msg);
                            }

                            @Override
                            public void onWrong(int businessCode, String msg) {
                                Logger2.forTag(logTag).info("connect fail -- onWrong " + businessCode + " " + msg);
                            }
                        }); // 上传蓝牙连接数据
                    }
                });
            }
        } else if (this.actionMode == 17) {  // 连接设备
            Logger2.forTag(logTag).debug("连接设备失败");
            if (this.connectCallback != null) {
                this.connectCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 11) {  // 获取电量
            Logger2.forTag(logTag).debug("获取电量失败");
            if (this.batteryCallback != null) {
                this.batteryCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 19) {  // 同步时间
            Logger2.forTag(logTag).debug("同步时间失败");
            if (this.syncTimeCallback != null) {
                this.syncTimeCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 21) {  // 添加指纹
            // fpRecording marks that template data has started arriving. An error in that phase
            // ends recording, so the next error is reported as a plain add failure.
            if (fpCallback != null && fpRecording) {
                Logger2.forTag(logTag).debug("添加指纹，下发模板失败");
                fpCallback.onError(errorCode, errorMsg);
                fpRecording = false;
            } else if (this.fpCallback != null) {
                Logger2.forTag(logTag).debug("添加指纹失败");
                fpCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 26 && otaMode != 3) {  // 主控OTA 升级
            Logger2.forTag(logTag).debug("升级主控失败");
            if (this.mMasterControlOtaCallback != null) {
                this.mMasterControlOtaCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 37) {
            if (this.commandCallbackHandler != null) {
                // Once the new OTA handler has finished, late connection errors are not passed on
                // to it.
                if (!this.commandCallbackHandler.isFinished()) {
                    Logger2.forTag(logTag).debug("新ota失败");
                    this.commandCallbackHandler.onError(errorCode, errorMsg);
                }
            }
        } else if (this.actionMode == 38) {
            if (this.bleKeyCallback != null) {
                this.bleKeyCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 5
                || this.actionMode == 4
                || this.actionMode == 20) {  // 密码操作
            Logger2.forTag(logTag).debug("密码操作失败");
            if (pwdCallback != null) {
                pwdCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 24) {  // 更新指纹
            Logger2.forTag(logTag).debug("更新指纹失败");
            if (fpCallback != null) {
                fpCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 29) {  // 获取电量
            Logger2.forTag(logTag).debug("获取电量失败");
            if (this.batteryCallback != null) {
                this.batteryCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 30) {  // 更新蓝牙钥匙
            Logger2.forTag(logTag).debug("更新蓝牙钥匙失败");
            if (this.updateBleKeyCallback != null) {
                this.updateBleKeyCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 15) {    // OTA获取版本号失败
            Logger2.forTag(logTag).debug("ota 获取版本号失败" + this.isFirmwareReading);
            // The first failure in this mode, while isFirmwareReading is still false, is
            // swallowed. The flag is then set, so every later failure is reported to all three OTA
            // receivers that are set.
            if (this.isFirmwareReading) {
                if (this.mMasterControlOtaCallback != null) {
                    this.mMasterControlOtaCallback.onError(errorCode, errorMsg);
                }

                if (this.otaCallback != null) {
                    this.otaCallback.onError(errorCode, errorMsg);
                }

                if (this.commandCallbackHandler != null) {
                    this.commandCallbackHandler.onError(errorCode, errorMsg);
                }
            }
            this.isFirmwareReading = true;
        } else if (this.actionMode == 31) {// 同步版本号失败
            Logger2.forTag(logTag).debug("同步版本号失败");
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 28) {    // 离线开门失败
            Logger2.forTag(logTag).debug("离线开门失败");
            if (this.offlineCallback != null) {
                this.offlineCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 32) {    // 获取配置信息失败
            Logger2.forTag(logTag).debug("获取配置失败");
            if (this.configCallback != null) {
                this.configCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 33) {    // 下发配置失败
            Logger2.forTag(logTag).debug("下发配置失败");
            if (this.configCallback != null) {
                this.configCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 35) {
            Logger2.forTag(logTag).debug("同步nfc列表到服务器失败");
            if (this.nfcCallback != null) {
                this.nfcCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 34) {
            Logger2.forTag(logTag).debug("下发nfc列表到锁失败");
            if (this.nfcCallback != null) {
                this.nfcCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 36) {    // 透传指令
            if (this.connectTask != null) {
                Logger2.forTag(logTag).debug("透传指令失败");
                this.connectTask.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 40) {    // 绑定NB门锁
            Logger2.forTag(logTag).debug("绑定NB门锁失败");
            if (this.bindNbCallback != null) {
                this.bindNbCallback.onError(errorCode, errorMsg);
            }
        } else if (this.actionMode == 41) {    // 发送卡房信息
            Logger2.forTag(logTag).debug("发送卡房信息失败");
            if (this.bindNbCallback2 != null) {
                this.bindNbCallback2.onError(errorCode, errorMsg);
            }
        } else {
            if (this.generalCallback2 != null) {
                this.generalCallback2.onError(errorCode, errorMsg);
            }
        }
    }

    /**
     * Reports an NB bind to the server. The outcome, success or failure, goes only to
     * bindNbCallback.
     */
    private void sendNbBindInfo(byte[] bleData, NBInfo nbInfo) {
        String nbId = "";
        // If decoding fails, nbId keeps its initial value and the bind request is still sent.
        try {
            nbId = StringCodec.decode(bleData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.forTag(logTag).debug("nb bind e:" + e);
        }

        ApiRequests.bindNbDevice(this.deviceId, nbId, nbInfo, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger2.forTag(logTag).info("发送nb绑定信息给服务器成功");

                if (bindNbCallback != null) {
                    bindNbCallback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.forTag(logTag).info("发送nb绑定信息给服务器失败");

                if (bindNbCallback != null) {
                    bindNbCallback.onError(code, msg);
                }
            }

            // A business rejection is reported through onError, with the business code passed as
            // the error code.
            @Override
            public void onWrong(int businessCode, String msg) {
                Logger2.forTag(logTag).info("发送nb绑定信息给服务器失败");

                if (bindNbCallback != null) {
                    bindNbCallback.onError(businessCode, msg);
                }
            }
        });
    }

    /**
     * Handle the fingerprint template TLV (0x94) of a decrypted response:
     * add the reported length (0x39) to the running total, store the template data (0x41)
     * and report the progress to the fingerprint callback.
     */
    private void handleFingerprintTemplate(PostDeviceRawCommand rawCommand) {
        // Template packets are handled only on the new protocol with encrypted data present.
        // Otherwise, or when decryption yields nothing, the method returns without progress or
        // state change.
        byte[] encryptData = rawCommand.encryptData;
        HashMap qParams = null;

        if(encryptData != null && useNewProtocol){
            qParams = StackL2Protocol.decryptDataWithKeys(encryptData, sessionToken, sessionSecret);
        }
        if (qParams == null) return;

        if (qParams.containsKey(0x0094)) {
            byte[] fpTemplate = (byte[]) qParams.get(0x0094);
            Logger2.forTag(logTag).info("---mFingerPrintTemplate:" + ByteUtils.bytesToSpacedHex(fpTemplate));
            HashMap fpTlv = BleCommandBuilder.parseTlvMap(fpTemplate);
            // Set before the inner TLVs are checked, so a connection error from here on is
            // reported as a template delivery failure in actionMode 21.
            fpRecording = true;
            if(fpTlv.containsKey(0x0039)){
                byte[] fpTemplateLength = (byte[]) fpTlv.get(0x0039);
                // The length TLV must carry at least two bytes, read big-endian. For example, 0x01
                // 0x00 gives 256.
                int fpTemplatePacket = ByteUtils.packShortBE(fpTemplateLength[0],fpTemplateLength[1]);
                // The running total is never reset here. It keeps growing across packets until
                // something else clears it.
                fpPacketOffset += fpTemplatePacket;
                Logger2.forTag(logTag).info("---mFingerPrintTemplate fpTemplateLength:" + fpTemplatePacket + ", mFingerprintTemplateLength:" + fpPacketOffset);
            }
            if(fpTlv.containsKey(0x0041)){
                byte[] fpTemplatePacket = (byte[]) fpTlv.get(0x0041);
                Logger2.forTag(logTag).info("---mFingerPrintTemplate fpTemplateData:" + ByteUtils.bytesToSpacedHex(fpTemplatePacket));
                // Each data packet is appended to the stored template file, so packets must be
                // handled in arrival order and each only once.
                FileUtils.appendFingerprintTemplate(fpTemplatePacket,this.context);
            }

            if (fpCallback != null) {
                // fpPacketIndex is not changed in this method. Progress reports the current index
                // together with the accumulated length.
                fpCallback.onStage(6042,fpPacketIndex,fpPacketOffset);
            }
        }
    }
}
