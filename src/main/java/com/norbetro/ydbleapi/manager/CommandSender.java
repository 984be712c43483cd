package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BatchOptionKeyInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.request.BatchOptKeyRequestInfo;
import com.norbetro.ydbleapi.response.SyncKeyListResponse;
import com.norbetro.ydbleapi.response.SyncKeyListResponseNFC;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instances are created only inside this class, since the constructor is private. It receives LE
 * scan results itself and drives scanning, connecting and server sync through the handler below.
 * Static fields are shared by every instance.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, EncryptedDataCommand {
    public static int maxConnectRetries = 20;
    private static int configSerial = -1;
    private static int bindSerial = -1;
    private static int pwdSlot;
    private static int operateMode;
    private static int deleteIndex;
    private static int sSetType;
    private static int fpTemplateType = 1;
    private static int batchSize = 1;
    private static DeviceInfoManager bleKeyStore;
    private static CommandSender instance;
    private static BleApiClient httpClient = new BleApiClient();
    private FingerPrintInfo fingerPrintInfo;
    private FaceInfo faceInfo;
    private BluetoothGattService gattService;
    private String lockMac;
    private String connectedAddress;
    LockDataHandler dataHandler;
    private boolean deviceFound;
    UpgradeSender upgradeSender;
    private boolean isDirectConnect;
    LockCommandHelper commandHelper;
    private int packetCount;
    private DiskCache bleKeyCache;
    private BleKeyInfo cachedKeyInfo;
    private boolean keyUpdatePending;
    private UpdateBlekeyInfo keyUpdateInfo;
    private BatchOptionKeyInfo batchKeyInfo;
    private String lockSerial;
    public String secretKey;
    public String lockModel;
    private String keyCacheName;
    private int cacheBleUsed;
    private boolean isPwdSync;
    private byte[] lastResponseBytes;
    private boolean mFetchingFirmware;
    private String errorMessage;
    private boolean batteryQuery;
    private LockConfigInfo lockConfig;
    private boolean needReconnect;
    private BleKeyInfo bleKeyInfo;
    private BatchOptKeyRequestInfo batchKeyRequest;
    private byte[] aesKey;
    private String bleMac;
    private Map<String, Object> extraParams;
    private String lockAlias;
    private boolean encrypted;
    private String hardwareVersion;
    private String firmwareVersion;
    private String adminCode;
    private String wifiPassword;
    private final String tag = "LKBleManager";
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    public Context context = null;
    private YDBleCallback.BindLockCallback bindLockCallback = null;
    private YDBleCallback.GeneralCallback generalCallback = null;
    private YDBleCallback.OperatePwdCallback operatePwdCallback = null;
    private YDBleCallback.HistoryCallback historyCallback = null;
    private YDBleCallback.matchLockCallback matchLockCallback = null;
    private YDBleCallback.GeneralCallback batteryCallback = null;
    private YDBleCallback.GeneralCallback bindCallback = null;
    private YDBleCallback.GeneralCallback connectCallback = null;
    private YDBleCallback.GeneralCallback bindCallback2 = null;
    private YDBleCallback.GeneralCallback actionCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OperateFaceCallback faceCallback = null;
    private YDBleCallback.GeneralCallback cancelOtaCallback = null;
    private YDBleCallback.GeneralCallback keyListCallback = null;
    private YDBleCallback.GeneralCallback deleteCallback = null;
    private YDBleCallback.GeneralCallback readCallback = null;
    private YDBleCallback.GeneralCallback bindStateCallback = null;
    private YDBleCallback.GeneralCallback configCallback = null;
    private YDBleCallback.OperateNFCCallback nfcCallback = null;
    private YDBleCallback.GeneralCallback firmwareCallback = null;
    private YDBleCallback.GeneralCallback roomInfoCallback = null;
    private Timer mTimer = null;
    private TimerTask timerTask = null;
    private int connectStep = 0;
    private BluetoothDevice bluetoothDevice = null;
    private int connectRetries = 0;
    private int connectRetries2 = 0;
    private boolean bindInProgress = false;
    /**
     * scanResults and scannedAddresses are always cleared together when a scan task starts.
     */
    private List<ScanDeviceInfo> scanResults = new ArrayList<>();
    private List<String> scannedAddresses = new ArrayList<>();
    public String deviceId = "";
    private String uuid = "";
    private String deviceCode = "";
    private ArrayList<Integer> indexList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> passwordList = new ArrayList<>();
    private List<List<String>> nfcLists = new ArrayList<>();
    private List<List<String>> blackNfcLists = new ArrayList<>();
    private List<List<Long>> fingerLists = new ArrayList<>();
    private List<List<Long>> faceLists = new ArrayList<>();
    private List<List<Long>> timeLists = new ArrayList<>();
    private List<String> historyRecords = new ArrayList<>();
    private LockPasswordInfo passwordInfo = null;
    private long historyLatestTime = 0L;
    private boolean delPwdFlag = false;
    private String lockName = "";
    private long connectStart = 0L;
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private boolean connecting = false;
    private boolean connected = false;
    private BluetoothDevice connectingDevice = null;
    private boolean authenticated = false;
    private String sessionId = "";
    private int maxRetryCount = 2;
    private int mtu = 0;
    /**
     * 20 bytes is the payload of the default 23-byte ATT MTU less its 3-byte header. mtu stays 0
     * until a value is stored.
     */
    private int mtuPayload = 20;
    private int historySyncType = 1;
    private int pageSize = 100;
    private Gson gson = new Gson();
    private long lastOperateTime = 0L;
    /**
     * Bound to the main looper so every step below runs on the main thread, including scans
     * triggered from the Timer thread. Codes: 100 start scan, 101 end the whole scan, 102/109
     * check the last burst, 103 query device, 104 connect timeout, 105 connect, 106 session key,
     * 113 discover services, 129 reconnect, 130 disconnect and rescan, 131 next upgrade chunk.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            // 109 and 113 are routed before the switch, and 129-131 are handled in the nested
            // switch under its default. Unknown codes are ignored.
            if (what != 109) {
                if (what != 113) {
                    switch (what) {
                        case 100:
                            CommandSender.this.startLeScan();
                            break;
                        case 101:
                            CommandSender.this.stopLeScan();
                            CommandSender.this.stopScanTask();
                            Logger2.get("LKBleManager").debug("MSG_STOP_SCAN_BLE_DEVICE\u8d70\u4e86");
                            CommandSender.this.callbackScanTimeout();
                            break;
                        case 102:
                            Logger2.get("LKBleManager").debug("MSG_SCAN_BLE_TIMEOUT\u8d70\u4e86");
                            CommandSender.this.stopLeScan();
                            CommandSender.this.checkScanResult2();
                            break;
                        case 103:
                            CommandSender.this.queryDeviceInfo(CommandSender.this.context, CommandSender.this.uuid);
                            break;
                        case 104:
                            // connect timeout: give up if the connection is still pending
                            if (!CommandSender.this.connected && CommandSender.this.connectStep == 1) {
                                CommandSender.this.release();
                                if (CommandSender.this.generalCallback != null) {
                                    CommandSender.this.generalCallback.onError(
                                            Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED,
                                            "\u8fde\u63a5\u8bbe\u5907\u5931\u8d25");
                                }
                                CommandSender.this.generalCallback = null;
                            }
                            // Clears every pending timeout, including after a successful connect,
                            // so a stale 104 cannot fire later.
                            CommandSender.this.handler.removeMessages(104);
                            break;
                        case 105:
                            CommandSender.this.startConnect();
                            break;
                        case 106:
                            CommandSender.this.getSessionKeyFromServer(1, CommandSender.this.connectedAddress);
                            break;
                        default:
                            switch (what) {
                                case 129:
                                    CommandSender.this.reconnect();
                                    break;
                                case 130:
                                    CommandSender.this.disconnectGatt();
                                    CommandSender.this.startScanTask();
                                    break;
                                case 131:
                                    Logger2.get("LKBleManager")
                                            .debug("the upgrade package is being sent until this phase of sending is complete.");
                                    UpgradeSender sender = CommandSender.this.upgradeSender;
                                    if (sender != null) {
                                        sender.sendNextData();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                } else {
                    Logger2.get("LKBleManager").log((Object) ("MSG_DISCOVER_SERVER-------code: " + message.what
                            + ", mCurGatt: " + String.valueOf(CommandSender.this.gatt)));
                    // The delayed message may run after gatt has been released, so a null gatt is
                    // skipped.
                    if (CommandSender.this.gatt != null) {
                        CommandSender.this.gatt.discoverServices();
                    }
                }
            } else {
                CommandSender.this.stopLeScan();
                CommandSender.this.checkScanResult2();
                Logger2.get("LKBleManager").debug("MSG_SCAN_BLE_CHECK_RESULT\u8d70\u4e86");
            }
        }
    };

    private CommandSender() {
    }

    /**
     * Starts one LE scan burst. A null adapter reports -1 and schedules no check. An adapter that
     * is not on starts no scan, but still schedules the check in non-direct mode.
     */
    private void startLeScan() {
        Logger2.get("LKBleManager").info("-----------------\u5f00\u542f\u626b\u63cf------------------");
        Logger2.get("LKBleManager").info("BleAdapter is empty? = " + (bluetoothAdapter == null));
        Logger2.get("LKBleManager").info("this hash :" + toString());
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            notifyError(-1, "\u84dd\u7259\u9002\u914d\u5668\u4e3a\u7a7a");
            return;
        }
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            try {
                bluetoothAdapter.startLeScan(this);
            } catch (Exception e) {
                Logger2.get("LKBleManager").debug("ble scan exception");
                // A scan that throws is reported as a failed connection.
                onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
            }
        }
        Logger2.get("LKBleManager").info("mIsDirectConnect:" + isDirectConnect);
        // In non-direct mode each burst is stopped and evaluated after 1 s through message 102.
        if (!isDirectConnect) {
            Message message = new Message();
            message.what = 102;
            handler.sendMessageDelayed(message, 1000L);
        }
    }

    /**
     * Clears earlier results, then either scans once (direct mode) or repeats a scan every 3 s
     * starting now. Either way, a 101 after 30 s ends the scan and reports a timeout unless
     * stopScanTask removes it first. In non-direct mode that is about 10 bursts, each checked 1 s
     * after it starts.
     */
    private void startScanTask() {
        Logger2.get("LKBleManager").info("-----------------\u5f00\u542f\u626b\u63cf\u4efb\u52a1------------------");
        scanResults.clear();
        scannedAddresses.clear();
        if (isDirectConnect) {
            deviceFound = false;
            handler.sendEmptyMessage(100);
        } else {
            if (mTimer == null) {
                mTimer = new Timer();
            }
            // Cancels any earlier task so only one periodic scan runs on the shared Timer.
            TimerTask task = timerTask;
            if (task != null) {
                task.cancel();
                timerTask = null;
            }
            TimerTask scanTask = timerTask = new TimerTask() {
                @Override
                public void run() {
                    // run() executes on the Timer's thread, so the scan is posted to the
                    // main-thread handler instead of being started here.
                    if (handler != null) {
                        handler.sendEmptyMessage(100);
                    }
                }
            };
            mTimer.scheduleAtFixedRate(scanTask, 0L, 3000L);
        }
        Message message = new Message();
        message.what = 101;
        handler.sendMessageDelayed(message, 30000L);
    }

    /**
     * A disabled or null adapter is only logged. Exceptions while stopping are reported as a
     * failed connection, as when starting.
     */
    private void stopLeScan() {
        Logger2.get("LKBleManager").info("-----------------\u505c\u6b62\u626b\u63cf------------------");
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter != null && adapter.isEnabled()) {
            try {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.stopLeScan(this);
                Logger2.get("LKBleManager").debug("BleTouchService stop ble scan");
            } catch (Exception e) {
                Logger2.get("LKBleManager").debug("ble cancel discovery exception");
                onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
            }
        } else {
            Logger2.get("LKBleManager").debug("BluetoothAdapter is disable.");
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so it is dropped and startScanTask creates a
     * new one. Removing 100 and 101 keeps the 30 s timeout from reporting after an explicit stop.
     */
    private void stopScanTask() {
        Logger2.get("LKBleManager").info("-----------------\u505c\u6b62\u626b\u63cf\u4efb\u52a1------------------");
        Timer timer = mTimer;
        if (timer != null) {
            timer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        handler.removeMessages(100);
        handler.removeMessages(101);
    }

    /**
     * Tells the server the history upload is done, then reports how many records were type 1 and
     * how many were any other type.
     */
    private void notifyHistoryUploadFinished() {
        Logger2.get("LKBleManager")
                .debug("\u4e0a\u4f20\u5f00\u95e8\u5386\u53f2\u8bb0\u5f55\u6210\u529f,\u901a\u77e5\u670d\u52a1\u5668\u4e0a\u4f20\u5386\u53f2\u8bb0\u5f55\u7ed3\u675f");
        ApiRequests.notifyHistoryUploaded(deviceId, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                Logger2.get("LKBleManager").debug("upload history completed");
                int typeOneCount = 0;
                int otherCount = 0;
                // the first byte (two hex chars) of each record tells its type
                for (int index = 0; index < historyRecords.size(); index++) {
                    // The first byte is parsed as hex, so "01..." counts as type one and "0A..."
                    // (10) counts as other. Every record needs at least two chars.
                    if (Integer.parseInt(historyRecords.get(index).substring(0, 2), 16) == 1) {
                        typeOneCount++;
                    } else {
                        otherCount++;
                    }
                }
                if (historyCallback != null) {
                    Logger2.get("LKBleManager").debug("upload history completed2" + typeOneCount);
                    historyCallback.onSuccess(typeOneCount, otherCount);
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.get("LKBleManager").debug("upload history: inform server failed");
                historyCallback.onError(code, "\u66f4\u65b0\u5386\u53f2\u5931\u8d25");
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.get("LKBleManager").debug("upload history: inform server failed");
                historyCallback.onError(code, "\u66f4\u65b0\u5386\u53f2\u5931\u8d25");
            }
        });
    }

    private void fetchBleKey() {
        ApiRequests.getBleKey(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
            @Override
            public void onSuccess(BleKeyInfo info) {
                if (info != null) {
                    Logger2.get("LKBleManager")
                            .debug("\u4ece\u670d\u52a1\u5668\u4e0a\u83b7\u53d6\u5230\u84dd\u7259\u94a5\u5319");
                    try {
                        // Token and AES secret arrive encrypted with secretKey. Both are decrypted
                        // before bleKeyInfo or the store is touched, so any exception leaves both
                        // unchanged.
                        String key = secretKey;
                        info.setToken(AesUtil.decrypt(info.getToken(), key));
                        info.setAesSecret(AesUtil.decrypt(info.getAesSecret(), key));
                        bleKeyInfo = info;
                        bleKeyStore.saveBleKey(info);
                        Logger2.get("LKBleManager")
                                .debug("\u91cd\u7f6e\u84dd\u7259\u94a5\u5319result.getUsed() :" + info.getUsed());
                    } catch (Exception e) {
                        // a key that cannot be decrypted is ignored
                    }
                }
            }

            // Network failures while fetching the key are ignored, and the previously held key
            // stays in use.
            @Override
            public void onError(int code, String msg) {}

            @Override
            public void onWrong(int code, String msg) {}
        });
    }

    /**
     * Sends the collected black-NFC lists with the current time. Success reports 6064 to
     * nfcCallback. Failures go through onUploadKeyListError as -1 tagged "black_nfc", and the
     * server code is not passed on.
     */
    private void uploadBlackNfcList() {
        Logger2.get("LKBleManager").debug("updateBlackNFCList2Server list: " + blackNfcLists.toString());
        SyncKeyListResponseNFC nfcList = new SyncKeyListResponseNFC();
        nfcList.setData(blackNfcLists);
        ApiRequests.uploadBlackNfcList(deviceId, nfcList, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponseNFC>() {
            @Override
            public void onSuccess(SyncKeyListResponseNFC response) {
                Logger2.get("LKBleManager").debug("syncBlackNFCs: onSuccess" + response);
                if (nfcCallback != null) {
                    nfcCallback.onSuccess(6064,
                            "\u540c\u6b65NFC\u5217\u8868\u6210\u529f\uff0c\u4e0a\u4f20\u670d\u52a1\u5668\u6210\u529f");
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.get("LKBleManager").debug("syncBlackNFCs: onError" + msg);
                onUploadKeyListError(-1, "black_nfc", msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.get("LKBleManager").debug("syncBlackNFCs: onWrong" + msg);
                onUploadKeyListError(-1, "black_nfc", msg);
            }
        });
    }

    /**
     * Same flow for face lists: success reports 6204 to faceCallback, and failures are tagged
     * "face".
     */
    private void uploadFaceList() {
        Logger2.get("LKBleManager").debug("updateFaceList2Server list: " + faceLists.toString());
        SyncKeyListResponse keyList = new SyncKeyListResponse();
        keyList.setData(faceLists);
        ApiRequests.uploadFaceList(deviceId, keyList, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponse>() {
            @Override
            public void onSuccess(SyncKeyListResponse response) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onSuccess" + response);
                if (faceCallback != null) {
                    faceCallback.onSuccess(6204,
                            "\u540c\u6b65\u4eba\u8138\u5217\u8868\u6210\u529f\uff0c\u4e0a\u4f20\u670d\u52a1\u5668\u6210\u529f");
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onError" + msg);
                onUploadKeyListError(-1, "face", msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onWrong" + msg);
                onUploadKeyListError(-1, "face", msg);
            }
        });
    }

    /**
     * Same flow for fingerprint lists: success reports 6020 to fpCallback, and failures are tagged
     * "fp".
     */
    private void uploadFingerList() {
        Logger2.get("LKBleManager").debug("updateFingerList2Server list: " + fingerLists.toString());
        SyncKeyListResponse keyList = new SyncKeyListResponse();
        keyList.setData(fingerLists);
        ApiRequests.uploadFingerList(deviceId, keyList, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponse>() {
            @Override
            public void onSuccess(SyncKeyListResponse response) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onSuccess" + response);
                if (fpCallback != null) {
                    fpCallback.onSuccess(6020,
                            "\u540c\u6b65\u6307\u7eb9\u5217\u8868\u6210\u529f\uff0c\u4e0a\u4f20\u670d\u52a1\u5668\u6210\u529f");
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onError" + msg);
                onUploadKeyListError(-1, "fp", msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onWrong" + msg);
                onUploadKeyListError(-1, "fp", msg);
            }
        });
    }

    /**
     * Asks the server for the newest history time it holds for historySyncType, then uploads only
     * the local records newer than that.
     */
    private void uploadHistory() {
        ApiRequests.getLastHistoryTime(deviceId, historySyncType,
                new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                // Only a nonzero server time starts the upload. With zero, nothing is sent and no
                // callback is invoked.
                if (info.getTime().longValue() != 0L) {
                    long serverTime = info.getTime();
                    Logger2.get("LKBleManager")
                            .debug("\u628a\u65b0\u7684\u5386\u53f2\u8bb0\u5f55\u4e0a\u4f20\u5230\u670d\u52a1\u5668: size:"
                            + historyRecords.size() + ", serverTime:" + serverTime);
                    Logger2.get("LKBleManager")
                            .debug("\u628a\u65b0\u7684\u5386\u53f2\u8bb0\u5f55\u4e0a\u4f20\u5230\u670d\u52a1\u5668: mHistoryEventList:"
                            + String.valueOf(historyRecords));
                    // An empty record list skips the upload and goes straight to telling the
                    // server the sync is finished.
                    if (historyRecords != null && historyRecords.size() > 0) {
                        List<String> newRecords = new ArrayList<>();
                        // the last 8 hex chars of a record hold its time; keep only records newer than the server's
                        for (int index = 0; index < historyRecords.size(); index++) {
                            String record = historyRecords.get(index);
                            // The last 8 hex chars of a record are read as an unsigned 32-bit time
                            // into a long, so "...5F5E1000" gives 1600000000. Only records
                            // strictly newer than the server time are kept. Every record needs at
                            // least 8 chars, and the filtered list may be empty when it is passed
                            // on.
                            if (Long.parseLong(record.substring(record.length() - 8), 16) > serverTime) {
                                newRecords.add(record);
                            }
                        }
                        Logger2.get("LKBleManager")
                                .debug("\u628a\u65b0\u7684\u5386\u53f2\u8bb0\u5f55\u4e0a\u4f20\u5230\u670d\u52a1\u5668,\u8fc7\u6ee4\u6389\u65f6\u95f4\u4e0d\u5bf9\u7684: newList:"
                                + newRecords);
                        uploadHistoryRecords(newRecords);
                    } else {
                        Logger2.get("LKBleManager")
                                .debug("\u6ca1\u6709\u8981\u4e0a\u4f20\u7684\u5386\u53f2\u8bb0\u5f55\u6570\u636e");
                        notifyHistoryUploadFinished();
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                historyCallback.onError(code, "\u4e0a\u4f20\u5f00\u95e8\u5386\u53f2\u8bb0\u5f55\u5931\u8d25");
            }

            @Override
            public void onWrong(int code, String msg) {
                historyCallback.onError(code, "\u4e0a\u4f20\u5f00\u95e8\u5386\u53f2\u8bb0\u5f55\u5931\u8d25");
            }
        });
    }
}
