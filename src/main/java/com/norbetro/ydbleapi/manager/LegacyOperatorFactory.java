package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives BLE scan results through onLeScan and drives connect, command and OTA steps from the
 * numbered messages on its handler. actionMode decides how a scan result is matched.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    public static int packetLimit = 40;
    /**
     * These sequence fields are static, so every instance shares them. -1 means no value has been
     * recorded yet.
     */
    private static int pendingSeq = -1;
    private static int lastSeq = -1;
    private static int ackSeq = -1;
    private static int replySeq = -1;
    private static int resultSeq = -1;
    private static int statusSeq = -1;
    private static int configRequestSeq = -1;
    private static int nbBindSeq = -1;
    private static int counter;
    private static int eventSeq = -1;
    private static int totalCount;
    private static int step = 1;
    private static String cachedValue = "";
    private static int errorCount;
    private static int pageNo = 1;
    private static ManagerConfig sharedConfig;
    private static LegacyOperatorFactory instance;
    private static BleApiClient httpClient = new BleApiClient();
    private boolean reconnecting;
    private boolean sessionActive;
    private boolean configLoaded;
    private LockConfigInfo lockConfigInfo;
    private boolean otaStarted;
    private int fpSingleLength;
    private int fpSentLength;
    private int fpTotalLength;
    private String fpTemplate;
    private FingerPrintInfo fingerPrintInfo;
    private int fpProgress;
    private int fpTotalCount;
    private BluetoothGattService serviceHandle;
    ConnectSession session;
    CommandHandler commandHandler;
    private String connectingMac;
    private boolean useNewProtocol;
    private String sessionToken;
    private String sessionSecret;
    private boolean isMacFound;
    private boolean matchByMac;
    private OTAInfo mMasterControlOtaInfo;
    private String deviceModel;
    private int masterControlOtaTotalLength;
    public String lockVersion;
    private int otaTargetCount;
    private int lockType;
    private boolean otaWaiting;
    private byte[] configResponseData;
    private String bleMac;
    private int deleteKeyId;
    private String bleKeyToken;
    private BleKeyInfo bleKeyInfo;
    private DiskCache keyCache;
    private BleKeyInfo bleKeyInfo2;
    private boolean keyUpdating;
    private UpdateBlekeyInfo updateBlekeyInfo;
    private String pendingBindName;
    private boolean reconnectPending;
    private String logTag = "YDBleManager";
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    public Context context = null;
    // 绑定回调
    private YDBleCallback.BindLockCallback bindLockCallback = null;
    private YDBleCallback.GeneralCallback generalCallback = null;
    // 操作密码回调
    private YDBleCallback.OperatePwdCallback pwdCallback = null;
    // 获取历史回调
    private YDBleCallback.HistoryCallback historyCallback = null;
    // 匹配设备回调
    private YDBleCallback.matchLockCallback matchCallback = null;
    // 获取电池回调
    private YDBleCallback.GeneralCallback batteryCallback = null;
    private YDBleCallback.GeneralCallback deleteKeyCallback = null;
    // ota
    private YDBleCallback.OtaCallback otaCallback = null;
    private YDBleCallback.GeneralCallback connectCallback = null;
    private YDBleCallback.GeneralCallback faceCallback = null;
    private YDBleCallback.GeneralCallback syncTimeCallback = null;
    // 操作指纹回调
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback bindCallback = null;
    private YDBleCallback.GeneralCallback offlineCallback = null;
    private YDBleCallback.GeneralCallback bleKeyCallback = null;
    private YDBleCallback.GeneralCallback readCallback = null;
    private YDBleCallback.GeneralCallback configCallback = null;
    private YDBleCallback.GeneralCallback settingCallback = null;
    private YDBleCallback.OperateNFCCallback nfcCallback = null;
    private YDBleCallback.GeneralCallback syncCallback = null;
    private YDBleCallback.GeneralCallback bindNbCallback = null;
    private int scanRetryCount = 0;
    // 搜索设备延时Timer
    private Timer scanTimer = null;
    private TimerTask scanTimerTask = null;
    private int actionMode = 0;
    private BluetoothDevice bleDevice = null;
    private int connectCount = 0;
    private int connectCount2 = 0;
    private boolean connecting = false;
    private List<ScanDeviceInfo> scanDeviceList = new ArrayList<>();
    public String deviceId = "";
    private String lockUuid = "";
    private String transKey = "";
    private int usedCount = 0;
    private ArrayList<Integer> historyIds = new ArrayList<>();
    private ArrayList<OpenDoorHistoryInfo> openDoorHistories = new ArrayList<>();
    private ArrayList<WarnHistoryInfo> warnHistoryList = new ArrayList<>();
    private List<Integer> passwordIds = new ArrayList<>();
    private ArrayList<LockPasswordInfo> passwordList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> fetchedPasswords = new ArrayList<>();
    private List<Integer> nfcIds = new ArrayList<>();
    private ArrayList<LockNFCInfo> nfcList = new ArrayList<>();
    private List<Integer> fpIds = new ArrayList<>();
    private ArrayList<FingerPrintInfo> fpList = new ArrayList<>();
    private LockPasswordInfo currentPassword = null;
    private long lastOperateTime = 0L;
    private boolean isDelete = false;
    private String firmwareUrl = "";
    private String masterFirmwarePath = "";
    private String encryptToken = "";
    private int otaType = 6;
    private int pendingDataIndex = 0;
    private int pendingDataCount = 0;
    private long lastRequestTime = 0L;
    private BluetoothGattCharacteristic uartWriteCharacteristic = null;
    private boolean isSendingCmd = false;
    private boolean connected = false;
    private boolean ackSent = false;
    private BluetoothDevice cachedDevice = null;
    private boolean fpRecording = false;
    private int masterControlOtaSingleCount = 0;
    private int masterControlOtaIndex = 0;
    private int masterControlOtaOffset = 0;
    private String bleName = "";
    private boolean isNbBinding = false;
    private boolean isOtaRunning = false;
    private String fpOpToken = "";
    private int protocolVersion = 2;
    private int checkFingerPrint = 0;
    /**
     * 20 bytes is the payload left in the default 23-byte ATT MTU after the 3-byte header.
     */
    private int packetSize = 20;
    private int fpStep = 1;
    private int maxProgress = 100;
    private long lastAckTime = 0L;
    /**
     * Handler() without a Looper binds to the Looper of the thread that builds this object, so the
     * object must be created on a thread that has one. Every numbered step below then runs one at
     * a time on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != 113) {
                if (what != 114) {
                    if (what != 129) {
                        if (what != 130) {
                            if (what != 140) {
                                switch (what) {
                                    case 100:
                                        LegacyOperatorFactory.this.startLeScanning();
                                        break;
                                    case 101:
                                        LegacyOperatorFactory.this.stopLeScanning();
                                        LegacyOperatorFactory.this.stopScanTask();
                                        Logger2.get(LegacyOperatorFactory.this.logTag).debug("MSG_STOP_SCAN_BLE_DEVICE\u8d70\u4e86");
                                        LegacyOperatorFactory.this.callbackScanTimeout();
                                        break;
                                    case 102:
                                        Logger2.get(LegacyOperatorFactory.this.logTag).debug("MSG_SCAN_BLE_TIMEOUT\u8d70\u4e86");
                                        LegacyOperatorFactory.this.stopLeScanning();
                                        LegacyOperatorFactory.this.checkScanResult();
                                        break;
                                    case 103:
                                        {
                                            LegacyOperatorFactory manager = LegacyOperatorFactory.this;
                                            manager.connectLock(manager.context, manager.lockUuid);
                                            break;
                                        }
                                    case 104:
                                        // connect timeout
                                        if (!LegacyOperatorFactory.this.connected && LegacyOperatorFactory.this.actionMode == 1) {
                                            LegacyOperatorFactory.this.disconnect();
                                            if (LegacyOperatorFactory.this.generalCallback != null) {
                                                LegacyOperatorFactory.this.generalCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED,
                                                        "\u8fde\u63a5\u8bbe\u5907\u5931\u8d25");
                                            }
                                            LegacyOperatorFactory.this.generalCallback = null;
                                        }
                                        LegacyOperatorFactory.this.handler.removeMessages(104);
                                        break;
                                    case 105:
                                        {
                                            LegacyOperatorFactory.this.tryReconnect();
                                            break;
                                        }
                                    case 106:
                                        {
                                            LegacyOperatorFactory manager = LegacyOperatorFactory.this;
                                            manager.sendSessionCommand(1, manager.sessionSecret);
                                            break;
                                        }
                                    case 107:
                                        // The ack flag is checked again here, so a 107 that
                                        // arrives before the ack is set does nothing.
                                        if (LegacyOperatorFactory.this.ackSent) {
                                            Logger2.get(LegacyOperatorFactory.this.logTag).verbose("send ack success");
                                            LegacyOperatorFactory.this.processCommand((BleCommand) message.obj);
                                        }
                                        break;
                                    case 108:
                                        // Each 108 sends one packet at pendingDataIndex and lowers
                                        // the count by one, so N packets need N messages. The
                                        // index is not advanced here. A 108 that arrives with the
                                        // count at 0 is ignored.
                                        if (LegacyOperatorFactory.this.pendingDataCount > 0) {
                                            LegacyOperatorFactory manager = LegacyOperatorFactory.this;
                                            manager.sendPendingPacket(manager.pendingDataIndex);
                                            LegacyOperatorFactory.this.pendingDataCount--;
                                        }
                                        break;
                                    case 109:
                                        LegacyOperatorFactory.this.stopLeScanning();
                                        LegacyOperatorFactory.this.checkScanResult();
                                        Logger2.get(LegacyOperatorFactory.this.logTag).debug("MSG_SCAN_BLE_CHECK_RESULT\u8d70\u4e86");
                                        break;
                                    case 110:
                                        Logger2.get(LegacyOperatorFactory.this.logTag)
                                                .verbose("\u9700\u8981\u4f20\u9012\u7684\u6b21\u6570mMasterControlOtaSingleCount\uff1a"
                                                + LegacyOperatorFactory.this.masterControlOtaSingleCount);
                                        // Same one-chunk-per-message rule as 108, counted down by
                                        // masterControlOtaSingleCount. A 110 at zero sends
                                        // nothing.
                                        if (LegacyOperatorFactory.this.masterControlOtaSingleCount > 0) {
                                            LegacyOperatorFactory manager = LegacyOperatorFactory.this;
                                            manager.sendMasterControlOtaData(manager.masterControlOtaIndex);
                                            LegacyOperatorFactory.this.masterControlOtaSingleCount--;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // wait for the ack, retrying every 200 ms while attempts remain
                                int remaining = message.arg1;
                                Logger2.get(LegacyOperatorFactory.this.logTag)
                                        .verbose("send ack count: " + remaining + ", success: " + LegacyOperatorFactory.this.ackSent);
                                // When the count reaches zero without ackSent, nothing is posted
                                // again. The command in message.obj is then dropped, with no
                                // processCommand and no callback. Starting from arg1 = 5, the wait
                                // is at most five reposts of 200 ms, about 1 s.
                                if (remaining > 0) {
                                    if (LegacyOperatorFactory.this.ackSent) {
                                        Message next = new Message();
                                        next.what = 107;
                                        next.obj = message.obj;
                                        LegacyOperatorFactory.this.handler.sendMessage(next);
                                    } else {
                                        Message next = new Message();
                                        next.what = 140;
                                        next.arg1 = message.arg1 - 1;
                                        next.obj = message.obj;
                                        LegacyOperatorFactory.this.handler.sendMessageDelayed(next, 200L);
                                    }
                                }
                            }
                        } else {
                            // A 130 closes the current GATT and starts a new scan instead of
                            // reconnecting to the old handle.
                            LegacyOperatorFactory.this.closeGatt();
                            LegacyOperatorFactory.this.startScanTask();
                        }
                    } else {
                        LegacyOperatorFactory.this.connectCachedDevice();
                    }
                } else {
                    // Both flags are set before disconnect() runs. After 5000 ms, message 129
                    // connects to cachedDevice, or does nothing if none is cached.
                    LegacyOperatorFactory.this.reconnecting = true;
                    LegacyOperatorFactory.this.reconnectPending = true;
                    LegacyOperatorFactory.this.disconnect();
                    LegacyOperatorFactory.this.handler.sendEmptyMessageDelayed(129, 5000L);
                }
            } else {
                Logger2.get(LegacyOperatorFactory.this.logTag)
                        .info("MSG_DISCOVER_SERVER-------code: " + message.what + ", mCurGatt: "
                        + String.valueOf(LegacyOperatorFactory.this.gatt));
                // A 113 that arrives after the GATT has been closed does nothing.
                if (LegacyOperatorFactory.this.gatt != null) {
                    LegacyOperatorFactory.this.gatt.discoverServices();
                }
            }
        }
    };

    /**
     * The constructor is private, so instances can only be made inside this class.
     */
    private LegacyOperatorFactory() {}

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device != null) {
            Logger2.get(logTag)
                    .debug("\u8fdb\u5165\u626b\u63cf\u56de\u6389: mActionMode:" + actionMode + ", name:" + device.getName()
                    + ", address:" + device.getAddress());
        }
        // In the BLE advertising format, AD type 0xFF ((byte) -1) is Manufacturer Specific Data.
        // The result is null when the record carries none.
        byte[] manufacturerData = findAdvertisingField((byte) -1, scanRecord);
        if (manufacturerData != null) {
            String model = HexUtil.toHexString(manufacturerData);
            Logger2.get(logTag).debug("\u5382\u5546\u4fe1\u606f:" + model + " length:" + model.length());
        }
        if (actionMode == 16 && manufacturerData != null) {
            String model = HexUtil.toHexString(manufacturerData);
            Logger2.get(logTag)
                    .debug("onLeScan deviceModel:" + model + ", bluetoothDevice.getName()\uff1a" + device.getName());
            // In mode 16 the target is picked by the name "YD" plus its manufacturer bytes,
            // compared as hex without regard to case. The MAC is not checked. Scanning stops and
            // the pending 102 timeout is removed before rebinding, so the timeout cannot also
            // report a miss.
            if (!TextUtils.isEmpty(device.getName()) && device.getName().equals("YD") && model.equalsIgnoreCase("15300a")) {
                Logger2.get(logTag)
                        .debug("\u627e\u5230\u4e86\u65b0\u7684OTA\u5730\u5740\uff1a" + device.getAddress());
                stopLeScanning();
                stopScanTask();
                scanDeviceList.clear();
                handler.removeMessages(102);
                rebindOtaDevice(device);
            }
        }
        int mode = actionMode;
        // modes that target one lock by its MAC address
        if (mode != 21 && mode != 22 && mode != 23 && mode != 24 && mode != 25 && mode != 17 && mode != 1 && mode != 11 && mode != 13
                && mode != 6 && mode != 4 && mode != 19 && mode != 18 && mode != 12 && mode != 15 && mode != 31 && mode != 26 && mode != 3
                && mode != 20 && mode != 5 && mode != 28 && mode != 29 && mode != 30 && mode != 32 && mode != 33 && mode != 35
                && mode != 36 && mode != 37 && mode != 38 && mode != 39 && mode != 40 && mode != 41) {
            // Modes outside the list, mode 0 included, collect devices named "DingDing" with RSSI
            // above -85 dBm. A reading of -85 or weaker is skipped.
            matchByMac = false;
            Logger2.get(logTag).debug("rssi is: " + rssi);
            if (!TextUtils.isEmpty(device.getName()) && "DingDing".equals(device.getName()) && rssi > -85) {
                addScanDevice(device, rssi);
            }
        } else {
            matchByMac = true;
            Logger2.get(logTag).debug("onLeScan--------mBleMac:" + bleMac);
            // isMacFound lets only the first matching advertisement through. Later ones are
            // ignored until the flag is cleared. Removing 102 keeps the scan timeout from firing
            // once 109 is queued.
            if (CommonUtils.isSameMac(device.getAddress(), bleMac) && !isMacFound) {
                cachedDevice = device;
                isMacFound = true;
                Logger2.get(logTag)
                        .debug("onLeScan--------mBleMac:" + bleMac + ", bluetoothDevice.getAddress():" + device.getAddress());
                handler.sendEmptyMessage(109);
                handler.removeMessages(102);
            }
        }
    }

    private boolean isDeviceInScanList() {
        for (ScanDeviceInfo info : scanDeviceList) {
            // This is an exact string comparison, unlike the CommonUtils.isSameMac match used in
            // onLeScan. A null connectingMac never matches, and every entry must hold a non-null
            // device.
            if (info.getBleDevice().getAddress().equals(connectingMac)) {
                return true;
            }
        }
        return false;
    }

    private void readBattery() {
        // These are the standard GATT Battery Service and Battery Level characteristic UUIDs.
        readGattCharacteristic("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb",
                new YDBleCallback.GeneralCallback() {
            @Override
            public void onError(int errorCode, String msg) {
                LegacyOperatorFactory.this.batteryCallback.onError(errorCode, msg);
            }

            @Override
            public void onSuccess(Object... objects) {
                try {
                    // The first byte is read unsigned, 0 to 255. Only 1 to 100 counts as a level;
                    // 0 or anything above 100 goes to onError. Every path calls batteryCallback,
                    // so it must be set before the read.
                    int lockBattery = ((byte[]) objects[0])[0] & 0xff;
                    Logger2.get(LegacyOperatorFactory.this.logTag).info("lock battery: " + lockBattery);
                    if (lockBattery > 0 && lockBattery <= 100) {
                        LegacyOperatorFactory.this.batteryCallback.onSuccess(6048, "" + lockBattery);
                    } else {
                        LegacyOperatorFactory.this.batteryCallback.onError(-1, "\u83b7\u53d6\u7535\u91cf\u5f02\u5e38");
                    }
                } catch (Exception e) {
                    Logger2.get(LegacyOperatorFactory.this.logTag).debug("e: " + e);
                    LegacyOperatorFactory.this.batteryCallback.onError(-1, e.toString());
                }
            }
        });
    }

    private void updateFirmware() {
        // Mode 13 is set first, so if this falls through to a scan, onLeScan matches by bleMac,
        // since 13 is in the MAC list.
        setActionMode(13);
        try {
            if (gatt != null && connected) {
                Logger2.get(logTag)
                        .debug("entry into updateFirmware, connect device is:" + bleMac + ", mCurGatt is null");
                // bleDevice must be non-null whenever connected is true. If the connection is to a
                // different lock, that GATT is disconnected, connectingMac is cleared and a scan
                // for bleMac starts.
                if (CommonUtils.isSameMac(bleDevice.getAddress(), bleMac)) {
                    if (useNewProtocol) {
                        startAction(13);
                    } else {
                        sendEnterOtaCommand();
                    }
                } else {
                    BluetoothGatt currentGatt = gatt;
                    if (currentGatt != null) {
                        currentGatt.disconnect();
                        connectingMac = null;
                        startScanTask();
                    }
                }
                Logger2.get(logTag).debug("entry into updateFirmware, device is:" + bleMac + ", mCurGatt is null");
            } else {
                Logger2.get(logTag)
                        .debug("entry into updateFirmware, not connect device is:" + bleMac + ", mCurGatt is null");
                connectingMac = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.get(logTag).debug("get bluetooth device failed");
        }
    }

    private void connectCachedDevice() {
        BluetoothDevice device = cachedDevice;
        if (device != null) {
            // The device is looked up again from the adapter by its address. The connect is posted
            // 50 ms later, so gatt is assigned on the handler thread.
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LegacyOperatorFactory manager = LegacyOperatorFactory.this;
                    manager.gatt = manager.connectGattDevice(remoteDevice);
                }
            }, 50L);
        }
    }

    private void sendAddFingerPrintCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001sendAddFingerPrintCommand------------");
        // With no GATT, the failure reaches fpCallback as progress, not as an error. On the legacy
        // protocol nothing is sent and no callback fires.
        if (gatt == null) {
            YDBleCallback.OperateBaseCallback callback = fpCallback;
            if (callback != null) {
                callback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "\u8fde\u63a5\u5df2\u65ad\u5f00");
            }
            return;
        }
        if (useNewProtocol) {
            HashMap<Integer, byte[]> params = new HashMap<>();
            sendBytes(BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 29, params));
        }
    }

    private void sendBindNbLockCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001 \u7ed1\u5b9aNB\u95e8\u9501 \u547d\u4ee4");
        HashMap<Integer, byte[]> params = new HashMap<>();
        byte[] data = BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 140, params);
        // Bytes 6 and 7 of the built frame are stored in nbBindSeq before sending, so the frame
        // must be at least 8 bytes long.
        nbBindSeq = ByteUtils.bytesToInt(data[6], data[7]);
        sendBytes(data);
    }

    private void sendChallengeCodeCommand() {
        Logger2.get(logTag).debug("sendChallengeCodeCommand------------");
        // This command is built without sessionToken or sessionSecret, so it can go out before a
        // session exists.
        sendBytes(BleCommandBuilder.buildPlainCommand(new HashMap<Integer, byte[]>(), 39));
    }

    private void sendDeleteBleKeyCommand() {
        Logger2.get(logTag).debug("sendDeleteBleKeyCommand");
        if (useNewProtocol) {
            // This is sent only on the new protocol, and deleteKeyId must already hold the key to
            // remove.
            sendBytes(BleCommandBuilder.buildDeleteKeyCommand(deleteKeyId, sessionToken, sessionSecret));
        }
    }

    private void sendFingerPrintTemplateToLockCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001sendFingerPrintTemplateToLockCommand");
        if (useNewProtocol) {
            sendBytes(BleCommandBuilder.buildFingerPrintTemplateCommand(sessionToken, sessionSecret, 49, fingerPrintInfo));
        }
    }

    private void sendFinishAddFingerPrintCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001sendFinishAddFingerPrintCommand");
        HashMap<Integer, byte[]> params = new HashMap<>();
        byte[] data = BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 51, params);
        sendBytes(data);
        Logger2.get(logTag).debug("sendFinishAddFingerPrintCommand mData:" + HexUtil.toHexDump(data));
    }

    private void sendGetConfigCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001 \u8bf7\u6c42\u914d\u7f6e \u547d\u4ee4");
        HashMap<Integer, byte[]> params = new HashMap<>();
        byte[] data = BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 38, params);
        byte[] response = configResponseData;
        configRequestSeq = ByteUtils.bytesToInt(response[6], response[7]);
        sendBytes(data);
    }

    private void sendGetFingerPrintListFromLockCommand() {
        Logger2.get(logTag).debug("sendGetFingerPrintListFromLockCommand");
        if (useNewProtocol) {
            HashMap<Integer, byte[]> arg2 = new HashMap<>();
            sendBytes(BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 0x20, arg2));
        }
    }

    private void sendGetFingerPrintTemplateCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001sendGetFingerPrintTemplateCommand");
        if (useNewProtocol) {
            HashMap<Integer, byte[]> params = new HashMap<>();
            byte[] data = BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 47, params);
            Logger2.get(logTag).debug("sendGetFingerPrintTemplateCommand mData:" + HexUtil.toHexDump(data));
            sendBytes(data);
        }
    }

    private void sendGetNfcCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001 \u83b7\u53d6NFC \u547d\u4ee4");
        HashMap<Integer, byte[]> params = new HashMap<>();
        sendBytes(BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 64, params));
    }

    private void sendLongConnectCommand() {
        Logger2.get(logTag).debug("\u8bf7\u6c42\u957f\u8fde\u63a5");
        HashMap<Integer, byte[]> params = new HashMap<>();
        // Command 2 goes out with empty params either way. The new protocol signs it with the
        // session token and secret, the legacy one with lockUuid and transKey.
        sendBytes(useNewProtocol ? BleCommandBuilder.buildSignedCommandAlt(sessionToken, sessionSecret, 2, params)
                : BleCommandBuilder.buildLegacyCommand(lockUuid, transKey, 2, params));
    }

    private void sendMasterControlOtaCommand() {
        if (useNewProtocol) {
            HashMap<Integer, byte[]> params = new HashMap<>();
            // mMasterControlOtaInfo must be set before this call. Its CRC and length go under keys
            // 62 and 63, and otaType (6 unless changed) and encryptToken go to the builder. On the
            // legacy protocol nothing is sent.
            params.put(62, ByteUtils.toCrcBytes(mMasterControlOtaInfo.getData_crc()));
            params.put(63, ByteUtils.toLengthBytes(mMasterControlOtaInfo.getData_length()));
            Logger2.get(logTag)
                    .debug("sendMasterControlOtaCommand crc: " + mMasterControlOtaInfo.getData_crc() + ", length: " + mMasterControlOtaInfo.getData_length());
            Logger2.get(logTag)
                    .debug("\u5411\u9501\u53d1\u9001\u8fdb\u5165\u4e3b\u63a7OTA\u6a21\u5f0f\u547d\u4ee4");
            Logger2.get(logTag).debug("OTAType = " + otaType);
            sendBytes(BleCommandBuilder.buildOtaCommand(sessionToken, sessionSecret, 24, otaType, encryptToken, params));
        }
    }
}
