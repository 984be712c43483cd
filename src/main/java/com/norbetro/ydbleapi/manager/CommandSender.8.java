package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfoNew;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.request.NetLinkRequestInfo;
import com.norbetro.ydbleapi.request.RequestIdGenerator;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BasePayloadDeviceActive;
import com.norbetro.ydbleapi.response.GetBindStateResponse;
import com.norbetro.ydbleapi.response.GetDeviceServerResponse;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.Arrays;
import java.util.List;

/**
 * Routes the outcome of lock operations to the callback that each operation registered, chosen by
 * actionMode. Only one operation's state is held at a time, so starting a new action replaces the
 * mode that failures are routed by.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {
    private String uuid;
    public Context context;
    private int actionMode;
    private String lockMac;

    public String deviceId;

    private YDBleCallback.GeneralCallback generalCallback;
    private YDBleCallback.matchLockCallback matchLockCallback;
    private YDBleCallback.BindLockCallback bindLockCallback;
    private YDBleCallback.OperatePwdCallback operatePwdCallback;
    private YDBleCallback.HistoryCallback historyCallback;


    private YDBleCallback.GeneralCallback connectCallback;
    private YDBleCallback.GeneralCallback deleteCallback;
    private YDBleCallback.OperateFpCallback fpCallback;
    private YDBleCallback.OperateFaceCallback faceCallback;
    private YDBleCallback.OperateNFCCallback nfcCallback;
    private YDBleCallback.GeneralCallback batteryCallback;
    private YDBleCallback.GeneralCallback cancelOtaCallback;
    private YDBleCallback.GeneralCallback keyListCallback;
    private YDBleCallback.GeneralCallback firmwareCallback;
    private YDBleCallback.GeneralCallback configCallback;
    private YDBleCallback.GeneralCallback actionCallback;
    private YDBleCallback.GeneralCallback offlineOpenCallback;
    private YDBleCallback.GeneralCallback bindStateCallback;
    private YDBleCallback.GeneralCallback roomInfoCallback;

    PlaceholderHolder ackHandler;
    PassThroughManager authHandler;
    OtaManager upgradeSender;

    private DiskCache bleKeyCache;
    /**
     * Static, so the value is shared by every CommandSender instance, not kept per lock.
     */
    private static int bindSerial = -1;


    private Handler handler;

    /**
     * Static like bindSerial, so a change here applies to every instance.
     */
    private static int batchSize = 1;

    private boolean mFetchingFirmware;

    private Gson gson;
    /**
     * Connection and bind flags. connected and bindInProgress are read by the failure path to
     * decide logging.
     */
    private boolean connecting;
    private boolean connected;
    private boolean bindInProgress;
    private boolean isPwdSync;

    /**
     * Uploads the bind state read from the lock. The result reaches generalCallback only when
     * actionMode is 39; in any other mode it is dropped. onWrong is reported through onError, so
     * the caller does not see the two apart.
     */
    private void syncBindState(GetBindStateResponse stateResponse) {
        ApiRequests.uploadBindState(deviceId, stateResponse, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                //同步成功需要回调给API层
                if (actionMode == 39 && generalCallback != null) {
                    generalCallback.onSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                //同步失败需要回调给API层
                if (actionMode == 39 && generalCallback != null) {
                    generalCallback.onError(errorCode, msg);
                }
            }

            @Override
            public void onWrong(int wrongCode, String msg) {
                //同步失败需要回调给API层
                if (actionMode == 39 && generalCallback != null) {
                    generalCallback.onError(wrongCode, msg);
                }
            }
        });
    }


    /**
     * On success with non-null info, this method reports nothing itself, because
     * sendRoomInfoCommand carries on the flow. With null info, the bind-state command is sent
     * first when sendBindState is true, then error 6130 is reported. Request errors go to both
     * roomInfoCallback and generalCallback, so a caller that set both hears twice.
     */
    private void fetchRoomInfo(boolean sendBindState) {
        ApiRequests.fetchRoomInfoNew(deviceId, new HttpInterface.NetCallback<RoomInfoNew>() {
            @Override
            public void onSuccess(RoomInfoNew info) {
                Logger2.tag("LKBleManager").debug("get room info success" + info);
                if (info != null) {
                    sendRoomInfoCommand(info);
                } else {
                    if (sendBindState) {
                        sendGetBindStateCommand();
                    }
                    if (roomInfoCallback != null) {
                        roomInfoCallback.onError(6130, "room info null");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                Logger2.tag("LKBleManager").debug("get room info error");
                if (roomInfoCallback != null) {
                    roomInfoCallback.onError(errorCode, msg);
                }
                if (generalCallback != null) {
                    generalCallback.onError(errorCode, msg);
                }
            }

            @Override
            public void onWrong(int wrongCode, String msg) {
                Logger2.tag("LKBleManager").debug("get room info wrong");
                if (roomInfoCallback != null) {
                    roomInfoCallback.onError(wrongCode, msg);
                }
                if (generalCallback != null) {
                    generalCallback.onError(wrongCode, msg);
                }
            }
        });
    }

    /**
     * A successful upload chains straight into requestServerTime. Failures are reported only in
     * mode 39, matching syncBindState.
     */
    private void handleDeviceServer(GetDeviceServerResponse serverResponse) {
        ApiRequests.uploadDeviceService(deviceId, serverResponse, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                requestServerTime();
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (actionMode == 39 && generalCallback != null) {
                    generalCallback.onError(errorCode, msg);
                }
            }

            @Override
            public void onWrong(int wrongCode, String msg) {
                if (actionMode == 39 && generalCallback != null) {
                    generalCallback.onError(wrongCode, msg);
                }
            }
        });
    }

    /**
     * Each request takes a fresh id from the shared generator so replies can be matched to it.
     * lockMac must be set before this call. Its bytes come from String.getBytes, which uses the
     * platform default charset.
     */
    private void setNetLinkInfo(JsonArray jsonArray) {
        NetLinkRequestInfo info = new NetLinkRequestInfo();
        info.setMethod("set_net_link_info");
        info.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        NetLinkRequestInfo.NetLinkInfo info1 = new NetLinkRequestInfo.NetLinkInfo();
        info1.setNet_link_info(jsonArray);
        info.setParams(info1);

        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(info)));
    }


    /**
     * A payload arriving while no authHandler is set is dropped without any callback.
     */
    private void dispatchPayload(final BasePayload payload, final byte[] data) {
        if (authHandler != null) {
            authHandler.handleDeviceResponse(payload, data);
        }
    }

    /**
     * The cache is opened lazily and keyed by the current phone number, so entries removed here
     * belong to that account only. callback must not be null. An empty uuids array removes nothing
     * and still reports success.
     */
    @Override
    public void unbindLocks(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {
        if (bleKeyCache == null) {
            bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }
        List<String> list = Arrays.asList(uuids);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                bleKeyCache.remove(list.get(i));
            }
            callback.onSuccess();
        } else {
            callback.onError(5030, "清除指定缓存失败：传入uuids为空");
        }
    }

    /**
     * 处理短距离添加钥匙的结果
     */
    private void handleAddKeyResult(String uuid, BasePayloadDeviceActive payload, byte[] data) {
        // errCode stays 0 when params has no error_code or it cannot be read as an int. Such a
        // payload takes the success branch and the key is stored.
        int errCode = 0;
        try {
            Logger2.tag("LKBleManager").info("处理 添加钥匙结果 " + payload);
            errCode = payload.getParams().get("error_code").getAsInt();
        } catch (Exception e) {
            Logger2.tag("LKBleManager").info("处理 添加钥匙结果的params的 errcode_code 发生错误:" + e.getMessage());
        }
        if (errCode == 0) {
            PassThroughManager.setShortDistanceKey(uuid, payload, new PassThroughManager.ResultCallback() {
                @Override
                public void onResult(int code, String msg) {
                    // Success is reported as onSuccess(0, ...). Any nonzero code from
                    // setShortDistanceKey goes to onError unchanged.
                    Logger2.tag("LKBleManager").info("走到这了，马上回调了" + (generalCallback != null ? "true" : "false"));
                    if (code == 0) {
                        if (generalCallback != null) {
                            generalCallback.onSuccess(0, "shor distance add key success");
                        }
                    } else {
                        if (generalCallback != null) {
                            generalCallback.onError(code, msg);
                        }
                    }
                }
            });
        } else {
            if (generalCallback != null) {
                // The raw params JSON is passed as the error message, so the caller sees the
                // device's full reply.
                generalCallback.onError(errCode, payload.getParams().toString());
            }
        }
    }

    /**
     * Single failure path for every action. It picks the callback registered for the current
     * actionMode and passes errorCode with a short description. Modes not listed fall back to
     * generalCallback. The description defaults to the connect-failed text and changes only for
     * the disconnect code and 5051.
     */
    private void onDisconnectOrFail(final int errorCode) {
        Logger2.tag("LKBleManager").error("callbackDisconnectOrConnectFail, mActionMode: " + actionMode + " errorCode: " + errorCode);

        String errorDesc = "连接设备失败";
        if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT) {
            errorDesc = "连接已断开";
        } else if (errorCode == 5051) {
            errorDesc = "设备报错";
        }
        if (actionMode == 7) {
            // 没有网关绑定
            Logger2.tag("LKBleManager").error("无网关绑定失败");
            if (bindLockCallback != null) {
                bindLockCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 21 || actionMode == 23) {
            // 添加新指纹
            if (ackHandler != null) {
                Logger2.tag("LKBleManager").error("添加指纹失败");
                // 此处抛出 NullPointerException
                throw null;
            }
        } else if (actionMode == 3) {
            // 同步密码
            Logger2.tag("LKBleManager").error("同步密码失败");

            if (operatePwdCallback != null) {
                operatePwdCallback.onError(errorCode, errorDesc);

                // The flag is cleared before clearAllPasswords is called, so a failure raised
                // while clearing does not start another clear.
                if (isPwdSync) {
                    isPwdSync = false;
                    clearAllPasswords(context, uuid, operatePwdCallback);
                }
            }
        } else if (actionMode == 6) {
            // 同步历史记录
            Logger2.tag("LKBleManager").error("同步历史记录失败");
            if (historyCallback != null) {
                historyCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 12) {
            // 暗绑
            Logger2.tag("LKBleManager").error("暗绑失败");
            if (bindLockCallback != null) {
                if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT) {
                    // In mode 12 a disconnect is reported after 5000 ms through handler, while
                    // other errors are reported at once. bindLockCallback is read again when the
                    // delay ends, not captured now, so a callback swapped within those 5 s
                    // receives the error.
                    final String msg = errorDesc;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            bindLockCallback.onError(errorCode, msg);
                        }
                    }, 5000);
                } else {
                    bindLockCallback.onError(errorCode, errorDesc);
                }
            }
        } else if (actionMode == 1) {
            // 开锁
            Logger2.tag("LKBleManager").error("开锁失败");
            Logger2.tag("LKBleManager").error("mIsConnect = " + connected + "   mGeneralCallback = " + (generalCallback != null));

            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
                // Cleared after the first report so that a second failure event for the same open
                // cannot call the caller's onError again.
                generalCallback = null;
            }

            // The connection log is uploaded only for a disconnect that happens outside a bind. A
            // plain connect failure, or any failure during a bind, is not uploaded.
            if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT && !bindInProgress) {
                uploadLog("connectionLog - connect fail  -  actionMode = 1",
                        3, "连接门锁失败", // message
                        "connect fail -- onSuccess", "connect fail -- onError ", "connect fail -- onWrong "
                );
            }
        } else if (actionMode == 17) {
            // 连接设备
            Logger2.tag("LKBleManager").error("连接设备失败");
            if (connectCallback != null) {
                connectCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 11) {
            // 获取电量
            Logger2.tag("LKBleManager").error("获取电量失败");
            if (batteryCallback != null) {
                batteryCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 19) {
            // 同步时间
            Logger2.tag("LKBleManager").error("同步时间失败");
            if (actionCallback != null) {
                actionCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 43 || actionMode == 45) {
            // 添加人脸
            if (ackHandler != null) {
                Logger2.tag("LKBleManager").error("添加人脸失败");
                // 此处抛出 NullPointerException
                throw null;
            }
        } else if (actionMode == 37) {
            // 新 ota
            if (upgradeSender != null && !upgradeSender.isFinished()) {
                Logger2.tag("LKBleManager").error("新ota失败");
                upgradeSender.notifyError(errorCode, errorDesc);
            }
        } else if (actionMode == 38) {
            if (cancelOtaCallback != null) {
                cancelOtaCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 5 || actionMode == 4 || actionMode == 20) {
            // 密码操作
            Logger2.tag("LKBleManager").error("密码操作失败");
            if (operatePwdCallback != null) {
                operatePwdCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 24) {
            // 更新指纹
            Logger2.tag("LKBleManager").error("更新指纹失败");
            if (fpCallback != null) {
                fpCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 22) {
            // 删除指纹
            Logger2.tag("LKBleManager").error("删除指纹失败");
            if (fpCallback != null) {
                fpCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 25) {
            // 获取指纹列表
            Logger2.tag("LKBleManager").error("获取指纹列表失败");
            if (fpCallback != null) {
                fpCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 46) {
            // 更新人脸
            Logger2.tag("LKBleManager").error("更新人脸失败");
            if (faceCallback != null) {
                faceCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 44) {
            // 删除人脸
            Logger2.tag("LKBleManager").error("删除人脸失败");
            if (faceCallback != null) {
                faceCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 51) {
            Logger2.tag("LKBleManager").error("取消nfc添加失败");
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 50) {
            Logger2.tag("LKBleManager").error("nfc添加失败");
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 49) {
            Logger2.tag("LKBleManager").error("配网失败");
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 47) {
            // 获取人脸列表
            Logger2.tag("LKBleManager").error("获取人脸列表失败");
            if (faceCallback != null) {
                faceCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 42) {
            // 批量处理
            Logger2.tag("LKBleManager").error("批量处理失败");
            if (faceCallback != null) {
                faceCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 29) {
            // 获取电量
            Logger2.tag("LKBleManager").error("获取电量失败");
            if (batteryCallback != null) {
                batteryCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 30) {
            // 更新蓝牙钥匙
            Logger2.tag("LKBleManager").error("更新蓝牙钥匙失败");
            if (keyListCallback != null) {
                keyListCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 15) {
            // ota 获取版本号
            Logger2.tag("LKBleManager").error("ota 获取版本号失败" + mFetchingFirmware);
            // The first failure in mode 15 is only logged. After it the flag is true, so later
            // failures in mode 15 are forwarded to upgradeSender.
            if (mFetchingFirmware && upgradeSender != null) {
                upgradeSender.notifyError(errorCode, errorDesc);
            }
            mFetchingFirmware = true;
        } else if (actionMode == 31) {
            // 同步版本号
            Logger2.tag("LKBleManager").error("同步版本号失败");
            if (firmwareCallback != null) {
                firmwareCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 28) {
            // 离线开门
            Logger2.tag("LKBleManager").error("离线开门失败");
            if (offlineOpenCallback != null) {
                offlineOpenCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 32) {
            // 获取配置
            Logger2.tag("LKBleManager").error("获取配置失败");
            if (configCallback != null) {
                configCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 33) {
            // 下发配置
            Logger2.tag("LKBleManager").error("下发配置失败");
            if (configCallback != null) {
                configCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 35) {
            Logger2.tag("LKBleManager").error("同步nfc列表到服务器失败");
            if (nfcCallback != null) {
                nfcCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 48) {
            Logger2.tag("LKBleManager").error("同步nfc黑名单列表到服务器失败");
            if (nfcCallback != null) {
                nfcCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 34) {
            Logger2.tag("LKBleManager").error("下发nfc列表到锁失败");
            if (nfcCallback != null) {
                nfcCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 36) {
            // 透传指令
            if (authHandler != null) {
                Logger2.tag("LKBleManager").error("透传指令失败");
                authHandler.handleError(errorCode, errorDesc);
            }
        } else if (actionMode == 40) {
            //绑定nb门锁
            Logger2.tag("LKBleManager").error("绑定NB门锁失败");
            if (bindStateCallback != null) {
                bindStateCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 41) {
            //发送卡房信息
            Logger2.tag("LKBleManager").error("发送卡房信息失败");
            if (roomInfoCallback != null) {
                roomInfoCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 27) {
            Logger2.tag("LKBleManager").error("删除蓝牙钥匙失败");
            if (deleteCallback != null) {
                deleteCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 52) {
            Logger2.tag("LKBleManager").error("添加密码addPwd2Lock失败");
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 53) {
            Logger2.tag("LKBleManager").error("添加密码addFP2Lock失败");
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
            }
        } else if (actionMode == 54) {
            Logger2.tag("LKBleManager").error("添加密码addFace2Lock失败");
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
            }
        } else {
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
            }
        }
    }
}
