package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Message;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BaseOptionInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.GetNFCListRsp;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BLE单例管理器。蓝牙操作单例类。
 *
 * 这个类是一个单例类，提供了静态方法来获取唯一的实例。
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {

    private String logTag = "YDBleManager";

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;

    private static LegacyOperatorFactory instance = null;

    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.HistoryCallback historyCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OperateNFCCallback nfcCallback = null;

    private YDBleCallback.GeneralCallback bindNbCallback = null;
    private YDBleCallback.GeneralCallback bindNbCallback2 = null;

    private int attemptCount = 0;

    private Timer scanTimer = null;
    private TimerTask scanTimerTask = null;

    private int actionMode = 0;

    private int connectCount = 0;
    private int connectCount2 = 0;
    private boolean connecting = false;

    FpTemplateCommandSession connectTask;

    //连接相关
    private List<ScanDeviceInfo> scanDeviceList = new ArrayList<ScanDeviceInfo>();

    public String deviceId = "";
    private String lockUuid = "";
    private String transKey = "";
    public String encryptKey;
    private String sessionToken;
    private String sessionSecret;

    private String extraInfo;
    private int extraCode;
    private byte[] extraData;

    private static DeviceInfoManager keyStore;


    private LockConfigInfo lockConfig;
    private FingerPrintInfo fingerPrintInfo;
    private static int bleState;
    private static int actionStep = 1;

    private int usedCount = 0;

    private ArrayList<OpenDoorHistoryInfo> openDoorHistories = new ArrayList<>();
    private ArrayList<WarnHistoryInfo> warnHistoryList = new ArrayList<>();
    private ArrayList<LockNFCInfo> nfcCards = new ArrayList<>();

    private ArrayList<FingerPrintInfo> fpList = new ArrayList<>();

    private long historyLatestTime = 0;

    private boolean isMacFound = false;

    // 直连模式：不启动定时扫描
    private boolean apiInProgress;

    FirmwareUpdateNewApiWorker commandCallbackHandler;


    // 是否使用新协议。
    private boolean isNewProtocol;

    private BleKeyInfo bleKeyInfo;

    private UpdateBlekeyInfo updateBleKeyInfo;


    private static int fp_index = 1;
    private static String fp_op_token = "";


    /**
     * 激活NB指令
     */
    private void activateNb() {
        ApiRequests.submitPlainRequest(deviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger2.tag(logTag).debug((Object) "发送nb激活指令给服务器成功");
                // The server result reaches generalCallback2 only in action mode 39. In other
                // modes it is only logged.
                if (actionMode == 39 && generalCallback2 != null) {
                    generalCallback2.onSuccess();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.tag(logTag).debug((Object) "发送nb激活指令给服务器失败");
                if (actionMode == 39 && generalCallback2 != null) {
                    generalCallback2.onError(code, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(logTag).debug((Object) "发送nb激活指令给服务器失败");
                if (actionMode == 39 && generalCallback2 != null) {
                    generalCallback2.onError(code, msg);
                }
            }
        });
    }



    private void sendSignature() {
        // The session token and secret must be set on the handler before it sends. With no handler
        // nothing happens.
        if(commandCallbackHandler!=null) {
            commandCallbackHandler.setSessionKeys(this.sessionToken, this.sessionSecret);
        }
    }


    private void sendSaveFingerPrint() {
        Logger2.tag(this.logTag).info("发送sendSaveFingerPrintCommand");
        // The save-fingerprint command exists only in the new protocol. On the legacy protocol no
        // bytes are sent.
        if(this.isNewProtocol) {
            sendBytes(BleCommandBuilder.buildSaveFingerprintCommand(this.sessionToken, this.sessionSecret, 31, fingerPrintInfo));
        }
    }


    private void requestLockConfig() {
        Logger2.tag(this.logTag).info("发送 请求配置 命令");
        sendBytes(BleCommandBuilder.buildLockConfigCommand(this.lockConfig, this.sessionToken, this.sessionSecret));
    }


    private void requestVersion() {
        Logger2.tag(this.logTag).info("发送 请求版本号 命令");
        String byteString;
        HashMap map = new HashMap<>();

        // The version request is command 0x06 with an empty payload map. The new protocol signs it
        // with the session token and secret, the legacy one with lockUuid and transKey.
        if(this.isNewProtocol) {
            byteString = BleCommandBuilder.buildDoorDataCommand(this.sessionToken, this.sessionSecret, 0x06, map);
        } else {
            byteString = BleCommandBuilder.buildNamedDataCommand(this.lockUuid, this.transKey, 0x06, map);
        }

        sendBytes(byteString);
    }


    private void sendUpdateBleKey() {
        // As with fingerprints, the key update is sent only under the new protocol.
        if(this.isNewProtocol) {
            sendBytes(BleCommandBuilder.buildUpdateBleKeyCommand(this.updateBleKeyInfo, this.sessionToken, this.sessionSecret));
        }
    }

    private void requestHistory() {
        long historyReqTimestamp = 0;
        // A latest time of 0 means the server has no history yet, so the request starts from a
        // fixed early date. Otherwise milliseconds are cut to seconds, for example
        // 1,500,000,000,000 ms becomes 1,500,000,000.
        if (historyLatestTime == 0) {
            historyReqTimestamp = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
        } else {
            historyReqTimestamp = historyLatestTime / 1000;
        }
        Logger2.tag(this.logTag).info("服务器最新历史记录时间 mHistoryLatestTime is: " + historyLatestTime);

        // The computed timestamp is only passed on by the legacy branch. The new protocol moves to
        // step 6 instead.
        if(this.isNewProtocol) {
            dispatchStep(6);
        } else {
            this.ensureTransKey(1, historyReqTimestamp);
        }
    }

    /**
     * 上传房间信息到服务器
     */
    private void uploadRoomInfo() {
        ApiRequests.uploadRoomInfo(deviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger2.tag(logTag).debug((Object) "set room info success");
                // The outcome of the room upload is reported through bindNbCallback2, not
                // bindNbCallback.
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onSuccess();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.tag(logTag).debug((Object) "set room info error");
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onError(code, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(logTag).debug((Object) "set room info wrong");
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onError(code, msg);
                }
            }
        });
    }



    /**
     * 将会话密钥交给连接任务并启动
     */
    private void dispatchConnectTask() {
        // Keys are handed over before start so the task has them from its first command. A null
        // task is skipped.
        if (connectTask != null) {
            connectTask.setSessionKeys(this.sessionToken, this.sessionSecret);
            connectTask.start();
        }
    }


    /*
     * ******************************************
     * 	蓝牙操作逻辑相关
     * *****************************************
     */

    /**
     * 开始扫描
     */
    private void startLeScanning() {
        Logger2.tag(this.logTag).verbose("-----------------开启扫描------------------");
        Logger2.tag(this.logTag).verbose("BleAdapter is empty?" + (this.bluetoothAdapter == null));
        Logger2.tag(this.logTag).verbose("this hash :" + this.toString());
        // The LE scan is started only when the adapter reports STATE_ON. Any other state skips the
        // scan silently, but message 102 is still scheduled below.
        if (this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            try {
                this.bluetoothAdapter.startLeScan(this);
            } catch (Exception e) {
                Logger2.tag(this.logTag).info("ble scan exception");
                onConnectError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
            }
        }
        Logger2.tag(this.logTag).verbose("mIsDirectConnect:" + this.apiInProgress);
        // Message 102 follows 1000 ms after each scan start, but only when not in direct mode.
        if (!apiInProgress) {
            Message msg = new Message();
            msg.what = 102;
            handler.sendMessageDelayed(msg, 1000);
        }
    }


    /**
     * 开启扫描任务
     */
    private void startScanTask() {
        Logger2.tag(this.logTag).verbose("-----------------开启扫描任务------------------");
        scanDeviceList.clear();

        // In direct mode a single message 100 is posted and no timer runs. Otherwise a timer posts
        // 100 at once and then every 3000 ms.
        if (this.apiInProgress) {
            isMacFound = false;
            handler.sendEmptyMessage(100);
        } else {
            if (this.scanTimer == null) {
                this.scanTimer = new Timer();
            }
            // The old task is cancelled first, so the shared timer never drives two periodic
            // tasks.
            if (scanTimerTask != null) {
                scanTimerTask.cancel();
                scanTimerTask = null;
            }
            scanTimerTask = new TimerTask() {

                @Override
                public void run() {
                    if (handler != null) {
                        handler.sendEmptyMessage(100);
                    }
                }
            };
            this.scanTimer.scheduleAtFixedRate(scanTimerTask, 0, 3000);
        }

        // Message 101 is posted in both modes, 30000 ms after the scan task starts.
        Message msg = new Message();
        msg.what = 101;
        handler.sendMessageDelayed(msg, 30000);

    }


    /**
     * 停止扫描
     */
    private void stopLeScanning() {
        Logger2.tag(this.logTag).verbose("-----------------停止扫描------------------");
        // A missing or disabled adapter is only logged here; no error is reported to the caller.
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled())
        {
            Logger2.tag(this.logTag).info("BluetoothAdapter is disable.");
        }
        else {
            try {

                // Classic discovery is cancelled as well as the LE scan.
                if (this.bluetoothAdapter.isDiscovering()) {
                    this.bluetoothAdapter.cancelDiscovery();
                }
                this.bluetoothAdapter.stopLeScan(this);
                Logger2.tag(this.logTag).info("BleTouchService stop ble scan");

            } catch (Exception e) {
                Logger2.tag(this.logTag).info("ble cancel discovery exception");
                this.onConnectError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
            }
        }

    }


    /**
     * 停止扫描任务
     */
    private void stopScanTask() {
        Logger2.tag(this.logTag).verbose("-----------------停止扫描任务------------------");
        // A cancelled Timer cannot schedule again, so it is set to null here and startScanTask
        // builds a new one next time.
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer.purge();
            this.scanTimer = null;
        }
        // Only messages 100 and 101 are removed here. A pending 102 posted by startLeScanning is
        // not.
        handler.removeMessages(100);
        handler.removeMessages(101);
    }


    /**
     * 更新操作历史记录完成
     */
    private void uploadHistoryDone() {
        Logger2.tag(this.logTag).info("上传开门历史记录成功,通知服务器上传历史记录结束");
        long now = System.currentTimeMillis();
        // The current time in milliseconds is sent as the sync point.
        ApiRequests.fetchOpenDoorHistorySince(deviceId, now, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo data) {
                Logger2.tag(logTag).info("upload history completed");
                // The reported counts are the sizes of the locally collected open-door and warning
                // lists; the server's response body is not read.
                historyCallback.onSuccess(openDoorHistories.size(), warnHistoryList.size());
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.tag(logTag).info("upload history: inform server failed");
                historyCallback.onError(code, "更新历史失败");
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(logTag).info("upload history: inform server failed");
                historyCallback.onError(code, "更新历史失败");
            }
        });
    }



    /**
     * 从服务器获取最新蓝牙Key
     */
    private void fetchBleKey() {
        ApiRequests.fetchBleKeyInfo(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
            @Override
            public void onSuccess(BleKeyInfo result) {
                if (result != null) {
                    String encryptKey;
                    BleKeyInfo bleKeyInfo;
                    Logger2.tag(logTag).info("从服务器上获取到蓝牙钥匙");
                    // Token and AES secret arrive encrypted and are decrypted with encryptKey
                    // before use. The field, the used count and the stored key are updated only
                    // after both decrypts succeed, so a throw leaves the previous key in place.
                    try {
                        encryptKey = LegacyOperatorFactory.this.encryptKey;
                        bleKeyInfo = result;
                        bleKeyInfo.setToken(AesUtil.decrypt(bleKeyInfo.getToken(), encryptKey));
                        bleKeyInfo.setAesSecret(AesUtil.decrypt(bleKeyInfo.getAesSecret(), encryptKey));
                        LegacyOperatorFactory.this.bleKeyInfo = bleKeyInfo;

                        // 使用服务器返回的used字段更新本地用量值。
                        LegacyOperatorFactory.this.usedCount = bleKeyInfo.getUsed();
                        keyStore.saveBleKey(bleKeyInfo);

                        Logger2.tag(logTag).info("重置蓝牙钥匙result.getUsed() :"+bleKeyInfo.getUsed());
                    } catch (Exception e) {
                    }
                }
            }

            // Server failures here reach no callback; the current bleKeyInfo stays as it was.
            @Override
            public void onError(int code, String msg) {

            }

            @Override
            public void onWrong(int code, String msg) {

            }
        });

    }

    /**
     * 更新指纹状态（当前要操作的指纹）
     */
    private void updateFingerPrint() {
        // actionStep values 1 to 4 each set their own state and operation pair with stage 3. Any
        // other step leaves those fields unchanged but still uploads.
        if (actionStep == 1) {
            fingerPrintInfo.setFp_state(2);
            fingerPrintInfo.setOperation(5);
            fingerPrintInfo.setOperation_stage(3);
        } else if (actionStep == 2) {
            fingerPrintInfo.setFp_state(5);
            fingerPrintInfo.setOperation(4);
            fingerPrintInfo.setOperation_stage(3);
        } else if (actionStep == 3) {
            fingerPrintInfo.setFp_state(2);
            fingerPrintInfo.setOperation(3);
            fingerPrintInfo.setOperation_stage(3);
        } else if (actionStep == 4) {
            fingerPrintInfo.setFp_state(1);
            fingerPrintInfo.setOperation(2);
            fingerPrintInfo.setOperation_stage(3);
        }
        // The server record is keyed by fp_id, which is filled from the local id before upload.
        fingerPrintInfo.setFp_id(fingerPrintInfo.getId());

        Logger2.tag(logTag).verbose("update fp :" + new Gson().toJson(fingerPrintInfo));
        ApiRequests.updateFingerprint(deviceId, fingerPrintInfo, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (fpCallback != null) {
                    // Success here is reported as progress 6046, not as a final success, so the
                    // operation continues.
                    fpCallback.onProgress(6046, "更新指纹状态到服务器成功");
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (fpCallback != null) {
                    fpCallback.onError(code, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                if (fpCallback != null) {
                    fpCallback.onError(code, msg);
                }
            }
        });
    }


    /**
     * 从服务器获取指纹列表后，和锁上的指纹列表进行对比
     */
    private void syncFingerPrintList() {
        ApiRequests.fetchFingerprintList(deviceId, new HttpInterface.NetCallback<List<FingerPrintInfo>>() {
            @Override
            public void onSuccess(List<FingerPrintInfo> result) {
                if (result != null) {
                    FingerPrintInfo fp;
                    FingerPrintInfo fpInfo;
                    int j;
                    int hasFound;
                    List<FingerPrintInfo> updateFpList = new ArrayList();
                    for (int i = 0; i < fpList.size(); i++) {
                        fpInfo = fpList.get(i);
                        hasFound = 0;
                        for (j = 0; j < result.size(); j++) {
                            fp = result.get(j);
                            // Lock entries are matched to server entries by id. On a match, the
                            // lock's fp state and permission are copied onto the server object,
                            // and that object takes the lock entry's place in the upload list.
                            // Server entries with no matching lock entry are left out, so the list
                            // keeps the length and order of fpList.
                            if (fpInfo.getId() == fp.getId()) {
                                hasFound = 1;
                                fp.setFp_state(fpInfo.getFp_state());
                                fp.setPermission(fpInfo.getPermission());
                                fpInfo = fp;
                                break;
                            }
                        }
                        // A lock fingerprint unknown to the server gets the default name "指纹" plus
                        // its id, with operation 1 and stage 3.
                        if (hasFound == 0) {
                            fpInfo.setName("指纹" + fpInfo.getId());
                            fpInfo.setOperation(1);
                            fpInfo.setOperation_stage(3);
                        }
                        updateFpList.add(fpInfo);
                    }

                    LegacyOperatorFactory.this.uploadFingerprintList(updateFpList);
                } else {
                    // With no server list, every lock fingerprint is treated as unknown. fpList
                    // itself is changed and uploaded rather than a copy.
                    for (int i = 0; i < fpList.size(); i++) {
                        BaseOptionInfo fp = fpList.get(i);
                        fp.setName("指纹" + fp.getId());
                        fp.setOperation(1);
                        fp.setOperation_stage(3);
                    }
                    LegacyOperatorFactory.this.uploadFingerprintList(fpList);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Failures while fetching the fingerprint list are reported as progress 6021, not
                // as errors.
                if (fpCallback != null) {
                    fpCallback.onProgress(6021, code + "-" + msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                if (fpCallback != null) {
                    fpCallback.onProgress(6021, "同步指纹列表到服务器失败");
                }
            }
        });
    }



    /**
     * 单例对象。
     */
    public static LegacyOperatorFactory getInstance() {
        // Double-checked locking, so only the first caller pays for the class lock and creation
        // happens once.
        if (instance == null) {
            synchronized (LegacyOperatorFactory.class) {
                if (instance == null) {
                    instance = new LegacyOperatorFactory();
                }
            }
        }
        return instance;
    }


    /**
     * 从服务器获取NFC列表后，和锁上的NFC列表进行对比
     */
    private void fetchNfcList() {
        Logger2.tag(this.logTag).info("getNFCListFromServer: mActionMode = " + this.actionMode);
        // Runs only in action mode 35. In any other mode nothing is requested and no NFC callback
        // fires.
        if (this.actionMode == 35) {
            ApiRequests.fetchNfcList(deviceId, new HttpInterface.NetCallback<GetNFCListRsp>() {
                @Override
                public void onSuccess(GetNFCListRsp result) {
                    List<LockNFCInfo> nfcList;
                    LockNFCInfo nfc;
                    LockNFCInfo nfcInfo;
                    int j;
                    int hasFound;
                    Logger2.tag(logTag).info("getNFCListFromServer: onSuccess" + result);
                    List<LockNFCInfo> serverNfcCards = result.getCards();
                    if (serverNfcCards != null) {
                        nfcList = new ArrayList();
                        for (int i = 0; i < nfcCards.size(); i++) {
                            //nfcInfo 来自锁上的列表，nfc 来自服务器返回的列表。
                            nfcInfo = nfcCards.get(i);
                            hasFound = 0;
                            for (j = 0; j < serverNfcCards.size(); j++) {
                                nfc = serverNfcCards.get(j);
                                // Same merge as for fingerprints: the server object wins, but
                                // status, permission and card type come from the lock. Server
                                // cards the lock does not report are dropped.
                                if (nfcInfo.getId() == nfc.getId()) {
                                    hasFound = 1;
                                    //将锁上的状态复制到服务器返回的成员。
                                    nfc.setStatus(nfcInfo.getStatus());
                                    nfc.setPermission(nfcInfo.getPermission());
                                    nfc.setCard_type(nfcInfo.getCard_type());
                                    nfcInfo = nfc;
                                    break;
                                }
                            }
                            if (hasFound == 0) {
                                nfcInfo.setName("NFC" + nfcInfo.getId());
                                nfcInfo.setOperation(1);
                                nfcInfo.setOperation_stage(3);
                            }
                            nfcList.add(nfcInfo);
                        }
                        uploadNfcListToServer(nfcList);
                    } else {
                        for (int i = 0; i < nfcCards.size(); i++) {
                            nfcInfo = nfcCards.get(i);
                            nfcInfo.setName("NFC" + nfcInfo.getId());
                            nfcInfo.setOperation(1);
                            nfcInfo.setOperation_stage(3);
                        }
                        uploadNfcListToServer(nfcCards);
                    }
                }


                @Override
                public void onError(int code, String msg) {
                    Logger2.tag(logTag).info("getNFCListFromServer: onError" + msg);
                    if (nfcCallback != null) {
                        // NFC fetch failures go to onError with the fixed code 6062, with the
                        // server code folded into the message.
                        nfcCallback.onError(6062, code + "-" + msg);
                    }
                }

                @Override
                public void onWrong(int code, String msg) {
                    Logger2.tag(logTag).info("getNFCListFromServer: onWrong" + msg);
                    if (nfcCallback != null) {
                        nfcCallback.onError(6062, "同步NFC列表到服务器失败");
                    }
                }
            });
        }

    }

    /**
     * 获取扫描到 RSSI值最大的设备
     *
     * @return 扫描到 RSSI值最大的设备
     */
    private BluetoothDevice getStrongestDevice() {
        // An empty or null scan list returns null. Ties keep the first device seen, because only a
        // strictly larger RSSI replaces it.
        if (scanDeviceList == null || scanDeviceList.size() == 0) {
            Logger2.tag(this.logTag).info("mScanDeviceList is null");
            return null;
        }
        int maxRssi = scanDeviceList.get(0).getRssi();
        BluetoothDevice maxDevice = scanDeviceList.get(0).getBleDevice();
        for (ScanDeviceInfo dev : scanDeviceList) {
            if (maxRssi < dev.getRssi()) {
                maxRssi = dev.getRssi();
                maxDevice = dev.getBleDevice();
            }
        }
        Logger2.tag(this.logTag).info("Max rssi device is:" + maxDevice);
        return maxDevice;
    }

    /**
     * 从服务器获取房间信息
     */
    private void fetchRoomInfo() {
        ApiRequests.fetchRoomInfo(deviceId, new HttpInterface.NetCallback<RoomInfo>() {
            @Override
            public void onSuccess(RoomInfo data) {
                Logger2.tag(logTag).debug((Object) ("get room info success" + data));
                // A non-null room info is passed to sendRoomInfo. A null body is reported as error
                // 6130.
                if (data != null) {
                    sendRoomInfo(data);
                } else {
                    bindNbCallback2.onError(6130, "room info null");
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.tag(logTag).debug((Object) "get room info error");
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onError(code, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(logTag).debug((Object) "get room info wrong");
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onError(code, msg);
                }
            }
        });

    }


}
