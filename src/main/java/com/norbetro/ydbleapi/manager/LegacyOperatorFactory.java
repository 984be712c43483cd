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
import com.norbetro.ydbleapi.protocol.ControlCommand;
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
import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BaseOptionInfo;
import com.norbetro.ydbleapi.bean.GetNFCListRsp;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.AesUtil;
import android.app.ActivityManager;
import android.util.Log;
import com.norbetro.ydbleapi.bean.FpTemplateResponse;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.PreferenceHelper;
import java.io.File;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;
import android.os.Build;
import java.util.Map;
import com.norbetro.ydbleapi.bean.BatteryInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.bean.ydv3.UploadPwdListInfo;
import com.norbetro.ydbleapi.protocol.BatteryRetCommand;
import com.norbetro.ydbleapi.protocol.CommandPacket;
import com.norbetro.ydbleapi.protocol.PostDeviceCommand;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;
import java.util.Collections;
import android.content.pm.PackageManager;
import com.norbetro.ydbleapi.protocol.EncryptRetCommand;
import com.norbetro.ydbleapi.util.MainThreadHandler;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.protocol.EncryptedDataCommand;
import android.net.Uri;
import com.norbetro.ydbleapi.R;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.protocol.ControlResultCommand;
import com.norbetro.ydbleapi.protocol.RequestConfigCommand;
import com.norbetro.ydbleapi.protocol.PostDeviceRawCommand;
import com.norbetro.ydbleapi.protocol.StateCommand;
import com.norbetro.ydbleapi.protocol.SendUuidCommand;
import com.norbetro.ydbleapi.protocol.UuidCommand;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import android.bluetooth.BluetoothGattDescriptor;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import java.util.UUID;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.BatchOptionKeyInfo;
import com.norbetro.ydbleapi.bean.SessionKeyInfo;
import com.norbetro.ydbleapi.bean.ydv3.TransSecretInfo;
import com.norbetro.ydbleapi.bean.ydv3.CacheLockInfo;
import java.io.Serializable;
import java.lang.reflect.Method;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * Receives BLE scan results through onLeScan and drives connect, command and OTA steps from the
 * numbered messages on its handler. actionMode decides how a scan result is matched.
 *
 * BLE单例管理器。蓝牙操作单例类。
 *
 * 这个类是一个单例类，提供了静态方法来获取唯一的实例。
 *
 * One actionMode field selects which of the many per-operation callbacks a connection failure is
 * reported to, so set actionMode and its callback together before starting an operation.
 *
 * Runs password, history and binding operations against one lock at a time, over either the
 * session-signed protocol (sessionToken/sessionSecret) or the uuid/transKey protocol.
 * useNewProtocol picks between them. Each public call stores its arguments and callback in fields,
 * then either acts on the current link or starts a scan. Later steps read those fields, so a newer
 * call overwrites the state of one still in progress.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
    /**
     * Fields declared static here are shared by every instance, so one operation's state can be
     * seen by another.
     */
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
    private static LegacyOperatorFactory instance;
    /**
     * Static, so every instance shares one HTTP client.
     */
    /**
     * Static, so all instances share one client.
     */
    /**
     * Static, so one HTTP client is shared by every instance.
     */
    private static BleApiClient httpClient = new BleApiClient();
    private boolean reconnecting;
    private boolean sessionActive;
    private boolean configLoaded;
    private LockConfigInfo lockConfig;
    private boolean otaStarted;
    private int fpSingleLength;
    private int fpSentLength;
    private int fpTotalLength;
    private String fpTemplate;
    private FingerPrintInfo fingerPrintInfo;
    private int fpProgress;
    private int fpTotalCount;
    // 服务
    private BluetoothGattService serviceHandle;
    private String connectingAddress;
    // 是否使用新协议。
    private boolean useNewProtocol;
    // 新协议：sessionToken / sessionSecret
    private String sessionToken;
    private String sessionSecret;
    private boolean isMacFound;
    private boolean matchByMac;
    // 主控OTA
    private OTAInfo mMasterControlOtaInfo;
    private int mMasterControlOtaTotalLength;
    public String lockVersion;
    private int otaTargetCount;
    private int lockType;
    private boolean otaWaiting;
    private byte[] configResponseData;
    private int deleteKeyId;
    private String bleKeyToken;
    private BleKeyInfo bleKeyInfo;
    private DiskCache keyCache;
    private BleKeyInfo bleKeyInfo2;
    private boolean keyUpdating;
    private UpdateBlekeyInfo updateBleKeyInfo;
    private String pendingBindName;
    private boolean reconnectPending;
    private String logTag = "YDBleManager";
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    /**
     * 上下文
     */
    public Context context = null;
    /********************** ble state and callback**********************/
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
    // 离线开锁相关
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
    /**
     * 操作类型：1 开锁，2 配置，28 离线开门
     */
    private int actionMode = 0;
    private BluetoothDevice bleDevice = null;
    private int connectCount = 0;
    private int connectCount2 = 0;
    private boolean connecting = false;
    //连接相关
    /**
     * 扫描到的设备列表
     */
    private List<ScanDeviceInfo> scanDeviceList = new ArrayList<>();
    /**
     * 设备id
     */
    public String deviceId = "";
    private String lockUuid = "";
    /**
     * Used only by old-protocol commands. The new protocol signs with sessionToken and
     * sessionSecret instead.
     */
    private String transKey = "";
    private int usedCount = 0;
    private ArrayList<Integer> historyIds = new ArrayList<>();
    /**
     * History and warning entries accumulate across packets and are not cleared when a batch ends.
     */
    private ArrayList<OpenDoorHistoryInfo> openDoorHistories = new ArrayList<>();
    private ArrayList<WarnHistoryInfo> warnHistoryList = new ArrayList<>();
    private List<Integer> passwordIds = new ArrayList<>();
    private ArrayList<LockPasswordInfo> passwordList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> fetchedPasswords = new ArrayList<>();
    private List<Integer> nfcIds = new ArrayList<>();
    private ArrayList<LockNFCInfo> nfcList = new ArrayList<>();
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
    // uart的写
    private BluetoothGattCharacteristic uartWriteCharacteristic = null;
    private boolean isSendingCmd = false;
    private boolean connected = false;
    private boolean ackSent = false;
    private BluetoothDevice cachedDevice = null;
    private boolean fpRecording = false;
    private int masterRetryCount = 0;
    private int mMasterControlOtaOffset = 0;
    private String bleName = "";
    private boolean isNbBinding = false;
    private boolean isOtaRunning = false;
    private int protocolVersion = 2;
    private int checkFingerPrint = 0;
    // 单包发送的最大长度
    /**
     * 20 is the default 23-byte ATT MTU minus the 3-byte header. It is used until onMtuChanged
     * reports a larger value.
     */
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
                                            manager.queryDeviceInfo(manager.context, manager.lockUuid);
                                            break;
                                        }
                                    case 104:
                                        // connect timeout
                                        if (!LegacyOperatorFactory.this.connected && LegacyOperatorFactory.this.actionMode == 1) {
                                            LegacyOperatorFactory.this.release();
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
                                            LegacyOperatorFactory.this.tryReconnectWrapper();
                                            break;
                                        }
                                    case 106:
                                        {
                                            LegacyOperatorFactory manager = LegacyOperatorFactory.this;
                                            manager.fetchSessionKeyFromServer(1, manager.sessionSecret);
                                            break;
                                        }
                                    case 107:
                                        // The ack flag is checked again here, so a 107 that
                                        // arrives before the ack is set does nothing.
                                        if (LegacyOperatorFactory.this.ackSent) {
                                            Logger2.get(LegacyOperatorFactory.this.logTag).verbose("send ack success");
                                            LegacyOperatorFactory.this.handleCommand((BleCommand) message.obj);
                                        }
                                        break;
                                    case 108:
                                        // Each 108 sends one packet at pendingDataIndex and lowers
                                        // the count by one, so N packets need N messages. The
                                        // index is not advanced here. A 108 that arrives with the
                                        // count at 0 is ignored.
                                        if (LegacyOperatorFactory.this.pendingDataCount > 0) {
                                            LegacyOperatorFactory manager = LegacyOperatorFactory.this;
                                            manager.sendSingleFpTemplateData(manager.pendingDataIndex);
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
                                                + LegacyOperatorFactory.this.masterRetryCount);
                                        // Same one-chunk-per-message rule as 108, counted down by
                                        // masterRetryCount. A 110 at zero sends
                                        // nothing.
                                        if (LegacyOperatorFactory.this.masterRetryCount > 0) {
                                            LegacyOperatorFactory manager = LegacyOperatorFactory.this;
                                            manager.sendMasterControlOtaData(manager.otaTargetCount);
                                            LegacyOperatorFactory.this.masterRetryCount--;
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
                    // Both flags are set before release() runs. After 5000 ms, message 129
                    // connects to cachedDevice, or does nothing if none is cached.
                    LegacyOperatorFactory.this.reconnecting = true;
                    LegacyOperatorFactory.this.reconnectPending = true;
                    LegacyOperatorFactory.this.release();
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
        byte[] manufacturerData = extractAdvField((byte) -1, scanRecord);
        if (manufacturerData != null) {
            String model = HexUtil.toHex(manufacturerData);
            Logger2.get(logTag).debug("\u5382\u5546\u4fe1\u606f:" + model + " length:" + model.length());
        }
        if (actionMode == 16 && manufacturerData != null) {
            String model = HexUtil.toHex(manufacturerData);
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
                startOta2(device);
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
            if (CommonUtils.isSameIgnoreCase(device.getAddress(), bleMac) && !isMacFound) {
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
            // onLeScan. A null connectingAddress never matches, and every entry must hold a non-null
            // device.
            if (info.getBleDevice().getAddress().equals(connectingAddress)) {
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
                // different lock, that GATT is disconnected, connectingAddress is cleared and a scan
                // for bleMac starts.
                if (CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac)) {
                    if (useNewProtocol) {
                        connectGatt(13);
                    } else {
                        sendEnterOtaCommand();
                    }
                } else {
                    BluetoothGatt currentGatt = gatt;
                    if (currentGatt != null) {
                        currentGatt.disconnect();
                        connectingAddress = null;
                        startScanTask();
                    }
                }
                Logger2.get(logTag).debug("entry into updateFirmware, device is:" + bleMac + ", mCurGatt is null");
            } else {
                Logger2.get(logTag)
                        .debug("entry into updateFirmware, not connect device is:" + bleMac + ", mCurGatt is null");
                connectingAddress = null;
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
                    manager.gatt = manager.connectToDevice(remoteDevice);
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
            sendBytes(BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 29, params));
        }
    }

    private void sendBindNbLockCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001 \u7ed1\u5b9aNB\u95e8\u9501 \u547d\u4ee4");
        HashMap<Integer, byte[]> params = new HashMap<>();
        byte[] data = BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 140, params);
        // Bytes 6 and 7 of the built frame are stored in nbBindSeq before sending, so the frame
        // must be at least 8 bytes long.
        nbBindSeq = ByteUtils.packShortBE(data[6], data[7]);
        sendBytes(data);
    }

    private void sendChallengeCodeCommand() {
        Logger2.get(logTag).debug("sendChallengeCodeCommand------------");
        // This command is built without sessionToken or sessionSecret, so it can go out before a
        // session exists.
        sendBytes(BleCommandBuilder.buildMapCommand(new HashMap<Integer, byte[]>(), 39));
    }

    private void sendDeleteBleKeyCommand() {
        Logger2.get(logTag).debug("sendDeleteBleKeyCommand");
        if (useNewProtocol) {
            // This is sent only on the new protocol, and deleteKeyId must already hold the key to
            // remove.
            sendBytes(BleCommandBuilder.buildBleKeyCommand(deleteKeyId, sessionToken, sessionSecret));
        }
    }

    private void sendFingerPrintTemplateToLockCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001sendFingerPrintTemplateToLockCommand");
        if (useNewProtocol) {
            sendBytes(BleCommandBuilder.buildFingerprintTemplateCommand(sessionToken, sessionSecret, 49, fingerPrintInfo));
        }
    }

    private void sendFinishAddFingerPrintCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001sendFinishAddFingerPrintCommand");
        HashMap<Integer, byte[]> params = new HashMap<>();
        byte[] data = BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 51, params);
        sendBytes(data);
        Logger2.get(logTag).debug("sendFinishAddFingerPrintCommand mData:" + HexUtil.toSpacedHex(data));
    }

    private void sendGetConfigCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001 \u8bf7\u6c42\u914d\u7f6e \u547d\u4ee4");
        HashMap<Integer, byte[]> params = new HashMap<>();
        byte[] data = BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 38, params);
        byte[] response = data;
        configRequestSeq = ByteUtils.packShortBE(response[6], response[7]);
        sendBytes(data);
    }

    private void sendGetFingerPrintListFromLockCommand() {
        Logger2.get(logTag).debug("sendGetFingerPrintListFromLockCommand");
        if (useNewProtocol) {
            HashMap<Integer, byte[]> arg2 = new HashMap<>();
            sendBytes(BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 0x20, arg2));
        }
    }

    private void sendGetFingerPrintTemplateCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001sendGetFingerPrintTemplateCommand");
        if (useNewProtocol) {
            HashMap<Integer, byte[]> params = new HashMap<>();
            byte[] data = BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 47, params);
            Logger2.get(logTag).debug("sendGetFingerPrintTemplateCommand mData:" + HexUtil.toSpacedHex(data));
            sendBytes(data);
        }
    }

    private void sendGetNfcCommand() {
        Logger2.get(logTag).debug("\u53d1\u9001 \u83b7\u53d6NFC \u547d\u4ee4");
        HashMap<Integer, byte[]> params = new HashMap<>();
        sendBytes(BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 64, params));
    }

    private void sendLongConnectCommand() {
        Logger2.get(logTag).debug("\u8bf7\u6c42\u957f\u8fde\u63a5");
        HashMap<Integer, byte[]> params = new HashMap<>();
        // Command 2 goes out with empty params either way. The new protocol signs it with the
        // session token and secret, the legacy one with lockUuid and transKey.
        sendBytes(useNewProtocol ? BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 2, params)
                : BleCommandBuilder.buildSignedCommand(lockUuid, transKey, 2, params));
    }

    private void sendMasterControlOtaCommand() {
        if (useNewProtocol) {
            HashMap<Integer, byte[]> params = new HashMap<>();
            // mMasterControlOtaInfo must be set before this call. Its CRC and length go under keys
            // 62 and 63, and otaType (6 unless changed) and encryptToken go to the builder. On the
            // legacy protocol nothing is sent.
            params.put(62, ByteUtils.shortToBytesBE(mMasterControlOtaInfo.getData_crc()));
            params.put(63, ByteUtils.intToBytesBE(mMasterControlOtaInfo.getData_length()));
            Logger2.get(logTag)
                    .debug("sendMasterControlOtaCommand crc: " + mMasterControlOtaInfo.getData_crc() + ", length: " + mMasterControlOtaInfo.getData_length());
            Logger2.get(logTag)
                    .debug("\u5411\u9501\u53d1\u9001\u8fdb\u5165\u4e3b\u63a7OTA\u6a21\u5f0f\u547d\u4ee4");
            Logger2.get(logTag).debug("OTAType = " + otaType);
            sendBytes(BleCommandBuilder.buildNamedDataCommand(sessionToken, sessionSecret, 24, otaType, encryptToken, params));
        }
    }

    private YDBleCallback.GeneralCallback generalCallback2 = null;
    private YDBleCallback.GeneralCallback bindNbCallback2 = null;
    /**
     * Read offset into configResponseData. sendData resets it to 0 with the last packet.
     */

    private int attemptCount = 0;

    FpTemplateCommandSession connectTask;
    public String encryptKey;

    private String extraInfo;
    private int extraCode;
    private byte[] extraData;
    /**
     * Static and replaced by each addLock call, so all instances share the latest store.
     */
    /**
     * Static, so every instance shares the same key store, protocol version and sequence ids.
     */
    /**
     * Static store, shared across instances. It must be assigned before setLockInfo runs, which
     * dereferences it.
     */

    private static DeviceInfoManager keyStore;
    private static int bleState;
    private static int actionStep = 1;

    private long historyLatestTime = 0;

    // 直连模式：不启动定时扫描
    private boolean apiInProgress;

    FirmwareUpdateNewApiWorker commandCallbackHandler;
    /**
     * This counter starts at 1.
     */


    private static int fpIndex = 1;
    private static String fpOpToken = "";


    /**
     * 激活NB指令
     */
    private void activateNb() {
        ApiRequests.connectLockSuccess(deviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger2.tag(logTag).debug("发送nb激活指令给服务器成功");
                // The server result reaches generalCallback2 only in action mode 39. In other
                // modes it is only logged.
                if (actionMode == 39 && generalCallback2 != null) {
                    generalCallback2.onSuccess();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.tag(logTag).debug("发送nb激活指令给服务器失败");
                if (actionMode == 39 && generalCallback2 != null) {
                    generalCallback2.onError(code, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(logTag).debug("发送nb激活指令给服务器失败");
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
            commandCallbackHandler.sendSignatureCmd(this.sessionToken, this.sessionSecret);
        }
    }


    private void sendSaveFingerPrint() {
        Logger2.tag(this.logTag).info("发送sendSaveFingerPrintCommand");
        // The save-fingerprint command exists only in the new protocol. On the legacy protocol no
        // bytes are sent.
        if(this.useNewProtocol) {
            sendBytes(BleCommandBuilder.buildSaveFingerprintCommand(this.sessionToken, this.sessionSecret, 31, fingerPrintInfo));
        }
    }


    private void requestLockConfig() {
        Logger2.tag(this.logTag).info("发送 请求配置 命令");
        byte[] data = BleCommandBuilder.buildLockConfigCommand(this.lockConfig, this.sessionToken, this.sessionSecret);
        configSeqId = ByteUtils.packShortBE(data[6], data[7]);
        sendBytes(data);
    }


    private void requestVersion() {
        Logger2.tag(this.logTag).info("发送 请求版本号 命令");
        byte[] byteString;
        HashMap map = new HashMap<>();

        // The version request is command 0x06 with an empty payload map. The new protocol signs it
        // with the session token and secret, the legacy one with lockUuid and transKey.
        if(this.useNewProtocol) {
            byteString = BleCommandBuilder.buildDataCommand(this.sessionToken, this.sessionSecret, 0x06, map);
        } else {
            byteString = BleCommandBuilder.buildSignedCommand(this.lockUuid, this.transKey, 0x06, map);
        }

        sendBytes(byteString);
    }


    private void sendUpdateBleKey() {
        // As with fingerprints, the key update is sent only under the new protocol.
        if(this.useNewProtocol) {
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
        if(this.useNewProtocol) {
            dispatchStep(6);
        } else {
            this.ensureTransKey(1, historyReqTimestamp);
        }
    }

    /**
     * 上传房间信息到服务器
     */
    private void uploadRoomInfo() {
        ApiRequests.deleteResource(deviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger2.tag(logTag).debug("set room info success");
                // The outcome of the room upload is reported through bindNbCallback2, not
                // bindNbCallback.
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onSuccess();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.tag(logTag).debug("set room info error");
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onError(code, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(logTag).debug("set room info wrong");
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
            connectTask.updateChallenge(this.sessionToken, this.sessionSecret);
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
                    fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST_FAIL, code + "-" + msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                if (fpCallback != null) {
                    fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST_FAIL, "同步指纹列表到服务器失败");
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
                        for (int i = 0; i < LegacyOperatorFactory.this.nfcList.size(); i++) {
                            //nfcInfo 来自锁上的列表，nfc 来自服务器返回的列表。
                            nfcInfo = LegacyOperatorFactory.this.nfcList.get(i);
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
                        for (int i = 0; i < LegacyOperatorFactory.this.nfcList.size(); i++) {
                            nfcInfo = LegacyOperatorFactory.this.nfcList.get(i);
                            nfcInfo.setName("NFC" + nfcInfo.getId());
                            nfcInfo.setOperation(1);
                            nfcInfo.setOperation_stage(3);
                        }
                        uploadNfcListToServer(LegacyOperatorFactory.this.nfcList);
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
                Logger2.tag(logTag).debug("get room info success" + data);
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
                Logger2.tag(logTag).debug("get room info error");
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onError(code, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(logTag).debug("get room info wrong");
                if (bindNbCallback2 != null) {
                    bindNbCallback2.onError(code, msg);
                }
            }
        });

    }
    /**
     * This and the static fields below hold per-operation values (password id, counter,
     * fingerprint step and state). Being static, they are shared by all instances, and the last
     * write wins.
     */
    /**
     * Static, so every instance shares it. Whichever call set it last wins, even from another
     * instance.
     */
    /**
     * These counters are static, so all instances share them.
     */
    /**
     * These statics are shared by every instance of the class, so one instance changing them
     * affects the next command built by another.
     */
    private static int pwdId;
    /**
     * Static and shared like pwdId. addPassword stores pwdOpFlag here, and the update command is
     * built from it.
     */
    private static int pendingCounter;
    private static int upPwdOpenlockNum = 1;
    private boolean isBleCheckPending;
    private boolean isFirmwareReading;
    private int fpTemplateCrc;
    private String fpTemplatePath;
    FirmwareUpdateNewApiWorker otaModeHelper;
    private String deviceNickName;
    public String initialAesKey;
    private byte[] data;
    private YDBleCallback.GeneralCallback generalCallback3 = null;
    private YDBleCallback.OtaCallback otaCallback2 = null;
    private YDBleCallback.GeneralCallback generalCallback4 = null;
    private YDBleCallback.GeneralCallback generalCallback5 = null;
    private YDBleCallback.GeneralCallback generalCallback6 = null;
    private YDBleCallback.GeneralCallback generalCallback7 = null;
    private YDBleCallback.GeneralCallback generalCallback8 = null;
    private YDBleCallback.GeneralCallback generalCallback9 = null;
    private YDBleCallback.GeneralCallback generalCallback10 = null;
    private int ydV3BleConnNum = 0;
    private boolean isContinueBindBle = false;
    private ArrayList<Integer> fpIds = new ArrayList<>();
    private String deviceModel = "";
    /**
     * Starts at 2, so offline unlock (mode 28) writes the raw key unless this is set to 1 first.
     */
    private int cacheBleUsed = 2;

    /**
     * Every failure here, including an empty reply, is reported with the same code 6051. A reply
     * with a time goes straight to the lock as the history timestamp.
     */
    private void syncTimeFromServer() {
        ApiRequests.fetchOpenDoorHistoryAll(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                if (null != info) {
                    long time = info.getTime();
                    Logger2.forTag(LegacyOperatorFactory.this.logTag).debug("从服务器获取时间成功" + time);
                    sendTimestampDelayed(lockUuid, transKey, time);
                } else {
                    syncTimeCallback.onError(6051, "没有从服务器获取到时间");
                }
            }
            @Override
            public void onError(int errorCode, String message) {
                syncTimeCallback.onError(6051, message);
            }

            @Override
            public void onWrong(int errorCode, String message) {
                syncTimeCallback.onError(6051, message);
            }
        });
    }

    //告诉蓝牙该执行什么操作了
    private void dispatchActionMode() {
        Logger2.forTag(this.logTag).debug("L2_CMD_ID_BLE_SET_SESSIONKEY-------------mActionMode:" + this.actionMode);

        if (this.actionMode == 11) {
            sendBatteryCommand(lockUuid, transKey);
        } else if (this.actionMode == 1) {
            // A key already marked used unlocks with the copy held in the static key store for
            // this lock, not with bleKeyInfo itself.
            if (bleKeyInfo.getUsed() == 1) {
                BleKeyInfo key = keyStore.getBleKeyByUuid(this.lockUuid);
                unlockWithKey(key, -255, 1);
            } else {
                sendBleKeyNewProtocolCommand(bleKeyInfo, sessionToken, sessionSecret);
            }
        } else if (this.actionMode == 4) {
            sendPwdCommand(currentPassword, lockUuid, transKey);
        } else if (this.actionMode == 5) {
            sendDelPwdCommand(lockUuid, pwdId, transKey);
        } else if (this.actionMode == 3) {
            sendGetPwdList(lockUuid, transKey);
        } else if (this.actionMode == 6) {
            // 没有历史记录时间时从20010101开始
            long mapHistoryTime;
            if (this.historyLatestTime == 0) {
                mapHistoryTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
            } else {
                mapHistoryTime = this.historyLatestTime / 1000;
            }
            sendTimestampCommand(lockUuid, transKey, mapHistoryTime);
        } else if (this.actionMode == 13) {
            sendEnterOtaCommand();
        } else if (this.actionMode == 15 || this.actionMode == 31) {
            requestVersion();
        } else if (this.actionMode == 20) {
            sendUpdatePwdCommand(currentPassword, pendingCounter, lockUuid, transKey);
        } else if (this.actionMode == 21) {
            sendAddFingerPrintCommand();
        } else if (this.actionMode == 22) {
            sendDeleteFingerprintCommand(bleState);
        } else if (this.actionMode == 23) {
            sendFingerPrintTemplateToLockCommand();
        } else if (this.actionMode == 24) {
            // actionStep is a static field that starts at 1 and is shared by every
            // instance.
            sendUpdateFingerprintCommand(fingerPrintInfo, actionStep);
        } else if (this.actionMode == 25) {
            sendGetFingerPrintListFromLockCommand();
        } else if (this.actionMode == 26) {
            sendMasterControlOtaCommand();
        } else if (this.actionMode == 27) {
            sendDeleteBleKeyCommand();
        } else if (this.actionMode == 30) {
            sendUpdateBleKey();
        } else if (this.actionMode == 19) {
            syncTimeFromServer();
        } else if (this.actionMode == 18) {
            sendLongConnectCommand();
        } else if (this.actionMode == 32) {
            sendGetConfigCommand();
        } else if (this.actionMode == 33) {
            requestLockConfig();
        } else if (this.actionMode == 35) {
            sendGetNfcCommand();
        } else if (this.actionMode == 36) {
            dispatchConnectTask();
        } else if (this.actionMode == 37) {
            sendSignature();
        } else if (this.actionMode == 41) {
            fetchRoomInfo();
        } else if (this.actionMode == 38) {
            FirmwareUpdateNewApiWorker.sendOtaModeCmd(this, this.sessionToken, this.sessionSecret);
        } else if (this.actionMode == 39) {
            activateNb();
        } else if (this.actionMode == 40) {
            sendBindNbLockCommand();
        }


    }

    private boolean isBluetoothEnabled() {
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }


    /**
     * Scans all running services for the DFU service class name; true means a firmware transfer
     * service is still alive in this process.
     */
    private boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disconnect comes before close, and the field is nulled so that later null checks on gatt
     * treat the link as gone. connected is reset even when there was no gatt.
     */
    void closeGatt()
    {
        if (gatt != null){
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        connected = false;
    }

    //发送进入OTA模式的指令
    public void sendEnterOtaCommand() {
        byte data[];
        HashMap<Integer, byte[]> paramObject = new HashMap<Integer, byte[]>();

        if (this.useNewProtocol) {
            data =  BleCommandBuilder.buildNamedDataCommand(sessionToken, sessionSecret, 24, 6, encryptToken, paramObject);
        } else {
            data = BleCommandBuilder.buildSignedCommand(lockUuid, transKey, 24, paramObject);
        }

        sendBytes(data);
    }


    //延时3秒左右，开始查找OTA地址
    void startOtaSearchDelayed() {
        this.connecting = true;


        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger2.forTag(LegacyOperatorFactory.this.logTag).debug("已经进入OTA模式后，开始查找OTA地址");
                connecting = false;
                setActionMode(16);
                connectingAddress = null;
                startScanTask();
            }
        }, 3000);
    }

    //上传指纹模板到服务器
    public void uploadFingerprintTemplate() {
        Logger2.forTag(this.logTag).debug("call api uploadFingerprintTemplateToServer----------");
        String dir = FileUtils.ensureSubDir(this.context, "/fingerprint/");
        this.fpTemplatePath = dir + "template.jpeg";
        File file = new File(fpTemplatePath);
        Integer crcJavaLevel = (Integer) PreferenceHelper.getInstance(this.context).getValue("fp_template_crc", Integer.valueOf(this.fpTemplateCrc));
        this.fingerPrintInfo.setData_crc(crcJavaLevel);

        ApiRequests.uploadFingerprintTemplate(this.deviceId, this.fingerPrintInfo.getRenter_id(),
                this.fingerPrintInfo.getName(), this.fingerPrintInfo.getData_crc(), file,
                new HttpInterface.NetCallback<FpTemplateResponse>() {
                    @Override
                    public void onSuccess(FpTemplateResponse response) {

                        Log.d("uploadFp", "success");
                        // The finish command goes to the lock only when checkFingerprintTemplate
                        // passes; otherwise nothing more is reported after the upload.
                        if (checkFingerprintTemplate()) {
                            if (null != fpCallback) {
                                fpCallback.onProgress(6043, response.getFp_id());
                            }
                            sendFinishAddFingerPrintCommand();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d("uploadFp", errorCode + message);
                        if (null != fpCallback) {
                            fpCallback.onProgress(errorCode, message);
                        }
                    }

                    @Override
                    public void onWrong(int errorCode, String message) {
                    }

                });
    }


    /**
     * Mode 15 and isFirmwareReading are set before any connect, so the step run after connecting is
     * the version request.
     */
    void getFirmwareInfo() {
        Logger2.forTag(this.logTag).debug("开始取设备固件信息");
        setActionMode(15);
        this.isFirmwareReading = true;
        try {
            if (null == this.gatt || connected == false) {
                Logger2.forTag(this.logTag).debug("getFirmwareInfo start connect Gatt, mCurGatt is null");
                startScanTask();
            } else {
                Logger2.forTag(this.logTag).debug("getFirmwareInfo start connect Gatt, mCurGatt has connected");
                Logger2.forTag(this.logTag).debug("getFirmwareInfo mBleMac" + this.bleMac);
                Logger2.forTag(this.logTag).debug("getFirmwareInfo mBleMac" + this.bleDevice.getAddress());
                // An open link to a different device is dropped and a new scan started, with
                // isFirmwareReading cleared.
                if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                    if (this.useNewProtocol) {
                        dispatchStep(15);
                    } else {
                        requestVersion();
                    }
                } else {
                    if (null != this.gatt) {
                        isFirmwareReading = false;
                        this.closeGatt();
                    }
                    startScanTask();
                }
            }
        } catch (IllegalArgumentException e) {
            Logger2.forTag(this.logTag).debug("upgradeMasterControl get bluetoothdevice failed");
        }

    }


    public List<File> getLogFiles() {
        return Logger2.getInstance().getLogFiles();
    }

    public String getSdkVersionInfo() {
        String version = " sdk version：" + CommonUtils.getAppVersionName(this.context);
        return version;
    }

    private void setActionMode(int actionMode) {
        Logger2.forTag(this.logTag).info("setActionMode: " + actionMode);
        this.actionMode = actionMode;
    }

    //检查扫描结果，找到设备就开始连接
    private void checkScanResult() {
        Logger2.forTag(this.logTag).debug("checkScanResult()---------needDirectConnectAddress:" + this.connectingAddress);
        if (null == this.connectingAddress || this.connectingAddress.isEmpty()) {

            Logger2.forTag(this.logTag).debug("checkScanResult()---------mIsScanBluetoothDevice:" + this.isMacFound);
            // While an API call is running, only cachedDevice is used; the strongest device from
            // the scan is ignored.
            if (this.apiInProgress) {
                if (null != this.cachedDevice) {
                    stopScanTask();
                    //延时后连接蓝牙
                    LegacyOperatorFactory.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            gatt = connectToDevice(cachedDevice);
                        }
                    }, 50);

                }

            } else {
                final BluetoothDevice device = this.getStrongestDevice();
                if (null != device) {
                    this.stopScanTask();
                    //延时后连接蓝牙
                    LegacyOperatorFactory.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //connectToDevice连接蓝牙
                            gatt = connectToDevice(device);
                        }
                    }, 50);

                } else {
                    Logger2.forTag(LegacyOperatorFactory.this.logTag).debug("not found device");
                }
            }
        } else {

            // Returns and waits for a later scan result until the wanted address has been seen.
            if (!this.isDeviceInScanList()) {
                return;
            }
            this.stopScanTask();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(connectingAddress);
            // Any earlier link is closed before the new connect, so only one gatt is held.
            closeGatt();
            this.gatt = connectToDevice(device);
            Logger2.forTag(LegacyOperatorFactory.this.logTag).info("连接需bond设备");
            // Cleared so the next scan result is not treated as a direct connect again.
            connectingAddress = null;

        }

    }

    /**
     * Only the listed models connect straight to the known MAC, keeping the device as cachedDevice
     * and setting isBleCheckPending. Other models, and a null device, both post message 130.
     */
    private void connectKnownDevice() {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bleMac);
        if (null == device) {
            this.handler.sendEmptyMessage(130);
        } else {
            if (TextUtils.equals(this.deviceModel, "DSL-PB09") || TextUtils.equals(this.deviceModel, "DSL-PB10") ||
                    TextUtils.equals(this.deviceModel, "DSL-PB11") || TextUtils.equals(this.deviceModel, "DSL-PB16") ||
                    TextUtils.equals(this.deviceModel, "DSL-PB15")) {
                this.isBleCheckPending = true;
                this.cachedDevice = device;
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt = connectToDevice(device);
                    }
                }, 50);
                return;
            }

            this.handler.sendEmptyMessage(130);
        }
    }

    /**
     * Always returns 0. Modes that send on their own return early; modes 2, 7, 10, part of 1, and
     * part of 28 leave their bytes in data and reach the single sendBytes at the end.
     */
    private int doSendRequest() {
        Logger2.forTag(this.logTag).debug("doSendReq mActionMode:" + this.actionMode);
        if (this.actionMode == 2) {
            this.data = BleCommandBuilder.buildPingCommand();
        } else if (this.actionMode == 3) {
            // For each mode below, the new protocol goes through dispatchStep with the same
            // number, while the legacy protocol calls the command builder directly.
            Logger2.forTag(this.logTag).debug("YD_BLE_MODE_MANAGER_PWD_UPLOAD");
            if (this.useNewProtocol) {
                dispatchStep(3);
            } else {
                this.sendGetPwdList(lockUuid, transKey);
            }
            return 0;
        } else if (this.actionMode == 4) {
            if (this.useNewProtocol) {
                dispatchStep(4);
            } else {
                this.sendPwdCommand(this.currentPassword, lockUuid, transKey);
            }
            return 0;
        } else if (this.actionMode == 5) {
            if (this.useNewProtocol) {
                dispatchStep(5);
            } else {
                this.sendDelPwdCommand(lockUuid, pwdId, transKey);
            }
            return 0;
        } else if (this.actionMode == 31) {
            // Mode 31 uses step 15, the same version request as mode 15.
            if (this.useNewProtocol) {
                dispatchStep(15);
            } else {
                this.requestVersion();
            }
            return 0;
        } else if (this.actionMode == 15) {
            if (useNewProtocol) {
                dispatchStep(15);
            } else {
                this.requestVersion();
            }
            return 0;
        } else if (this.actionMode == 6) {
            // 没有历史记录时间时从20010101开始
            long mapHistoryTime;
            if (this.historyLatestTime == 0) {
                mapHistoryTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
            } else {
                mapHistoryTime = this.historyLatestTime / 1000;
            }
            Logger2.forTag(this.logTag).debug("服务器最新历史记录时间 mHistoryLatestTime is: " + this.historyLatestTime);
            if (this.useNewProtocol) {
                dispatchStep(6);
            } else {
                // The legacy history request is passed through ensureTransKey with 0x01 and the
                // start time.
                this.ensureTransKey(0x01, mapHistoryTime);
            }
            return 0;
        } else if (this.actionMode == 7) {
            Logger2.forTag(this.logTag).debug("构建配置请求");
            this.data = BleCommandBuilder.buildSimpleCommand(0x01);
        } else if (this.actionMode == 10) {
            this.data = BleCommandBuilder.buildSyncBleKeyIdsCommand(this.fpIds, this.lockUuid, this.transKey);
        } else if (this.actionMode == 11) {
            if (this.useNewProtocol) {
                dispatchStep(11);
            } else {
                this.sendBatteryCommand(lockUuid, transKey);
            }
            return 0;
        } else if (this.actionMode == 12) {
            // The dark bind goes ahead only when the server says the lock is not yet bound. The
            // auth token is decrypted with encryptKey, and an empty result reports failure and
            // stops. A null reply reports nothing.
            Logger2.forTag(this.logTag).debug("开始暗绑");
            ApiRequests.fetchDarkBindState(this.deviceId, new HttpInterface.NetCallback<DarkBindStateResponseInfo>() {
                @Override
                public void onSuccess(DarkBindStateResponseInfo info) {
                    if (null != info) {
                        if (!info.isBind()) {
                            String authToken = info.getAuth_token();
                            String aesKey = LegacyOperatorFactory.this.encryptKey;
                            String token = null;
                            try {
                                token = AesUtil.decrypt(authToken, aesKey);
                                if (TextUtils.isEmpty(token)) {
                                    bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED,
                                            "连接门锁失败，请稍候重试");
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Logger2.forTag(LegacyOperatorFactory.this.logTag).debug("token is set: " + (token != null));
                            sendDarkBindCommand(info.getTime(), token);
                        } else {
                            bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED,
                                    "连接门锁失败，请稍候重试");
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    bindLockCallback.onError(errorCode, message);
                }

                @Override
                public void onWrong(int errorCode, String message) {
                    bindLockCallback.onError(errorCode, message);
                }
            });
            return 0;
        } else if (this.actionMode == 1) {
            Logger2.forTag(this.logTag).debug("门锁已配置过 mBleKeyUsed:" + this.usedCount + ", mIsUseNewProtocol:" + this.useNewProtocol);
            // A key used count of 1 builds the unlock bytes here and sends them at the end; a
            // count of 2 sends through its own command and returns.
            if (this.usedCount == 0x1) {
                if (this.useNewProtocol) {
                    dispatchStep(1);
                    return 0;
                }
                this.data = BleCommandBuilder.buildUnlockCommand(bleKeyInfo, -255, 1);
                if (null == this.data) {
                    Logger2.forTag(this.logTag).debugObject("sendData data" + this.data);
                }

            } else if (this.usedCount == 0x2) {
                //处理ydv3蓝牙开门调用
                if (this.useNewProtocol) {
                    dispatchStep(1);
                } else {
                    Logger2.forTag(this.logTag).debug("bleKey token set: " + (bleKeyInfo.getToken() != null));
                    sendBleKeyCommand(bleKeyInfo, lockUuid, transKey);
                }

                return 0;
            }
        } else if (this.actionMode == 13) {
            Logger2.forTag(this.logTag).debug("开始发送打开ota模式命令");
            if (this.useNewProtocol) {
                dispatchStep(13);
            } else {
                sendEnterOtaCommand();
            }
            return 0;

        } else if (this.actionMode == 14) {
            // Exceptions from starting OTA are only printed; the method still returns 0.
            try {
                startOta(this.gatt.getDevice());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        } else if (this.actionMode == 18) {
            if (this.useNewProtocol) {
                dispatchStep(18);
            } else {
                this.sendLongConnectCommand();
            }
            return 0;
        } else if (this.actionMode == 19) {
            if (this.useNewProtocol) {
                dispatchStep(19);
            } else {
                this.syncTimeFromServer();
            }
            return 0;

        } else if (this.actionMode == 20) {
            if (this.useNewProtocol) {
                dispatchStep(20);
            } else {
                this.sendUpdatePwdCommand(this.currentPassword, pendingCounter, lockUuid, transKey);
            }
            return 0;
        } else if (this.actionMode == 24) {

            if (this.useNewProtocol) {
                dispatchStep(24);
            }

            return 0;
        } else if (this.actionMode == 22) {
            if (this.useNewProtocol) {
                dispatchStep(22);
            }
            return 0;
        } else if (this.actionMode == 21) {
            if (this.useNewProtocol) {
                dispatchStep(21);
            }
            return 0;
        } else if (this.actionMode == 23) {
            if (this.useNewProtocol) {
                dispatchStep(23);
            }
            return 0;
        } else if (this.actionMode == 25) {
            if (this.useNewProtocol) {
                dispatchStep(25);
            }
            return 0;
        } else if (this.actionMode == 26) {
            Logger2.forTag(this.logTag).debug("mIsUseNewProtocol" + this.useNewProtocol);
            if (this.useNewProtocol) {
                dispatchStep(26);
            }
            return 0;
        } else if (this.actionMode == 27) {
            if (this.useNewProtocol) {
                dispatchStep(27);
            }
            return 0;
        } else if (this.actionMode == 30) {
            if (this.useNewProtocol) {
                dispatchStep(30);
            }
            return 0;
        } else if (this.actionMode == 33) {
            if (this.useNewProtocol) {
                dispatchStep(33);
            }
            return 0;
        } else if (this.actionMode == 35) {

            if (this.useNewProtocol) {
                dispatchStep(35);
            }
            return 0;
        } else if (this.actionMode == 36) {
            if (this.useNewProtocol) {
                dispatchStep(36);
            }
            return 0;
        } else if (this.actionMode == 37) {
            if (this.useNewProtocol) {
                dispatchStep(37);
            }
            return 0;
        } else if (this.actionMode == 41) {
            if (this.useNewProtocol) {
                dispatchStep(41);
            }
            return 0;
        } else if (this.actionMode == 38) {
            if (this.useNewProtocol) {
                dispatchStep(38);
            }
            return 0;
        } else if (this.actionMode == 32) {
            if (this.useNewProtocol) {
                dispatchStep(32);
            }
            return 0;
        } else if (this.actionMode == 39) {
            if (this.useNewProtocol) {
                dispatchStep(39);
            }
            return 0;
        } else if (this.actionMode == 40) {

            if (this.useNewProtocol) {
                dispatchStep(40);
            }
            return 0;
        } else if(this.actionMode == 29){
            // The battery is read only when a battery callback is set; otherwise mode 29 sends
            // nothing.
            if (this.batteryCallback != null){
                this.readBattery();
            }
            return 0;
        }else if (this.actionMode == 28) {
            // Offline unlock uses the cached key bleKeyInfo2. With cacheBleUsed 1 and an NB
            // bind in progress it sends a challenge code instead. Any other cacheBleUsed value
            // writes the raw key and returns.
            Logger2.forTag(this.logTag).debug("离线开门 mCacheBleUsed:" + this.cacheBleUsed);
            if (this.cacheBleUsed == 1) {
                if (this.isNbBinding) {
                    Logger2.forTag(this.logTag).debug("离线开门 mIsSessionKey:" + this.isNbBinding);
                    this.sendChallengeCodeCommand();
                    return 0;
                }
                this.data = BleCommandBuilder.buildUnlockCommand(bleKeyInfo2, -255, 1);
                if (null == this.data) {
                    Logger2.forTag(this.logTag).debugObject("sendData data" + this.data);
                }
            } else {
                Logger2.forTag(this.logTag).debug("离线开门 mCacheBleKeyInfo:" + bleKeyInfo2.getWrite_raw());
                this.writeRawKey(bleKeyInfo2);
                return 0;

            }
        }

        this.sendBytes(this.data);

        return 0;
    }
	private static String NULL = "";
	private static int sequenceNumber = 1;
	private int ackRetryCount = 0;
	private String cacheKeyPrefix;

	/**
	 * Fetches this device's key from the server. The token and AES secret are decrypted in place
	 * with encryptKey before the key is kept and saved. A null key or onError triggers resetKey,
	 * but onWrong only logs.
	 */
	private void fetchKeyFromServer() {
		ApiRequests.fetchBleKey(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
			@Override
			public void onError(int code, String message) {
				Logger2.get(logTag).log(message);
				resetKey();
			}

			@Override
			public void onWrong(int code, String message) {
				Logger2.get(logTag).log(message);
			}

			@Override
			public void onSuccess(final BleKeyInfo keyInfo) {
				if (keyInfo != null) {
					Logger2.get(logTag).log(keyInfo);
					Logger2.get(logTag).log("从服务器上获取到蓝牙钥匙成功");
					// If decryption throws, the key is neither assigned nor saved and bleKeyInfo
					// keeps its previous value.
					try {
						String decryptKey = encryptKey;
						keyInfo.setToken(AesUtil.decrypt(keyInfo.getToken(), decryptKey));
						keyInfo.setAesSecret(AesUtil.decrypt(keyInfo.getAesSecret(), decryptKey));
						bleKeyInfo = keyInfo;
						usedCount = keyInfo.getUsed();
						Logger2.get(logTag).log("从服务器上获取到蓝牙钥匙getUsed" + keyInfo.getUsed());

						keyStore.saveBleKey(keyInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Logger2.get(logTag).log("从服务器上没有获取到蓝牙钥匙，开始reset");
					resetKey();
				}
			}

			// 清除本地钥匙后向服务器重置钥匙
			private void resetKey() {
				// The key is cleared from memory, the key store and the per-phone disk cache
				// before a new one is requested. Any stale copy would otherwise be reused.
				bleKeyInfo = null;
				keyStore.removeBleKey(lockUuid);

				DiskCache cache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
				// The disk cache can be null, so the entry is removed only when the cache exists
				// and holds one.
				if (null != cache && null != (BleKeyInfo) cache.getObject(lockUuid)) {
					cache.remove(lockUuid);
				}

				// Errors from this request are ignored, so on failure no key is held until the
				// next fetch.
				ApiRequests.fetchBleKeyInfo(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {

					@Override
					public void onError(int arg0, String arg1) {
					}

					@Override
					public void onWrong(int arg0, String arg1) {
					}

					@Override
					public void onSuccess(final BleKeyInfo keyInfo) {
						Logger2.get(logTag).log("reset 成功:");
						try {
							String decryptKey = encryptKey;
							keyInfo.setToken(AesUtil.decrypt(keyInfo.getToken(), decryptKey));
							keyInfo.setAesSecret(AesUtil.decrypt(keyInfo.getAesSecret(), decryptKey));
							bleKeyInfo = keyInfo;
							usedCount = keyInfo.getUsed();
							keyStore.saveBleKey(keyInfo);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			}

		});
	}

	public boolean setMtu(int requestMtu) {
		Logger2.get(logTag).log("setMTU " + requestMtu);
		// BluetoothGatt.requestMtu exists only from API 21. A true result means the request was
		// queued, not that the MTU changed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		// This parses as (requestMtu > 20) == false, so 20 and below are rejected and 21 is the
		// smallest value sent.
		if (requestMtu > 20 == false) {
			return false;
		}
		if (gatt == null) {
			return false;
		}
		boolean bool = gatt.requestMtu(requestMtu);
		Logger2.get(logTag).log("requestMTU " + requestMtu + " ret=" + bool);
		return bool;
	}

	@Override
	public void setLockStatus(Context context, String macStr, String appId, YDBleCallback.GeneralCallback generalCallback) {
		Logger2.get(logTag).log("call syncServerTimeToLock matchLock------------uuid is:" + appId);
		this.context = context;
		bleMac = macStr;
		apiInProgress = true;
		lockUuid = appId;
		syncTimeCallback = generalCallback;
		setActionMode(19);
		try {
			Logger2.get(logTag).log("syncServerTimeToLock, mCurGatt:" + gatt + "， mIsConnect：" + connected);
			if ((gatt != null) && connected) {
				// MAC strings may differ in case, so the comparison ignores case. A different lock
				// forces a disconnect and a new scan.
				if (CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac)) {
					if (useNewProtocol) {
						dispatchStep(19);
					} else {
						syncTimeFromServer();
					}

				} else {
					if (gatt != null) { // 如果不为空，先断开连接
						closeGatt();
						connectingAddress = null;
						startScanTask();
					}
				}
			} else {
				connectingAddress = null;
				startScanTask();
			}
		} catch (IllegalArgumentException arg4) {
			Logger2.get(logTag).log("get bluetooth device failed");
		}
	}

	@Override
	public void getBattery(Context context, final String appId, String mac, YDBleCallback.GeneralCallback generalCallback2) {
		Logger2.get(logTag).log("call api delBleKeyOfServer----------");
		this.context = context;
		lockUuid = appId;
		cacheKeyPrefix = mac;
		this.generalCallback2 = generalCallback2;
		// Only onError and onSuccess reach the caller's callback. onWrong calls nothing.
		httpClient.unbindSlave(context, appId, mac, new HttpInterface.GeneralCallback() {
			@Override
			public void onError(int arg0, String arg1) {
				generalCallback2.onError(arg0, arg1);
			}

			@Override
			public void onSuccess(Object... arg0) {
				generalCallback2.onSuccess();
			}

			@Override
			public void onWrong(String arg0) {
			}
		});
	}

	private void sendUuidCommandWrapper(String keyInservice, String keyOfWriteForVerify) {
		Logger2.get(logTag).log("发送 uuid 命令");
		lockUuid = keyInservice;
		byte[] command = BleCommandBuilder.buildChallengeCommand(keyInservice, keyOfWriteForVerify);
		sendBytes(command);
	}

	/**
	 * 断线重连，返回 0 表示已连接，1 表示正在重连，-1 表示未重连
	 */
	private int tryReconnectWrapper() {
		// Only these action modes reconnect; every other mode returns -1 at once. The counter
		// rises before the check, so attempts 1 to 4 connect and the fifth call gives up.
		if ((actionMode == 1) || (actionMode == 17) || (actionMode == 18)
				||(actionMode == 21) || (actionMode == 23) || (actionMode == 24) || (actionMode == 25) || (actionMode == 13)|| (actionMode == 16)) {
			if ((gatt != null) && connected) {
				Logger2.get(logTag).log("重连第" + connectCount + "次， 已连接上");
				connectCount2 = connectCount;
				connectCount = 0;
				handler.removeMessages(105);
				return 0;
			}
			connectCount++;
			connectCount2 = connectCount;
			if (connectCount < 5) {
				// The old client is closed first so that each attempt holds a single
				// BluetoothGatt.
				closeGatt();
				Logger2.get(logTag).log("重连第" + connectCount + "次");
				gatt = bleDevice.connectGatt(context, false, new GattCallback());
				// Message 105 acts as an 8000 ms timeout per attempt, so there are at most four
				// attempts, about 32 s in total.
				handler.sendEmptyMessageDelayed(105, 8000);
				return 1;
			}
			Logger2.get(logTag).log("重连第" + connectCount + "次, 停止重连");

			// connectCount2 keeps the final count for the log upload after connectCount is zeroed.
			connectCount2 = connectCount;
			connectCount = 0;
			handler.removeMessages(105);
			// Only modes 1 and 17 report the failure to a callback, and only mode 1 uploads a
			// connection log.
			if (actionMode == 1) {
				Logger2.get(logTag).log("开锁连接失败");
				release();
				if (generalCallback2 != null) {
					generalCallback2.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
				}
				generalCallback2 = null;
			} else if (actionMode == 17) {
				release();
				connectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
			}
			if (actionMode == 1) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Logger2.get(logTag).trace("connectionLog - connect fail - actionMode = 1");
						ApiRequests.uploadConnectionLog(lockUuid, 3, connectCount2, 0, "连接门锁失败", new HttpInterface.NetCallback<Void>() {
							@Override
							public void onError(int arg0, String arg1) {
								Logger2.get(logTag).print("connect fail -- onError " + arg0 + " " + arg1);
							}

							@Override
							public void onWrong(int arg0, String arg1) {
								Logger2.get(logTag).print("connect fail -- onWrong " + arg0 + " " + arg1);
							}

							@Override
							public void onSuccess(Void resp) {
								Logger2.get(logTag).print("connect fail -- onSuccess");
								connectCount = 0;
								connectCount2 = 0;
							}
						});
					}
				});
			}
		}
		return -1;
	}

	@Override
	public void openLock(Context context, String macStr, String appId, YDBleCallback.GeneralCallback generalCallback) {
		Logger2.get(logTag).log("call api syncLockVersionToServer------------");
		Logger2.get(logTag).log("同步版本号开始获取设备固件信息");
		this.context = context;
		bleMac = macStr;
		apiInProgress = true;
		lockUuid = appId;
		this.generalCallback = generalCallback;
		setActionMode(31);
		try {
			Logger2.get(logTag).log("entry into syncLockVersionToServer, mCurGatt:" + gatt + "， mIsConnect：" + connected);
			if ((gatt != null) && connected) {
				if (CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac)) {
					if (useNewProtocol) {
						dispatchStep(31);
					} else {
						requestVersion();
					}
				} else {
					if (gatt != null) { // 如果不为空，先断开连接
						closeGatt();
					}
					startScanTask();
				}
			} else {
				startScanTask();
			}

		} catch (IllegalArgumentException arg5) {
			Logger2.get(logTag).log("get bluetooth device failed");
		}
	}

	/**
	 * 发送22命令
	 */
	private void sendCommand22Wrapper(String lockUuid, String transKey) {
		// Command 22 is built with an empty parameter map.
		HashMap<Integer, byte[]> params = new HashMap<>();
		sendBytes(BleCommandBuilder.buildSignedCommand(lockUuid, transKey, 22, params));
	}
    private YDBleCallback.GeneralCallback mUploadBleKeyCallback = null;
    /**
     * Static. sendTimeCommand resets it to -1 each time it runs.
     */
    /**
     * -1 means no history batch has been captured yet.
     */
    private static int cmdIndex = -1;

    private int ydBleManagerState = 0;

    private String pendingOtaVersion;
    private static int stepState;
    private String mOTAVersion = "";
    private String lockToken;
    private int fpTemplateOffset = 0;
    private int dataSource = 1;
    private int fpPacketIndex = 0;

    /**
     * True only for a non-null array with at least length bytes. Longer arrays pass and the extra
     * bytes are ignored; for example, three bytes with length 2 gives true.
     */
    private static boolean hasBytes(byte[] value, int length) {
        return value != null && value.length >= length;
    }

    /**
     * Handles one post-device-data reply. Under the new protocol it picks up a session secret,
     * then decrypts the payload into an L2 key map and acts on the first known key according to
     * actionMode.
     */
    private void handlePostDeviceData(BleCommand bleCommand) {
        PostDeviceCommand command = (PostDeviceCommand) bleCommand;
        // The session secret is replaced only by a non-empty value. Mode 28 then sends the uuid
        // packet directly, mode 1 and the listed modes post message 106, and any other mode only
        // keeps the secret.
        if (useNewProtocol){
            byte[] secretBytes = command.extraData;
            String s = ByteUtils.bytesToString(secretBytes);
            if(!TextUtils.isEmpty(s)){
                sessionSecret = s;
                if (actionMode == 1) {
                    if (ydBleManagerState == 1) {
                        handler.sendEmptyMessage(106);
                    } else {
                        handler.sendEmptyMessage(106);
                    }
                } else if (actionMode == 28) {
                    unlockWithKey(bleKeyInfo2, -255, 1);
                } else if (actionMode == 11
                        || actionMode == 4
                        || actionMode == 5
                        || actionMode == 3
                        || actionMode == 6
                        || actionMode == 13
                        || actionMode == 15
                        || actionMode == 31
                        || actionMode == 19
                        || actionMode == 18
                        || actionMode == 20
                        || actionMode == 21
                        || actionMode == 22
                        || actionMode == 23
                        || actionMode == 24
                        || actionMode == 25
                        || actionMode == 26
                        || actionMode == 27
                        || actionMode == 30
                        || actionMode == 32
                        || actionMode == 33
                        || actionMode == 37
                        || actionMode == 38
                        || actionMode == 35
                        || actionMode == 36
                        || actionMode == 39
                        || actionMode == 40
                        || actionMode == 41){
                    handler.sendEmptyMessage(106);
                }
            }
        }
        // Legacy decryption combines this timestamp with the MAC string and transKey. The new
        // protocol uses the session token and secret instead.
        long timeStamp = command.timeStamp;
        if (useNewProtocol){
             timeStamp = System.currentTimeMillis() / 1000;
        }
        String localUuid = lockUuid;
        // Requires lockUuid to be at least 10 characters long. The text after the first 10
        // characters is the MAC string used for legacy decryption. A shorter value, including the
        // initial empty one, makes substring throw before any packet is decoded.
        String lockMacStr = localUuid.substring(10);
        Logger2.with(logTag).log("接收到post_device_data 数据" + command.toString());
        HashMap<Integer, byte[]> dataMap = null;
        if (command.encryptData != null) {
            if(useNewProtocol){
                dataMap = StackL2Protocol.decryptDataWithKeys(command.encryptData, sessionToken, sessionSecret);
            } else {
                dataMap = StackL2Protocol.decryptDataWithTimestamp(command.encryptData, lockMacStr, timeStamp, this.transKey);
            }
        }

        // dataMap stays null when the command has no encrypted data or decryption gives nothing, and the
        // packet is then dropped with no callback. From here on the branches form one if/else
        // chain on L2 keys, so a map holding several keys is handled only by the first matching
        // branch, in the order written.
        if (dataMap == null) {
            return;
        }

        // 上报电量信息
        if (dataMap.containsKey(16)) {
            BatteryRetCommand batteryReply = new BatteryRetCommand(command.seqId, dataMap);
            if (actionMode == 7) {
                Logger2.with(logTag).log("向服务器上传电量" + batteryReply.battery);
                BatteryInfo info = new BatteryInfo();
                info.setBatt(batteryReply.battery);
                // Mode 7 chains three steps in order: battery upload, key fetch, then sending the
                // key to the lock. Any failure reports REGIST_FAILED through bindLockCallback,
                // which is called without a null check and so must be set in modes 7 and 12.
                ApiRequests.uploadBatteryInfo(deviceId, info, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        ApiRequests.fetchBleKeyInfo(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                            @Override
                            public void onSuccess(BleKeyInfo bleKeyInfo) {
                                // actionMode is read when the key response arrives, so it reflects
                                // the mode at that moment. gatt must still be non-null for
                                // the address lookup.
                                if (actionMode == 7 || actionMode == 12) {
                                    Logger2.with(logTag).log("bleKeyInfo is: "+ bleKeyInfo.toString());
                                    bleKeyInfo.setUuid(lockUuid);
                                    bleKeyInfo.setAddress(gatt.getDevice().getAddress());
                                    bleKeyInfo.setTransKey(transKey);
                                    bleKeyInfo.setToken(AesUtil.decrypt(bleKeyInfo.getToken(), encryptKey));
                                    bleKeyInfo.setAesSecret(AesUtil.decrypt(bleKeyInfo.getAesSecret(), encryptKey));
                                    if (actionMode == 7 || actionMode == 12) {
                                        bleKeyInfo.setIs_default(1);
                                    } else {
                                        bleKeyInfo.setIs_default(0);
                                    }
                                    Logger2.with(logTag).log("向门锁下发牙钥匙, mCurGatt is: " + gatt);
                                    sendBleKeyCommand(bleKeyInfo, lockUuid, transKey);
                                } else if (actionMode == 1) {
                                    ArrayList<OpenDoorHistoryInfo> local = DeviceInfoManager.getInstance(context).loadOpenDoorHistory(lockUuid);
                                    long lastTime ;
                                    if (local == null || local.size() == 0) {
                                        lastTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
                                    } else {
                                        lastTime = local.get(0).getTime() / 1000;
                                    }
                                    //开始指令同步历史记录
                                    openDoorHistories.clear();
                                    warnHistoryList.clear();
                                    sendTimestampCommand(lockUuid, transKey, lastTime);
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                            }

                            @Override
                            public void onWrong(int i, String s) {
                                bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                            }
                        });

                    }

                    @Override
                    public void onError(int i, String s) {
                        if (i == 4001) {
                            bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                        } else {
                            bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                        }
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                    }
                });
            } else if (actionMode == 12) {
                Logger2.with(logTag).log("暗绑过程中向服务器上传电量" + batteryReply.battery);
                BatteryInfo info = new BatteryInfo();
                info.setBatt(batteryReply.battery);
                ApiRequests.uploadBatteryInfo(deviceId, info, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        Logger2.with(logTag).log("暗绑过程中向服务器上传电量结束");
                        Logger2.with(logTag).log("向锁发送注册完成命令");
                        // In mode 12 the register-finish command follows the battery upload. The
                        // lock's next reply that matches none of the keys above is handled by the
                        // final branch, which submits the pairing result.
                        sendCommand22Wrapper(lockUuid, transKey);
                    }

                    @Override
                    public void onError(int i, String s) {
                        if (i == 4001) {
                            bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                        } else {
                            bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                        }
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                    }
                });
            } else if (actionMode == 11) {
                BatteryInfo info = new BatteryInfo();
                info.setBatt(batteryReply.battery);
                ApiRequests.uploadBatteryInfo(deviceId, info, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        Logger2.with(logTag).log("uploadBattery-----onSuccess");
                        // Mode 11 reports 6048 with the battery level as a string. Any upload
                        // failure reports 6049, whatever the server code.
                        batteryCallback.onSuccess(6048, String.valueOf(batteryReply.battery));
                    }


                    @Override
                    public void onError(int i, String s) {
                        Logger2.with(logTag).log("uploadBattery-----error");
                        batteryCallback.onError(6049, s);
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        batteryCallback.onError(6049, s);
                    }
                });
            }
        } else if (dataMap.containsKey(164)) {
            List<Integer> bleKeyIdList = StackL2Protocol.parsePwdIdList(dataMap.get(164));
            Logger2.with(logTag).logObject("蓝牙钥匙ID列表返回结果");
            // When generalCallback2 is null the upload result is dropped.
            httpClient.synchronizeBleIds(context, lockUuid, bleKeyIdList, new YDBleCallback.GeneralCallback() {
                @Override
                public void onError(int i, String s) {
                    if (generalCallback2 != null) {
                        generalCallback2.onError(i, s);
                    }
                }

                @Override
                public void onSuccess(Object... args) {
                    if (generalCallback2 != null) {
                        generalCallback2.onSuccess();
                    }
                }
            });
        } else if (dataMap.containsKey(68)) {
            List<Integer> pwdIdList = StackL2Protocol.parsePwdIdList(dataMap.get(68));
            if (pwdIdList == null) {
                if (pwdCallback != null) {
                    pwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "嵌入式返回密码id列表错误");
                }
                return;
            }
            // Only the id list is reset here. passwordList keeps what earlier packets added, so
            // the equality test in the key-71 branch assumes it was emptied before this sync
            // began.
            passwordIds.clear();
            passwordIds.addAll(pwdIdList);
            Logger2.with(logTag).log("获取密码id列表成功 mPwdIdList size:" + passwordIds.size());

            // With zero ids no password list is awaited, so the upload happens here with
            // passwordList as it stands. It runs only when pwdCallback is set.
            if (passwordIds.size() == 0) {
                if (pwdCallback != null) {
                    UploadPwdListInfo upload = new UploadPwdListInfo();
                    upload.setPasswords(passwordList);
                    upload.setTime(System.currentTimeMillis());
                    ApiRequests.uploadPasswordList(deviceId, upload, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (pwdCallback != null) {
                                pwdCallback.onSuccess(0, "密码列表已经更新");
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (pwdCallback != null) {
                                pwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }

                        @Override
                        public void onWrong(int i, String s) {
                            if (pwdCallback != null) {
                                pwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }
                    });
                }
            }
        } else if (dataMap.containsKey(71)) {
            Logger2.with(logTag).log("密码列表返回结果:");
            ArrayList<LockPasswordInfo> pwdList = StackL2Protocol.parsePwdInfoList(dataMap.get(71));
            if (pwdList != null) {
                Logger2.with(logTag).log("pwdList size:" + pwdList.size());
                passwordList.addAll(pwdList);
            }

            Logger2.with(logTag).log("mLockPasswords size:" + passwordList.size() + " mPwdIdList size is: " + passwordIds.size());
            // Password entries arrive over several key-71 packets and are appended to
            // passwordList. Work starts only once the count equals the id count from key 68. A
            // lost packet leaves the count short and a repeated one overshoots it; either way
            // nothing more happens for this sync.
            if (passwordList.size() == passwordIds.size()) {
                //和服务器的密码列表做比较
                if (actionMode == 3 || actionMode == 5) {

                    Logger2.with(logTag).log("mServerPasswordList size:" + fetchedPasswords.size());
                    // Merging runs only when both the lock and server lists are non-empty;
                    // otherwise no server metadata is copied and pwd_state is left as parsed. Each
                    // lock entry is matched by id against the whole server list, so the cost is
                    // lock count times server count.
                    if (passwordList.size() > 0 && fetchedPasswords.size() > 0) {
                        for (LockPasswordInfo lock : passwordList) {
                            Logger2.with(logTag).log("local info:" + lock.toString());
                            boolean isFind = false;
                            for (LockPasswordInfo server : fetchedPasswords) {
                                Logger2.with(logTag).log("server info:" + server.toString());
                                if (server.getId() == lock.getId()) {
                                    lock.setName(server.getName());
                                    lock.setOperation(server.getOperation());
                                    lock.setOperation_stage(server.getOperation_stage());
                                    lock.setNotify(server.getNotify());
                                    lock.setTime(server.getTime());
                                    isFind = true;
                                    break;
                                }
                            }

                            // A lock password with no server match gets operation 1 and
                            // operation_stage 3.
                            if (!isFind) {
                                //该密码未在服务器中发现
                                lock.setOperation(1);
                                lock.setOperation_stage(3);
                            }


                            // Derives pwd_state from the lock data and the current time in
                            // seconds. State 2 becomes 5. Otherwise a permission status of 1 gives
                            // 2. Otherwise now after end gives 4, now before begin gives 3, and
                            // anything between gives 2. Example with begin 1000 and end 2000: now
                            // 2500 gives 4, now 500 gives 3, now 1500 gives 2. getPermission()
                            // must not be null.
                            if (lock.getPwd_state() == 2) {
                                lock.setPwd_state(5);
                            } else {
                                if (lock.getPermission().getStatus() == 1) {
                                    lock.setPwd_state(2);  //有效
                                } else {
                                    if (System.currentTimeMillis() / 1000 > lock.getPermission().getEnd()) {
                                        lock.setPwd_state(4); //已过期
                                    } else {
                                        if (System.currentTimeMillis() / 1000 < lock.getPermission().getBegin()) {
                                            lock.setPwd_state(3); //未生效
                                        } else {
                                            lock.setPwd_state(2);  //有效
                                        }
                                    }
                                }

                            }

                        }
                    }
                }


                if (actionMode == 3) {
                    UploadPwdListInfo upload = new UploadPwdListInfo();
                    upload.setPasswords(passwordList);
                    upload.setTime(System.currentTimeMillis());
                    ApiRequests.uploadPasswordList(deviceId, upload, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (pwdCallback != null) {
                                pwdCallback.onSuccess(0, "密码列表已经更新");
                            }

                            // The flag is cleared before the call, so the follow-up clear runs
                            // once per successful upload.
                            if (isSendingCmd) {
                                isSendingCmd = false;
                                clearAllPasswords(context, lockUuid, pwdCallback);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (pwdCallback != null) {
                                pwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }

                        @Override
                        public void onWrong(int i, String s) {
                            if (pwdCallback != null) {
                                pwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }
                    });
                } else if (actionMode == 5) {
                    Logger2.with(logTag).log("取得锁里的密码列表，开始删除指定密码， pwdid is："+ pwdId);
                    // The delete is posted 500 ms later on the handler. pwdId is static and
                    // is read when the runnable runs, not when it is posted.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            //删除密码
                            sendDelPwdCommand(lockUuid, pwdId, transKey);
                        }
                    }, 500);

                } else if (actionMode == 20) {
                    Logger2.with(logTag).log("取得锁里的密码列表，开始更新指定密码， pwdid is："+ pwdId);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            sendUpdatePwdCommand(currentPassword, pendingCounter, lockUuid, transKey);
                        }
                    }, 500);

                } else if (actionMode == 4) {
                    Logger2.with(logTag).log("添加密码");
                    // Every password is marked operation_stage 3 before the list is uploaded.
                    for (LockPasswordInfo lock : passwordList) {
                        lock.setOperation_stage(3);
                    }
                    UploadPwdListInfo upload = new UploadPwdListInfo();
                    upload.setPasswords(passwordList);
                    upload.setTime(System.currentTimeMillis());
                    ApiRequests.uploadPasswordList(deviceId, upload, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (pwdCallback != null) {
                                pwdCallback.onSuccess("添加密码成功，上传密码列表到服务器成功");
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (pwdCallback != null) {
                                pwdCallback.onError(i, "添加密码失败, 上传密码列表到服务器失败");
                            }

                        }

                        @Override
                        public void onWrong(int i, String s) {
                            if (pwdCallback != null) {
                                pwdCallback.onError(i, "添加密码失败, 上传密码列表到服务器失败");
                            }
                        }
                    });
                }



            }
        } else if (dataMap.containsKey(84)) {
            // Key 84 holds a nested TLV. Each field stays -1 when its tag is absent or too short,
            // so a reply with no usable error code lands in the final failure branch.
            HashMap<Integer, byte[]> map = BleCommandBuilder.parseTlvMap(dataMap.get(84));
            int stepNum = -1;
            byte[] stepNumBytes;
            int totalCount = -1;
            int currentCount = -1;
            int errorCode = -1;
            byte[] errorCodeBytes;
            int fpId = -1;
            byte[] fpIdBytes;
            byte[] totalCountAndCurrentCountBytes;

            if (hasBytes(map.get(142), 2)) {
                stepNumBytes = map.get(142);
                stepNum = ByteUtils.packShortBE(stepNumBytes[0], stepNumBytes[1]);
            }
            if (hasBytes(map.get(143), 4)) {
                totalCountAndCurrentCountBytes = map.get(143);
                // Tag 143 packs two big-endian shorts, total then current: bytes 00 05 00 02 give
                // total 5 and current 2.
                totalCount = ByteUtils.packShortBE(totalCountAndCurrentCountBytes[0], totalCountAndCurrentCountBytes[1]);
                currentCount = ByteUtils.packShortBE(totalCountAndCurrentCountBytes[2], totalCountAndCurrentCountBytes[3]);
            }
            if (hasBytes(map.get(131), 2)) {
                errorCodeBytes = map.get(131);
                errorCode = ByteUtils.packShortBE(errorCodeBytes[0], errorCodeBytes[1]);
            }
            if (hasBytes(map.get(73), 2)) {
                fpIdBytes = map.get(73);
                fpId = ByteUtils.packShortBE(fpIdBytes[0], fpIdBytes[1]);
            }

            // In mode 36 with a non-null connectTask, the parsed step values go to it and the
            // generic handling below is skipped. With connectTask null the packet falls through to
            // the callbacks.
            if (actionMode == 36){
                if (connectTask != null) {
                    connectTask.onAddFpResult( command,errorCode,stepNum,totalCount,currentCount);
                    return;
                }
            }

             Logger2.with(logTag).log("addFp errorCode:" + errorCode + ", mStepNum:" + stepNum + ", mTotalCount:" + totalCount + ", mCurrentCount:" + currentCount);
            // Two-byte values here are big-endian, so bytes 0x03 0xE8 give 1000.
            if (errorCode == 1000){
                if (stepNum == 1001 || stepNum == 1000) {
                    if (fpCallback != null) {
                        fpCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_ADD_FP_STEP, totalCount, currentCount);
                        Logger2.with(logTag).logObject("---添加指纹进度回调");
                    }
                } else if (stepNum == 1003) {
                    // fpIndex is static and decides what follows a finished recording. A value
                    // of 1 saves the fingerprint on the lock; 2 fetches its template instead.
                    if (fpIndex == 1){
                        if (fpCallback != null) {
                            fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_ADD_FP_SUCCESS, "录入指纹成功");
                        }
                        sendSaveFingerPrint();
                    } else  if (fpIndex == 2 ){
                        sendGetFingerPrintTemplateCommand();
                        Logger2.with(logTag).logObject("---发送从门锁获取指纹模板广播");
                    }

                } else if (stepNum == 1005) {
                    if (fpCallback != null) {
                        fpCallback.onProgress(6031, "从门锁获取指纹模板成功");
                        Logger2.with(logTag).logObject("---从门锁获取指纹模板成功");
                        // The template upload runs only when fpCallback is set. With no
                        // callback the template reply is ignored and fpRecording is left
                        // unchanged.
                        fpRecording = false;
                        //上传指纹信息
                        uploadFingerprintTemplate();
                    }
                }else if (stepNum == 1006) {
                    if (fpCallback != null) {
                        fpCallback.onProgress(6033, "下载指纹模板到门锁成功");
                        Logger2.with(logTag).logObject("---下载指纹模板到门锁成功");
                        // Setting fpIndex to 1 makes the later step-1007 reply report the
                        // result. fingerPrintInfo must be non-null here, and its foreign key is
                        // set to the template id before the save command goes out.
                        fpIndex = 1;

                        fingerPrintInfo.setForeign_key(fingerPrintInfo.getFp_template_id());
                        sendSaveFingerPrint();
                    }
                } else if (stepNum == 1007) {
                    if (fpCallback != null) {
                        // When fpIndex is not 1 the save step is only logged and no result is
                        // reported.
                        if (fpIndex == 1){
                            fpCallback.onProgress(6036, "门锁保存指纹模板成功");
                            Logger2.with(logTag).logObject("---门锁保存指纹模板成功");
                            saveFingerprintResultToServer(0x1);
                        } else {
                            Logger2.with(logTag).logObject("---门锁录入结束，不保存指纹模板");
                        }
                    }
                }
            } else if (errorCode == 1109){
                if (fpCallback != null) {
                    fpCallback.onProgress(6037, "指纹保存失败");
                    Logger2.with(logTag).logObject("---指纹保存失败");
                    saveFingerprintResultToServer(0x2);
                }
            } else if(errorCode == 1110){
                if (fpCallback != null) {
                    fpCallback.onProgress(6035, "指纹模板获取失败");
                    Logger2.with(logTag).logObject("---指纹模板获取失败");
                }
            }else  if(errorCode == 1111){
                if (fpCallback != null) {
                    fpCallback.onProgress(6038, "指纹模板校验失败");
                    Logger2.with(logTag).logObject("---指纹模板校验失败");
                }
            }else {
                if (fpCallback != null) {
                    fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_ADD_FP_FAIL, "添加指纹失败");
                    Logger2.with(logTag).logObject("---发送添加指纹失败广播" + errorCode);
                }
            }
        } else if (dataMap.containsKey(146)) {
            byte[] fingerprintTemplateTotalBytes = dataMap.get(146);
            Logger2.with(logTag).logObject("---mFingerPrintTemplateTotal:" + ByteUtils.bytesToSpacedHex(fingerprintTemplateTotalBytes));
            HashMap<Integer, byte[]> mapTemplateTotal = BleCommandBuilder.parseTlvMap(fingerprintTemplateTotalBytes);
            if (hasBytes(mapTemplateTotal.get(73), 2)){
                byte[] fpIdBytes = mapTemplateTotal.get(73);
                int fpid = ByteUtils.packShortBE(fpIdBytes[0], fpIdBytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateTotal FpId:" + fpid);
            }
            // The CRC is kept both in memory and in preferences under "fp_template_crc".
            if (hasBytes(mapTemplateTotal.get(62), 2)) {
                byte[] Bytes = mapTemplateTotal.get(62);
                fpTemplateCrc = ByteUtils.packShortBE(Bytes[0], Bytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateTotal mFingerprintTemplateCRC:" + fpTemplateCrc);
                PreferenceHelper.getInstance(context).putValue("fp_template_crc", fpTemplateCrc);
            }  if (mapTemplateTotal.containsKey(63)) {
                byte[] Bytes = mapTemplateTotal.get(63);
                fpPacketIndex = ByteUtils.bytesToIntBE(Bytes);
                Logger2.with(logTag).log("mFingerPrintTemplateTotal mFingerprintTemplateTotalLength:" + fpPacketIndex);
            }
        } else if (dataMap.containsKey(147)) {
            byte[] fingerprintTemplateSendTotalBytes = dataMap.get(147);
            Logger2.with(logTag).logObject("---mFingerPrintTemplateSendTotal:" + ByteUtils.bytesToSpacedHex(fingerprintTemplateSendTotalBytes));
            HashMap<Integer, byte[]> mapTemplateSendTotal = BleCommandBuilder.parseTlvMap(fingerprintTemplateSendTotalBytes);
            if (hasBytes(mapTemplateSendTotal.get(73), 2)){
                byte[] Bytes = mapTemplateSendTotal.get(73);
                int fpid = ByteUtils.packShortBE(Bytes[0], Bytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateSendTotal FpId:" + fpid);
            }

            // Template fields are not reset per packet, so a tag missing from this reply keeps the
            // value from an earlier one.
            if (mapTemplateSendTotal.containsKey(56)) {
                byte[] Bytes = mapTemplateSendTotal.get(56);
                fpTemplateOffset = ByteUtils.bytesToIntBE(Bytes);
                Logger2.with(logTag).log("mFingerPrintTemplateSendTotal mFpTemplateOffset:" + fpTemplateOffset);
            }

            if (hasBytes(mapTemplateSendTotal.get(57), 2)) {
                byte[] Bytes = mapTemplateSendTotal.get(57);
                pendingDataIndex = ByteUtils.packShortBE(Bytes[0], Bytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateSendTotal mFingerprintTemplateSingleLength:" + pendingDataIndex);
            }

            if (hasBytes(mapTemplateSendTotal.get(216), 2)) {
                byte[] Bytes = mapTemplateSendTotal.get(216);
                pendingDataCount = ByteUtils.packShortBE(Bytes[0], Bytes[1]);
                Logger2.with(logTag).log("mFingerPrintTemplateSendTotal mFingerprintTemplateSinglemCount:" + pendingDataCount);
            }

            if (actionMode == 36){
                if (connectTask != null) {
                    connectTask.handleTemplateRequest( fpTemplateOffset, pendingDataIndex,pendingDataCount);
                    return;
                }
            }

            // Removing any pending 108 first means at most one such message is queued, however
            // many key-147 packets arrive.
            handler.removeMessages(108);
            handler.sendEmptyMessageDelayed(108, 0);
        } else if (dataMap.containsKey(83)) {
            List<Integer> fingerPrintIdList = StackL2Protocol.parsePwdIdList(dataMap.get(83));
            if (fingerPrintIdList == null) {
                if (fpCallback != null) {
                    fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST_FAIL, "嵌入式返回的职位id列表错误");
                }
                return;
            }
            fpIds.clear();
            fpIds.addAll(fingerPrintIdList);
            int fingerPrintListSize = fpIds.size();
            Logger2.with(logTag).logObject("fingerPrintIdList size:" + fingerPrintListSize);
            // An empty fingerprint id list completes the sync here. With ids present, the key-176
            // branch waits for a matching count. fpList is not cleared here, so it must
            // be empty before a sync begins.
            if (fingerPrintListSize == 0) {
                if (fpCallback != null) {
                    fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST, "同步指纹列表到服务器成功");
                }
            }
        } else if (dataMap.containsKey(176)) {
            Logger2.with(logTag).log("指纹列表返回结果:");
            ArrayList<FingerPrintInfo> fpList = StackL2Protocol.parseFingerprintList(dataMap.get(176));
            if (fpList != null) {
                Logger2.with(logTag).log("指纹列表返回结果 fpList size:" + fpList.size());
                this.fpList.addAll(fpList);
                Logger2.with(logTag).log("指纹列表返回结果 mFingerPrintList size:" + this.fpList.size());
                for (int i = 0; i < this.fpList.size(); i++) {
                    Logger2.with(logTag).log("指纹列表返回结果 mFingerPrintList item:" + this.fpList.get(i).toString());
                }
            }

            // Same completion rule as for passwords: syncing starts only when the accumulated list
            // size equals the id count.
            if (fpIds.size() == this.fpList.size()) {
                syncFingerPrintList();
            }
        } else if (dataMap.containsKey(113)) {
            byte[] historyBytes = dataMap.get(113);
            Logger2.with(logTag).log("历史记录列表返回结果: " + ByteUtils.bytesToSpacedHex(historyBytes));
            // 解析本次返回包的条数
            byte[] usedCountB = dataMap.get(241);
            // Key 241 holds this packet's two-byte big-endian count. Without it the packet is
            // dropped before any history is parsed or added.
            if (!hasBytes(usedCountB, 2)) {
                return;
            }
            int usedCount = ByteUtils.packShortBE(usedCountB[0], usedCountB[1]);
            Logger2.with(logTag).log("本次返回记录条数：" + usedCount);
            // cmdIndex keeps the count from the first packet of a batch, with -1 meaning nothing
            // captured yet. It is reset to -1 only in the full-batch branch below, so it must be
            // reset before another sync for this capture to happen again.
            if (cmdIndex == -1) {
              cmdIndex = usedCount;
            }

            ArrayList<OpenDoorHistoryInfo> historyList = StackL2Protocol.parseOpenDoorHistoryList(historyBytes);
            if (historyList != null) {
                Logger2.with(logTag).log("historyList.size:" + historyList.size());
                openDoorHistories.addAll(historyList);
            }
            ArrayList<WarnHistoryInfo> warnHistoryList = StackL2Protocol.parseWarnHistoryList(historyBytes);
            if (warnHistoryList != null) {
                Logger2.with(logTag).log("warnhistoryList.size:" + warnHistoryList.size());
                this.warnHistoryList.addAll(warnHistoryList);
            }
            int itemCount = openDoorHistories.size();

            // A count of 0 marks the end of a batch. The accumulated list is reversed before use,
            // so index 0 then holds the entry received last.
            if (usedCount == 0) {
                Collections.reverse(openDoorHistories);
                if (actionMode == 6) {
                    // The first packet's count is compared with packetLimit (40 unless changed
                    // elsewhere). Equality counts as a full batch, and the next batch is requested
                    // from the time of entry 0. getTime() is in milliseconds and is divided by
                    // 1000, e.g. 5000 ms becomes 5 s.
                    if (cmdIndex == packetLimit){
                        Logger2.with(logTag).log("本次大包同步完成，再请求下个大包");
                        long lastTime;
                        if (openDoorHistories == null || openDoorHistories.size() == 0) {
                            lastTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
                        } else {
                            lastTime = openDoorHistories.get(0).getTime() / 1000;
                        }
                        Logger2.with(logTag).log("本次大包同步完成，再请求下个大包,localLastTime is: " + lastTime);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendTimestampCommand(lockUuid, transKey, lastTime);
                            }
                        }, 500);
                        cmdIndex = -1;
                    } else {
                        // pendingData is cleared once history sync ends.
                        BleCommandBuilder.pendingData = null;
                        if (actionMode == 6) {
                            if (historyCallback != null) {
                                historyCallback.onStage(Constants.YD_BLE_ERROR_CODE_SUCCESS, "同步历史记录成功");
                            }
                        }
                        Logger2.with(logTag).log("所有历史记录同步完成，开始上传服务器");
                        ApiRequests.fetchOpenDoorHistoryPage(deviceId, dataSource, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
                            @Override
                            public void onSuccess(SyncOpenDoorHistoryInfo data) {
                                String lastTime;
                                // The server time is in seconds and is scaled to milliseconds to
                                // compare with entry times. A zero time means the server holds no
                                // history yet, so every local record is uploaded.
                                if (data.getTime() >= 0) {
                                    lastTime = data.getTime()*1000 + "";
                                    Logger2.with(logTag).log("把新的历史记录上传到服务器" + openDoorHistories.size());
                                    int index = 0;
                                    if (openDoorHistories != null && openDoorHistories.size() > 0) {
                                        long time = Long.parseLong(lastTime);
                                        for (int i = 0; i < openDoorHistories.size(); i++) {
                                            if (openDoorHistories.get(i).getTime() > time) {
                                                index = i;
                                                break;
                                            }
                                        }
                                        List<OpenDoorHistoryInfo> yy = openDoorHistories.subList(index, openDoorHistories.size());
                                        Gson gson = new Gson();
                                        Logger2.with(logTag).log("上传的历史记录数据：" + gson.toJson(yy));
                                        long deleteBeforeTime;
                                        if (yy != null && yy.size() > 0) {
                                            deleteBeforeTime = yy.get(0).getTime();
                                        } else {
                                            deleteBeforeTime = time;
                                        }
                                        Logger2.with(logTag).log("删除锁xx时间之前的记录：" + deleteBeforeTime);
                                        uploadHistory(gson.toJson(yy), gson.toJson(LegacyOperatorFactory.this.warnHistoryList), deleteBeforeTime);
                                    } else {
                                        if (warnHistoryList != null && warnHistoryList.size() > 0) {
                                            Gson gson = new Gson();
                                            uploadHistory(gson.toJson(openDoorHistories), gson.toJson(warnHistoryList), Long.parseLong(lastTime));
                                        } else {
                                            Logger2.with(logTag).log("没有要上传的历史记录数据");
                                            uploadHistoryDone();
                                            if (actionMode == 2) {
                                                if (generalCallback2 != null) {
                                                    generalCallback2.onSuccess();
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                // historyCallback is called without a null check, so it must be
                                // set for mode 6.
                                historyCallback.onError(i, "上传开门历史记录失败");
                            }

                            @Override
                            public void onWrong(int i, String s) {
                                historyCallback.onError(i, "上传开门历史记录失败");
                            }
                        });

                   }
                } else if (actionMode == 1) {
                    httpClient.getServerTime(context, new HttpInterface.GeneralCallback() {
                        @Override
                        public void onError(int errCode, String msg) {
                            if (generalCallback2 != null) {
                                generalCallback2.onError(errCode, "get server time failed");
                            }
                        }

                        @Override
                        public void onSuccess(Object... args) {
                            // The server time is sent to the lock only when args[0] is 0, and
                            // args[1] must then be a decimal string that parses as long. onWrong
                            // does nothing, so that path ends silently.
                            if (((Integer) args[0]).intValue() == 0) {
                                long serverTime = Long.parseLong((String) args[1]);
                                sendTimestampDelayed(lockUuid, transKey, serverTime);
                            }
                        }

                        @Override
                        public void onWrong(String msg) {

                        }
                    });
                }
            }
        } else if (dataMap.containsKey(47) ||
                dataMap.containsKey(156) ||
                dataMap.containsKey(155)) {
            NBInfo nbInfo = null;
            // NB info is parsed if either tag 155 or 156 is present, and either argument may be
            // null. A packet with NB tags but no tag 47 parses them and then does nothing with the
            // result.
            if (dataMap.containsKey(156) || dataMap.containsKey(155)) {
                Logger2.with(logTag).log("取得了NB版本信息，开始解析数据");
                nbInfo = StackL2Protocol.parseNbInfo(dataMap.get(156), dataMap.get(155));
                Logger2.with(logTag).log("取得了NB版本信息，nbInfo:" + nbInfo);
            } else {
                Logger2.with(logTag).log("没有 L2_KEY_NB_INFO 或 L2_KEY_NB_RSSI");
            }
            if (dataMap.containsKey(47)) {
                Logger2.with(logTag).log("取得了固件版本信息，开始解析数据");
                byte[] fwVersionBytes = dataMap.get(47);
                HashMap<Integer, byte[]> fwVersionV3Map = StackL2Protocol.parseParamMap(fwVersionBytes);
                String protocolVersion = "";
                if (fwVersionV3Map.containsKey(46)) {
                    byte[] _v = fwVersionV3Map.get(46);
                    if (_v != null && _v.length > 0) {
                        // Version strings are decoded with the platform default charset. A missing
                        // or empty tag leaves the version empty.
                        protocolVersion = new String(_v);
                        Logger2.with(logTag).logObject("protocolVersion:" + protocolVersion);
                    }
                }
                String hardwareVersion = "";
                if (fwVersionV3Map.containsKey(51)) {
                    byte[] _v = fwVersionV3Map.get(51);
                    if (_v != null && _v.length > 0) {
                        hardwareVersion = new String(_v);
                        Logger2.with(logTag).logObject("hardwareVersion:" + hardwareVersion);
                    }
                }
                String appVersion = "";
                if (fwVersionV3Map.containsKey(52)) {
                    byte[] _v = fwVersionV3Map.get(52);
                    if (_v != null && _v.length > 0) {
                        appVersion = new String(_v);
                        Logger2.with(logTag).logObject("appVersion:" + appVersion);
                    }
                }
                String zigbeeVersion = "";
                if (fwVersionV3Map.containsKey(53)) {
                    byte[] _v = fwVersionV3Map.get(53);
                    if (_v != null && _v.length > 0) {
                        zigbeeVersion = new String(_v);
                        Logger2.with(logTag).logObject("zigbeeVersion:" + zigbeeVersion);
                    }
                }
                String bleVersion = "";
                if (fwVersionV3Map.containsKey(40)) {
                    byte[] _v = fwVersionV3Map.get(40);
                    if (_v != null && _v.length > 0) {
                        bleVersion = new String(_v);
                        Logger2.with(logTag).logObject("bleVersion:" + bleVersion);
                    }
                }
                String fpVersion = "";
                if (fwVersionV3Map.containsKey(41)) {
                    byte[] _v = fwVersionV3Map.get(41);
                    if (_v != null && _v.length > 0) {
                        fpVersion = new String(_v);
                        Logger2.with(logTag).logObject("fpVersion:" + fpVersion);
                    }
                }
                // Version results go to only one receiver, checked in this order: mode 31, then
                // commandCallbackHandler, then the master-control OTA callback, then the ordinary
                // OTA callback.
                if (actionMode == 31){
                    uploadLockVersion(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion, nbInfo);
                    return;
                }
                if (commandCallbackHandler != null) {
                    commandCallbackHandler.checkVersion(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion, nbInfo);
                } else if (mMasterControlOtaCallback != null) {
                    Logger2.with(logTag).logObject("mOTAVersion = " + mOTAVersion + " ----- appVersion = " + appVersion);
                    if (mOTAVersion.equals(appVersion)) {
                        uploadFirmwareInfo(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion);
                    } else {
                        realUpgradeMasterControl(mOTAVersion, masterFirmwarePath);
                    }
                } else if (otaCallback != null) {
                    // D2F models compare the target version with the BLE version; all others
                    // compare it with the app version. An exact string match reports the versions,
                    // and any difference starts the upgrade.
                    if (Constants.D2F_MODEL_ARR[0].equals(deviceModel)) {
                        Logger2.with(logTag).log("这是d2f的锁  mOTAVersion = " + mOTAVersion + "-----bleVersion = " + bleVersion + "------fpVersion" + fpVersion);
                        if (mOTAVersion.equals(bleVersion)) {
                            uploadFirmwareInfo(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion);
                        } else {
                            updateFirmware();
                        }
                    } else {
                        Logger2.with(logTag).log("这是其他的锁  mOTAVersion = " + mOTAVersion + "-----appVersion = " + appVersion + "------bleVersion" + bleVersion + "------fpVersion" + fpVersion);
                        if (mOTAVersion.equals(appVersion)) {
                            uploadFirmwareInfo(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion);
                        } else {
                            updateFirmware();
                        }
                    }

                }
            }
        } else if (dataMap.containsKey(112)){
            Logger2.with(logTag).logInfo("lock report event");
            byte[] lockEventBytes = dataMap.get(112);

            String battery_voltage = "";
            if (hasBytes(dataMap.get(186), 2)){
                byte[] bytes = dataMap.get(186);
                // Tag 186 is a two-byte big-endian voltage sent on as a one-element JSON array:
                // bytes 0x0C 0x80 give 3200 and "[3200]". Without the tag the voltage stays empty.
                int voltage = ByteUtils.packShortBE(bytes[0], bytes[1]);
                int voltageArray[] = new int[1];
                voltageArray[0] = voltage;
                Gson gson = new Gson();
                battery_voltage = gson.toJson(voltageArray);
            }

            LockEventInfo lockEventInfo = StackL2Protocol.parseLockEvent(lockEventBytes);
            Logger2.with(logTag).logObject("lockEventBytes: " + ByteUtils.bytesToSpacedHex(lockEventBytes) + ", battery_voltage: " + battery_voltage + ", lockEventInfo:" + lockEventInfo);
            if (lockEventInfo != null){
                lockEventInfo.setVoltage(battery_voltage);
                lockEventInfo.setSource_name(pendingOtaVersion);
                uploadLockEvent(lockEventInfo);
            }
        }  else if (dataMap.containsKey(150)){
            Logger2.with(logTag).logInfo("获取到锁config");
            byte[] lockConfig = dataMap.get(150);
            LockConfigInfo lockConfigInfo = StackL2Protocol.parseLockConfigInfo(lockConfig);
            Logger2.with(logTag).logInfo("获取到锁config：" + lockConfigInfo);
            if (configCallback != null){
                configCallback.onSuccess(lockConfigInfo);
            }
        } else if (dataMap.containsKey(203)) {
            List<Integer> nfcIdList = StackL2Protocol.parseNfcIdList(dataMap.get(203));
            if (nfcIdList == null) {
                if (nfcCallback != null) {
                    nfcCallback.onError(6062, "嵌入式返回NFC id列表到错误");
                }
                return;
            }
            nfcIds.clear();
            nfcIds.addAll(nfcIdList);
            int nfcIdListSize = nfcIds.size();
            Logger2.with(logTag).logObject("mNFCIdList size:" + nfcIdListSize);
            // An empty NFC id list finishes the NFC sync at once with an empty list. nfcList is
            // not cleared here, so it must be empty before a sync begins.
            if (nfcIdListSize == 0) {
                uploadNfcListToServer(new ArrayList<>());
            }
        } else if (dataMap.containsKey(133)) {
            Logger2.with(logTag).log("NFC内容列表返回结果:");
            ArrayList<LockNFCInfo> nfcList = StackL2Protocol.parseNfcInfoList(dataMap.get(133));
            if (nfcList != null) {
                Logger2.with(logTag).log("nfc列表返回结果 nfcList size:" + nfcList.size());
                this.nfcList.addAll(nfcList);
                for (int i = 0; i < nfcList.size(); i++) {
                    Logger2.with(logTag).log("nfc列表返回结果 mNFCList item:" + nfcList.get(i).toString());
                }
            }
            Logger2.with(logTag).log("判断 mNFCIdList size:" + nfcIds.size());
            Logger2.with(logTag).log("判断 mNFCList size:" + this.nfcList.size());

            // Same counting rule: the list is fetched only when accumulated NFC entries equal the
            // id count.
            if (nfcIds.size() == nfcList.size()) {
                fetchNfcList();
            }
        }else if (dataMap.containsKey(165)) {
            Logger2.with(logTag).log("绑定NB门锁返回信息:");
            byte[] bindNbBytes = dataMap.get(165);
            HashMap<Integer, byte[]> nbInfoMap = BleCommandBuilder.parseTlvMap(bindNbBytes);

            NBInfo nbInfo = null;
            byte[] nbInfoBytes = nbInfoMap.get(156);
            nbInfo = StackL2Protocol.parseNbInfo(nbInfoBytes, null);
            Logger2.with(logTag).log("取得了NB版本信息，nbInfo:" + nbInfo);

            byte[] tokenBytes = nbInfoMap.get(35);
            // tokenBytes is null when tag 35 is absent and is passed on unchanged.
            sendNbBindInfo(tokenBytes, nbInfo);


        }else {
            // 保存锁uuid与蓝牙地址的对应关系
            HashMap cacheMap = FileUtils.loadMap(context, cacheKeyPrefix + "_uuid_addr");

            if (cacheMap.containsValue(lockUuid)) {
                cacheMap.remove(lockUuid);
            }

            // Any decrypted packet matching none of the keys above is treated as registration
            // finished. The uuid-to-address map is saved under cacheKeyPrefix plus "_uuid_addr",
            // and put replaces any earlier address for lockUuid. gatt must be non-null here.
            cacheMap.put(lockUuid, gatt.getDevice().getAddress());
            FileUtils.saveMap(context, cacheMap, cacheKeyPrefix + "_uuid_addr");

            Logger2.with(logTag).log("registerFinish");
            // Mode 12 reports to the server through submitPair and mode 7 through finishRegister.
            // Other modes only refresh the address cache.
            if (actionMode == 12) {
                ApiRequests.submitPair(deviceId, "ok", new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        Logger2.with(logTag).log("registFinish ok");
                        bindLockCallback.onSuccess(Constants.YD_BLE_PROGRESS_CODE_BIND_SUCCESS, "设备绑定成功");
                    }

                    @Override
                    public void onError(int i, String s) {
                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, s);
                    }
                });
            } else if (actionMode == 7) {
                httpClient.getUsedState(context, lockUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onError(int errCode, String msg) {
                        bindLockCallback.onError(errCode, msg);
                    }

                    @Override
                    public void onSuccess(Object... args) {
                        bindLockCallback.onSuccess();
                    }

                    @Override
                    public void onWrong(String msg) {

                    }
                });

            }
        }
    }
    private boolean isPendingFlag = false;
    private int fpPacketOffset;
    // 主控OTA收到ack后发送下一包的延时

    /**
     * Set only through setTimeout.
     */
    private int ackBaseCount = 0;

    /**
     * Binds the lock on the server and, on success, fetches server time and sends it to the lock
     * with transKey. A non-zero result, or onWrong, ends the chain with no callback.
     */
    private void registerAndBind() {
        httpClient.bindDevice(context, lockUuid, new HttpInterface.GeneralCallback() {

            @Override
            public void onError(int error, String message) {
                // Both branches report the same registration-failed progress, whatever the error
                // code.
                if (error == 4001) {
                    bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                } else {
                    bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                }
            }

            @Override
            public void onSuccess(Object... objects) {
                int result = (Integer) objects[0];
                if (result == 0) {

                    httpClient.getServerTime(context, new HttpInterface.GeneralCallback() {

                        @Override
                        public void onError(int error, String message) {
                            if (error == 4001) {
                                bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                            } else {
                                bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                            }
                        }

                        @Override
                        public void onSuccess(Object... objects) {
                            int result = (Integer) objects[0];
                            if (result == 0) {
                                long timeStamp = (long) objects[1];
                                sendTimestampDelayed(lockUuid, transKey, timeStamp);
                            }
                        }

                        @Override
                        public void onWrong(String message) {
                        }

                    });

                }
            }

            @Override
            public void onWrong(String message) {
            }
        });

    }

    /*
     * 根据fpPacketIndex、fpPacketOffset检查指纹模板长度是否一致
     */
    private boolean checkFingerprintTemplate() {
        Logger2.with(logTag).info(
                "checkFingerprintTemplate mFingerprintTemplateTotalLength:"
                        + fpPacketIndex + ", mFingerprintTemplateLength:"
                        + fpPacketOffset + ", mFingerprintTemplateCRC:"
                        + fpTemplateCrc + "--"
                        + FileUtils.fileChecksum(fpTemplatePath));

        if (fpPacketIndex == fpPacketOffset) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the action mode and marks an API call in progress before connecting, so the later
     * dispatch and timeout handling see this mode. An existing connection to the same MAC is
     * reused. A connection to another MAC is dropped and scanning starts over.
     */
    void connectGatt(int actionMode) {
        apiInProgress = true;
        setActionMode(actionMode);
        try {
            if (gatt != null && connected) { // 已连接上的gatt，进行业务操作
                Logger2.with(logTag).info("start connect Gatt, mCurGatt has connected");
                if (CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac)) {
                    dispatchStep(actionMode);
                } else {
                    if (gatt != null) {
                        closeGatt();
                        connectingAddress = null;
                        startScanTask();// 从头开始搜索设备
                    }
                }
            } else { // 扫描设备
                Logger2.with(logTag).info("start connect Gatt, mCurGatt is null");
                connectingAddress = null;
                startScanTask();// 从头开始搜索设备
            }
        } catch (IllegalArgumentException exception) {
            // A device lookup that throws IllegalArgumentException is only logged. No callback is
            // told.
            exception.printStackTrace();
            Logger2.with(logTag).info("get bluetoothdevice failed");
        }
    }

    /**
     * Uses action mode 18. On a connection to the same MAC, the new protocol dispatches directly
     * and the old protocol first requests a long connection.
     */
    @Override
    public void closeLock(Context context1, String bleMAC, String uuid,
                          YDBleCallback.GeneralCallback callback) {
        this.context = context1;
        this.bleMac = bleMAC;
        apiInProgress = true;
        this.faceCallback = callback;
        setActionMode(18);
        if (gatt != null && connected) {
            if (CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac)) {
                if (useNewProtocol) {
                    dispatchStep(18);
                } else {
                    sendLongConnectCommand();
                }
            } else {
                if (gatt != null) {
                    connectingAddress = null;
                    startScanTask(); // 从头开始搜索设备
                }
            }
        } else {
            connectingAddress = null;
            startScanTask(); // 从头开始搜索设备
        }
    }

    /**
     * Sends the next chunk of configResponseData, with attemptCount as the read offset. With 45
     * bytes and a payload size of 20, three calls send bytes 0–19, 20–39 and then the last 5. The
     * last call clears the buffer and resets the offset. Returns -1 when there is no data, when
     * the value cannot be stored, or when the write is refused.
     */
    private int sendData(BluetoothGatt gatt) {
        if (configResponseData == null) {
            Logger2.with(logTag).debug("data null return");
            return -1;
        }
        Logger2.with(logTag).debug("sendData mData:" + HexUtil.toHex(configResponseData));
        // 发送一个包的数据
        byte[] sendData = null;
        int restLength = configResponseData.length - attemptCount;
        Logger2.with(logTag).debug("sendData mOffset = " + attemptCount);
        Logger2.with(logTag).debug("rest length = " + restLength);

        // A remainder of exactly packetSize takes the else branch, so the final packet may be
        // a full packet.
        if (restLength - packetSize > 0) { // 剩余数据长度大于单包长度，发送一个满包
            Logger2.with(logTag).debug("data rest length > " + packetSize);
            sendData = new byte[packetSize];
            System.arraycopy(configResponseData, attemptCount, sendData, 0,
                    packetSize);
            // The offset moves forward before the write is attempted, so a refused write is not
            // resent by the next call.
            attemptCount += packetSize;
        } else { // 发送最后一包数据并重置
            Logger2.with(logTag).debug("data rest length <= " + packetSize);

            sendData = new byte[restLength];
            System.arraycopy(configResponseData, attemptCount, sendData, 0, restLength);
            configResponseData = null;
            attemptCount = 0;
        }
        Logger2.with(logTag).info("send data every is: " + ByteUtils.bytesToHex(sendData));
        boolean result = uartWriteCharacteristic.setValue(sendData);
        if (!result) { // 特征值未存储值
            Logger2.with(logTag).info("uart WR charactoristic setValue error");
            return -1;
        }

        if (gatt != null) {
            result = gatt.writeCharacteristic(uartWriteCharacteristic); // 向蓝牙发送数据
        }
        if (!result) {
            Logger2.with(logTag).info("uart WR charactoristic write error");
            // Retries the same characteristic once after 200 ms through the field gatt, not the
            // parameter. If that retry is also refused, release() is called.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Logger2.with(logTag).info("send data postDelayed");
                    if (LegacyOperatorFactory.this.gatt != null) {
                        boolean writeStarted = LegacyOperatorFactory.this.gatt.writeCharacteristic(uartWriteCharacteristic);
                        if (!writeStarted) {
                            release();
                        }
                    }
                }

            }, 200);

            return -1;
        }
        return 0;
    }

    /**
     * Sends one master-control OTA packet of at most `length` bytes, starting at
     * mMasterControlOtaOffset. mMasterControlOtaTotalLength and `length` must be non-zero because
     * both are used as divisors.
     */
    private void sendMasterControlOtaData(int length) {
        int condition = (mMasterControlOtaTotalLength - mMasterControlOtaOffset);
        // Progress is computed before this packet is sent, so it shows the bytes already sent.
        // Example: total 1000 and offset 960 report 96.
        int progress = mMasterControlOtaOffset * 100 / mMasterControlOtaTotalLength;
        mMasterControlOtaCallback.onProgress(progress);
        Logger2.with(logTag).info("sendSingleMasterControlOtaData mMasterControlOtaTotalLength:"
                + mMasterControlOtaTotalLength + ", mMasterControlOtaOffset:"
                + mMasterControlOtaOffset + ", condition:" + condition + ", singleLength = " + length);

        int singleLength = length;

        // When nothing remains, only the progress callback fires and nothing is sent.
        if (condition > 0) {
            // 非最后一包数据, 满单包长度处理
            if (condition / singleLength > 0) {
            } else if (condition / singleLength == 0) {
                // 最后一包数据，小于等于单包长度处理
                singleLength = condition;
            } else {
                return;
            }
            byte[] data = new byte[singleLength];
            System.arraycopy(mMasterControlOtaInfo.getData(), mMasterControlOtaOffset, data, 0,
                    singleLength);

            sendMasterControlOtaOriginalCommand(mMasterControlOtaOffset, singleLength, data);
            // The offset advances right after the command is handed off, so the next call
            // continues where this one ended.
            mMasterControlOtaOffset = mMasterControlOtaOffset + singleLength;
        }
    }

    /**
     * Uses action mode 29 and batteryCallback. When not connected, any open gatt is closed before
     * scanning. When connected, the battery level is read straight away.
     */
    @Override
    public void rebootLock(Context context, String bleMAC, String uuid,
                           YDBleCallback.GeneralCallback callback) {
        Logger2.with(logTag).info("call api getBatteryOffline----------");
        this.context = context;
        this.bleMac = bleMAC;
        this.lockUuid = uuid;

        apiInProgress = true;
        this.batteryCallback = callback;
        setActionMode(29);
        try {
            if (gatt == null || !connected) { // 未连接，扫描设备
                Logger2.with(logTag).info(
                        "entry into getBatteryInfo, bleMAC is:"
                                + bleMac + "mCurGatt is null");
                closeGatt();
                connectingAddress = null;
                startScanTask(); // 从头开始搜索设备
            } else { // 已连接上的gatt，进行业务操作
                readBattery();
            }

        } catch (IllegalArgumentException exception) {
            Logger2.with(logTag).info("get bluetooth device failed");
        }

    }

    /**
     * First every registered callback receives -1. Then at most one mode-specific 5039 error is
     * sent, chosen by actionMode through the else-if chain.
     */
    private void callbackScanTimeout() {
        Logger2.with(logTag).info("callbackScanTimeout mActionMode="
                + this.actionMode);
        if (this.generalCallback2 != null) {
            Logger2.with(logTag).info("开锁连接超时了，开始回调.");
            this.generalCallback2.onError(-1, "连接超时");
        }

        if (faceCallback != null) {
            faceCallback.onError(-1, "连接超时");
        }
        if (bindLockCallback != null) {
            bindLockCallback.onError(-1, "连接超时");
        }

        if (pwdCallback != null) {
            this.pwdCallback.onError(-1, "连接超时");
        }

        if (historyCallback != null) {
            historyCallback.onError(-1, "连接超时");
        }
        if (batteryCallback != null) {
            batteryCallback.onError(-1, "连接超时");
        }
        if (deleteKeyCallback != null) {
            deleteKeyCallback.onError(-1, "连接超时");
        }
        if (otaCallback != null) {
            otaCallback.onError(-1, "连接超时");
        }
        if (connectCallback != null) {
            connectCallback.onError(-1, "连接超时");
        }
        if (syncTimeCallback != null) {
            syncTimeCallback.onError(-1, "连接超时");
        }
        if (fpCallback != null) {
            fpCallback.onError(-1, "连接超时");
        }
        if (mMasterControlOtaCallback != null) {
            mMasterControlOtaCallback.onError(-1, "连接超时");
        }

        if (matchCallback != null) {
            Logger2.with(logTag)
                    .info("配置连接门锁超时了，开始回调");
            matchCallback.onError(-1, "连接超时");
        }

        // 离线开锁
        if (actionMode == 28 && offlineCallback != null) {
            Logger2.with(logTag)
                    .info("离线开门连接门锁超时了，开始回调");
            offlineCallback.onError(5039, "离线开门连接超时");
        } else if (actionMode == 29 && batteryCallback != null) {
            Logger2.with(logTag)
                    .info("离线获取电量超时了，开始回调");
            batteryCallback.onError(5039, "离线获取电量连接超时");
        } else if (nfcCallback != null && (actionMode == 35 || actionMode == 34)) {
            Logger2.with(logTag).info("nfc操作连接超时.");
            nfcCallback.onError(5039, "nfc操作连接超时");
        } else if (configCallback != null && (actionMode == 33 || actionMode == 32)) {
            Logger2.with(logTag).info("配置操作连接超时.");
            configCallback.onError(5039, "配置操作连接超时");
        } else if (bindNbCallback != null && actionMode == 40) {
            Logger2.with(logTag).info("绑定NB门锁连接超时.");
            bindNbCallback.onError(5039, "绑定NB门锁连接超时");
        } else if (bindNbCallback2 != null && actionMode == 41) {
            Logger2.with(logTag).info("绑定NB门锁连接超时.");
            bindNbCallback2.onError(5039, "发送卡房信息连接超时");
        } else if (actionMode == 36 && connectTask != null) {
            Logger2.with(logTag).info("透传指令操作连接超时.");
            connectTask.notifyError(5039, "透传指令操作连接超时");
        } else if (actionMode == 1 || actionMode == 17) {
            if (!connecting) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.with(logTag).debug("connectionLog - device not find  -  actionMode = 1");
                        ApiRequests.uploadConnectionLog(lockUuid, 3, connectCount2, 0, "未找到设备", new HttpInterface.NetCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Logger2.with(logTag).log("device not find -- onSuccess");
                                // The connect counters are reset only when the log upload
                                // succeeds.
                                connectCount = 0;
                                connectCount2 = 0;
                            }

                            @Override
                            public void onError(int code, String msg) {
                                Logger2.with(logTag).log("device not find -- onError " + code + " " + msg);
                            }

                            @Override
                            public void onWrong(int reason, String response) {
                                Logger2.with(logTag).log("device not find -- onWrong " + reason + " " + response);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void setTimeout(int timeout) {
        this.ackBaseCount = timeout;
    }

    /*
     * 删除指纹
     */
    private void sendDeleteFingerprintCommand(int fpID) {
        Logger2.with(logTag).info("发送sendDeleteFingerPrintCommand");
        if (useNewProtocol) {
            sendBytes(BleCommandBuilder.buildDeleteFingerprintCommand(fpID, sessionToken, sessionSecret));
        }
    }

    /**
     * Returns 0 on success or a failure code. The checks run in order: uuid, MAC, deviceId, access
     * token, then BLE support, and the first failure returns before any state is reset.
     */
    @Override
    public int addLock(Context context, String uuid, String bleMAC,
                       String deviceId, String deviceModel, String bleVersion) {
        this.context = context;
        this.lockUuid = uuid;
        this.deviceId = deviceId;
        this.bleMac = bleMAC;
        this.deviceModel = deviceModel;

        Logger2.with(logTag).info("initialize uuid is: " + uuid);
        Logger2.with(logTag).info(
                "initialize phone is: " + BleApiManager.getInstance().getPhoneNumber());
        Logger2.with(logTag).info("initialize deviceId is: " + this.deviceId);
        Logger2.with(logTag).debug("this hash :" + toString());
        Logger2.with(logTag).debug("this bleVersion :" + bleVersion);
        Logger2.with(logTag).debug("this bleMac :" + bleMAC);
        Logger2.with(logTag).debug("this sdk " + getSdkVersionInfo());
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (TextUtils.isEmpty(bleMAC)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (TextUtils.isEmpty(deviceId)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (TextUtils.isEmpty(BleApiManager.getInstance().getAccessToken())) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (!this.context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger2.with(logTag).info("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }

        // Protocol choice and pending flag depend on deviceModel and bleVersion. Later calls such
        // as queryLockState rely on the value set here.
        this.useNewProtocol = CommonUtils.isNpSupported(deviceModel, bleVersion);
        this.isPendingFlag = CommonUtils.isD2bNpSupported(deviceModel, bleVersion);
        apiInProgress = false;
        Logger2.with(logTag).info(
                "initialize mIsUseNewProtocol is: " + this.useNewProtocol);
        keyStore = DeviceInfoManager.getInstance(context);

        // The previous key is cleared before a new one is fetched for this uuid.
        transKey = "";
        fetchEncryptKey(context, uuid);
        // 初始化BluetoothManager
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger2.with(logTag).info("initialize BluetoothManager failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }
        // 获取BluetoothAdapter
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Logger2.with(logTag).info("get a BluetoothAdapter failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }
        // Turning Bluetooth on blocks the calling thread for 3 seconds. The adapter is not checked
        // again afterwards.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger2.with(logTag).info(
                "initialize scanner successful.BleAdapter is empty?"
                        + (bluetoothAdapter == null));
        return 0;
    }

    @Override
    public void queryLockData(Context context, String bleMAC, String uuid,
                              Map<String, Object> pwd, YDBleCallback.GeneralCallback callback) {
        // Always reports -1 and does no Bluetooth work.
        callback.onError(-1, "功能不支持");
    }

    /**
     * Rejects old-protocol locks before storing any arguments, using the protocol decided by the
     * last addLock. Uses action mode 32, which the timeout handling pairs with configCallback.
     */
    @Override
    public void querySoftSync(Context context, String bleMAC, String uuid,
                               YDBleCallback.GeneralCallback callback) {
        Logger2.with(logTag).info("call api getConfigFromLock ------------");
        if (!useNewProtocol) {
            callback.onError(-1, "该锁不支持获取配置");
            return;
        }

        this.context = context;
        this.bleMac = bleMAC;
        this.lockUuid = uuid;

        this.configCallback = callback;
        connectGatt(32);
    }

    /**
     * Parses on the calling thread and attaches the session token and secret before handing the
     * packet to the main thread. Returns -1 for data that does not parse, and then nothing is
     * posted.
     */
    private int onBleDataReceived(final byte[] rawData) {

        Logger2.with(logTag).info("received ble data: " + HexUtil.toHex(rawData));

        final CommandPacket packet = BleCommandBuilder.parseStackFrame(rawData);

        if (packet == null) {
            return -1;
        }

        if (packet instanceof EncryptRetCommand) {
            ((EncryptRetCommand) packet).decryptPayload(sessionToken, sessionSecret);
        }

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCommandPacket(packet, rawData);
            }
        });
        return 0;
    }
    public String deviceTag;

    // 指纹模板总长度
    private int retryCounter;
    private int otaMode = 0;


    private boolean historySynced = false;

    //更新密码seqid
    private static int seqIdUpdatePwd = -1;
    private static int deleteFpSeqId = -1;              //删除指纹seqid


    private static int configSeqId = -1;      //下发配置seqid
    private static int deletePwdSeqId = -1;        //删除密码seqid

    private static int addBleKeySeqId = -1;             //添加蓝牙钥匙seqid

    private static int addPwdSeqId = -1;            //添加密码seqid

    private static int updateFpSeqId = -1;  //更新指纹seqid

    private static int globalCounter;
    private static int globalIndex;
    private static int defaultFlag = 1;


    /**
     * 通知服务器门锁保存指纹模板的结果
     */
    private void saveFingerprintResultToServer(final int type) {
        Logger2.get(logTag).d("call api saveFingerprintResultToServer ------" + "type:" + type);
        // fingerPrintInfo and its permission must be non-null before the request is made.
        Logger2.get(logTag).d("permission begin:" + fingerPrintInfo.getPermission().getBegin() + " end:" + fingerPrintInfo.getPermission().getEnd());

        ApiRequests.addFingerprint(deviceId, fpOpToken, fingerPrintInfo, type, new HttpInterface.NetCallback<Void>() {

            @Override
            public void onSuccess(Void data) {
                // With no fpCallback set, every server result is dropped.
                if(fpCallback != null) {
                    // Type 1 reports 6039 and any other type reports 6040, both through onProgress
                    // after the server accepts. Server errors pass through their own code and
                    // message.
                    if(type == 1) {
                        fpCallback.onProgress(6039, "通知服务器门锁保存指纹模板成功");
                    } else {
                        fpCallback.onProgress(6040, "通知服务器门锁保存指纹模板失败");
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if(fpCallback != null) {
                    fpCallback.onProgress(code, message);
                }
            }

            @Override
            public void onWrong(int code, String message) {
                if(fpCallback != null) {
                    fpCallback.onProgress(code, message);
                }
            }
        });

    }


    /**
     * 发送指纹数据
     */
    private void sendSingleFpTemplateData(int maxDataLength) {
        // Bytes still to send, since retryCounter holds the total template length. With a total of
        // 1000 and maxDataLength 240, the chunks are 240, 240, 240, 240 and then 40. The offset
        // then equals the total and the loop stops. maxDataLength must be above zero, or the
        // division throws.
        int condition = retryCounter - fpTemplateOffset;
        Logger2.get(logTag).d("sendSingleFPTemplateData mFpTemplateTotalLength:" + retryCounter +
                ", mFpTemplateOffset:" + fpTemplateOffset + ", condition:" + condition);
        if (condition > 0) {
            int quotient = condition / maxDataLength;
            if (quotient > 0) {
                byte[] fpTemplateData = new byte[maxDataLength];
                // The template array must hold at least retryCounter bytes, or the copy throws.
                System.arraycopy(fingerPrintInfo.getTemplate_data(), fpTemplateOffset, fpTemplateData, 0, maxDataLength);
                sendFingerprintTemplate(fpTemplateOffset, maxDataLength, fpTemplateData);
                fpTemplateOffset += maxDataLength;
            } else if (quotient == 0) {
                byte[] fpTemplateData = new byte[condition];
                System.arraycopy(fingerPrintInfo.getTemplate_data(), fpTemplateOffset, fpTemplateData, 0, condition);
                sendFingerprintTemplate(fpTemplateOffset, condition, fpTemplateData);
                fpTemplateOffset += condition;
            }
            // Every chunk re-arms message 108 after 300 ms, and the offset has already advanced.
            // No message is scheduled once nothing remains or the offset has passed the total.
            handler.sendEmptyMessageDelayed(108, 300L);
        }
    }

    /**
     * 发送暗绑命令
     */
    private void sendDarkBindCommand(String time, String token) {
        Logger2.get(logTag).d( "发送 暗绑 命令");
        sendBytes(BleCommandBuilder.buildTimeSyncCommand(0x21, time, token));
    }

    /**
     * 发送设置时间戳的命令
     */
    private void sendTimestampDelayed(String lockUuid, String transKey, long time) {
        // The time goes into the command itself. Sending always waits a fixed 1000 ms.
        if (useNewProtocol) {
            sendBytesDelayed(BleCommandBuilder.buildNewProtocolTimeStampCommand(sessionToken, sessionSecret, time), 1000L);
        } else {
            sendBytesDelayed(BleCommandBuilder.buildTimeStampCommand(lockUuid, transKey, time), 1000L);
        }
    }

    /**
     * Command 21 goes out with no parameters. It is signed with the session token and key under
     * the new protocol, and with lockUuid and transKey otherwise.
     */
    private void sendBatteryCommand(String lockUuid, String transKey) {
        HashMap<Integer, byte[]> params = new HashMap<>();

        byte[] batteryCommand;
        if (useNewProtocol) {
            batteryCommand = BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 21, params);
        } else {
            batteryCommand = BleCommandBuilder.buildSignedCommand(lockUuid, transKey, 21, params);
        }
        sendBytesDelayed(batteryCommand, 1000L);

        // Logged immediately, although the bytes are sent 1000 ms later.
        Logger2.get(logTag).d("sendBatteryCommand data is: " + ByteUtils.bytesToHex(batteryCommand));
    }

    private void notifyConnectedState() {
        if(actionMode == 4
                || actionMode == 5
                || actionMode == 20
                || actionMode == 3 ) {
            if (pwdCallback != null) {
                pwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }

        if(actionMode == 6) {
            if (historyCallback != null) {
                historyCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }

        // Modes 1 and 18 cancel pending messages 104 and 105 once connected. Mode 17 cancels only
        // 104, after the success callback.
        if(actionMode == 1 || actionMode == 18) {
            handler.removeMessages(104);
            handler.removeMessages(105);
        }

        if(actionMode == 17) {
            if(connectCallback != null) {
                Logger2.get(logTag).d("连接成功！！！");
                connectCallback.onSuccess();
            }
            handler.removeMessages(104);
        }
    }



    /**
     * 根据跟蓝牙传输数据的协议来处理character数据，并根据命令的类型来分别执行操作，一般是调用相关接口给出回调
     */
    private void handleEncryptedData(EncryptedDataCommand message) {

        HashMap<Integer, byte[]> maps = null;
        long timeStamp = message.timeStamp;
        // Runs before any branch, so lockUuid must have at least 10 characters in every action
        // mode.
        String tag1 = lockUuid.substring(10);
        Logger2.get(logTag).d("error code  is: " + message.errorCode);
        //判断命令类型
        if (actionMode == 7) {
            // Modes 7 and 12 both request the battery level. Mode 12 waits 500 ms first.
            sendBatteryCommand(lockUuid, transKey);
        } else if (actionMode == 12) { //上传门锁电量到服务器，先发送获取电量指令
            Logger2.get(logTag).d("向锁发送电量请求");
            try {
                // Blocks the calling thread for 500 ms before the battery request. An interrupt is
                // only logged, and the request is still sent.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendBatteryCommand(lockUuid, transKey);
        } else if (actionMode == 13) {
            if (message.encryptData != null) {
                Logger2.get(logTag).d("进入OTA模式返回结果");
                startOtaSearchDelayed();
            } else {
                Logger2.get(logTag).i("bleCmdRet.encryptData is null");
            }
        } else if (actionMode == 19) {
            Logger2.get(logTag).i("同步服务器时间到锁成功");
            syncTimeCallback.onSuccess("同步服务器时间到锁成功");
        } else {
            int errorCode = -1;
            if (actionMode == 18) {
                Logger2.get(logTag).i("set long link");
                if (message.encryptData != null) {
                    if (useNewProtocol) {
                        maps = StackL2Protocol.decryptDataWithKeys(message.encryptData, sessionToken, sessionSecret);
                    } else {
                        // Mode 18 decrypts with the timestamp carried in the message.
                        maps = StackL2Protocol.decryptDataWithTimestamp(message.encryptData, tag1, message.timeStamp, transKey);
                    }
                }
                // Missing or undecryptable data ends handling silently, with no callback.
                if (maps == null) {
                    return;
                }
                if (maps.containsKey(1)) {
                    byte[] errorCodeByte = maps.get(1);
                    // The error code stays -1 when key 1 is absent, which counts as failure.
                    // Masking yields 0 to 255.
                    errorCode = errorCodeByte[0] & 0xFF;
                }
                Logger2.get(logTag).d("long link error code: " + errorCode);
                if (errorCode == 0) {
                    Logger2.get(logTag).d("设置长连接成功");
                    faceCallback.onSuccess();
                } else {
                    Logger2.get(logTag).d("设置长连接失败");
                    faceCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设置长连接失败");
                }
            } else if (actionMode == 26) {
                Logger2.get(logTag).i("主控OTA");
                if (message.encryptData != null) {
                    if (useNewProtocol) {
                        maps = StackL2Protocol.decryptDataWithKeys(message.encryptData, sessionToken, sessionSecret);
                    } else {
                        // Unlike mode 18, this uses the phone clock in seconds instead of the
                        // message timestamp.
                        maps = StackL2Protocol.decryptDataWithTimestamp(message.encryptData, tag1, System.currentTimeMillis() / 1000, transKey);
                    }
                }
                if (maps == null) {
                    return;
                }
                if (maps.containsKey(56)) {
                    mMasterControlOtaOffset = ByteUtils.bytesToIntBE(maps.get(56));
                    Logger2.get(logTag)
                            .d("masterControlTotalMap mMasterControlOtaOffset:" + mMasterControlOtaOffset);
                }
                if (maps.containsKey(57)) {
                    byte[] singleLenByte = maps.get(57);
                    otaTargetCount = ByteUtils.packShortBE(singleLenByte[0], singleLenByte[1]);
                    Logger2.get(logTag)
                            .d("masterControlTotalMap mMasterControlOtaSingleLength:" + otaTargetCount);
                }
                if (maps.containsKey(216)) {
                    byte[] singleLenByte = maps.get(216);
                    masterRetryCount = ByteUtils.packShortBE(singleLenByte[0], singleLenByte[1]);
                    Logger2.get(logTag)
                            .d("masterControlTotalMap mMasterControlOtaSingleCount:" + masterRetryCount);
                }
                if (maps.containsKey(91)) {
                    byte[] status = maps.get(91);
                    otaMode = status[0] & 0xFF;
                    Logger2.get(logTag)
                            .d("masterControlTotalMap mMasterControlOtaStatus:" + otaMode);
                }
                // The flag is set before message 110 is queued, so ACKs in mode 26 keep posting
                // 110 with ackBaseCount delay. 110 is posted immediately for every mode 26 data
                // packet, including the final one.
                isOtaRunning = true;
                handler.sendEmptyMessageDelayed(110, 0L);
                Logger2.get(logTag)
                        .d("receiveData   handler 中控信息 mMasterControlOtaStatus = " + otaMode);
                if (otaMode == 3) {    // 3：升级成功
                    mMasterControlOtaCallback.onSuccess(0, "升级成功啦");
                    release();
                    // Runs on the handler 20000 ms after release(), with the success callback
                    // already delivered.
                    handler.postDelayed(
                            new Runnable() {
                                @Override public void run() {
                                    getFirmwareInfo();
                                }
                            }, 20000L);
                }
            } else if(actionMode == 41){
                // Mode 41 always decrypts with the session token and key, whatever useNewProtocol
                // says. A null result ends without any callback.
                HashMap<Integer, byte[]> roomInfoMaps = StackL2Protocol.decryptDataWithKeys(message.encryptData, sessionToken, sessionSecret);
                if (roomInfoMaps != null) {
                    if (roomInfoMaps.containsKey(1)) {
                        byte[] errorCodeByte = roomInfoMaps.get(1);
                        errorCode = errorCodeByte[0] & 0xFF;
                    }
                    Logger2.get(logTag).d("room info error code: " + errorCode);
                    if (errorCode == 0) {
                        uploadRoomInfo();
                    } else {
                        if (bindNbCallback2 != null) {
                            bindNbCallback2.onError(6130, "send room info fail");
                        }
                    }
                }
            }
        }

    }



    @Override
    public void getLockVersion(Context context, String blemac, String lockUuid, YDBleCallback.GeneralCallback callback) {
        Logger2.get(logTag).d("call api cancelMasterControlFirmwareUpgradeNewApi------------");
        Logger2.get(logTag).d("取消主控ota------------");

        // Only stores the arguments and connects in mode 38. bindCallback receives the outcome.
        this.context = context;
        this.lockUuid = lockUuid;
        apiInProgress = true;
        bleMac = blemac;
        bindCallback = callback;

        connectGatt(38);
    }

    @Override
    public void bindLock(Context context, String lockUuid, YDBleCallback.BindLockCallback callBack){
        this.context = context;
        this.lockUuid = lockUuid;
        this.bindLockCallback = callBack;
        // Clearing the address lets the scan pick a device afresh. Mode 7 is the plain bind, and
        // mode 12 also marks apiInProgress.
        connectingAddress = null;
        setActionMode(7);
        startScanTask();
    }

    private void bindLockWithMac(Context context, String blemac, String lockUuid, YDBleCallback.BindLockCallback callBack){
        this.context = context;
        this.bleMac = blemac;
        apiInProgress = true;
        this.lockUuid = lockUuid;
        this.bindLockCallback = callBack;
        connectingAddress = null;
        setActionMode(12);
        startScanTask();
    }

    @Override
    public void setPermissionByCode(Context context, String lockUuid, String timelimitString, String sessionSecret, YDPermission mYDPermission, YDBleCallback.GeneralCallback mCallback) {
        Logger2.get(logTag).d( "call api sendBleKey2User-------------");

        this.context = context;
        this.lockUuid = lockUuid;
        this.cacheKeyPrefix = timelimitString;

        Gson builder = new Gson();
        String timeString = builder.toJson(mYDPermission);

        httpClient.updateUserPermission(this.context, lockUuid, timelimitString, sessionSecret, timeString, new HttpInterface.GeneralCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                mCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Object... objects) {
                mCallback.onSuccess();
            }

            // For this outcome mCallback gets neither success nor error.
            @Override
            public void onWrong(String str) {

            }
        });
    }


    /**
     * 连接设备
     */
    private BluetoothGatt connectToDevice(BluetoothDevice device) {
        Logger2.get(logTag).d( "-------------开始连接--------------");
        // These early returns report no error through onConnectError and leave bleDevice
        // unchanged.
        if (!isBluetoothEnabled()) {
            Logger2.get(logTag).d("connectGatt ble is disable");
            return null;
        }

        if(device == null) {
            Logger2.get(logTag).d( "connectGatt device is null");
            return null;
        }
        this.bleDevice = device;

        try {
            // From API 23 the transport argument 2 is BluetoothDevice.TRANSPORT_LE, which forces
            // an LE connection.
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(context, false, new GattCallback(), 2);
            } else {
                gatt = device.connectGatt(context, false, new GattCallback());
            }
        } catch (Exception e) {
            Logger2.get(logTag).d( "ble connect exception: " + e);
            onConnectError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
        }

        return gatt;
    }

    /**
     * 根据收到的命令类型分别处理(ack, 数据包)
     */
    private int handleCommandPacket(CommandPacket message, byte[] characterValue) {
        Logger2.get(logTag).d( "msg type:" + message.kind + ", cmd.seqId:" + message.seqId + ", mActionMode:"
                + actionMode + ", mSeqIdAddPwd:" + addPwdSeqId + ", mSeqIdAddBlekey:"
                + addBleKeySeqId + ", mSeqIdDeletePwd:" + deletePwdSeqId + ", mSeqIdUpdateFp:"
                + updateFpSeqId + ", mSeqIdDeleteFp:" + deleteFpSeqId);

        // In mode 36, data packets go to the fingerprint template task instead of the normal path.
        // Command 8 is never forwarded. Command 134 is forwarded only without extraData and once
        // the task is ready. Forwarded packets return here and get no ACK. The rest fall through.
        if (message.kind == 2 && actionMode == 36) {
            FpTemplateCommandSession task = connectTask;
            if (task != null && message instanceof BleCommand) {
                BleCommand cmd = (BleCommand) message;
                int cmdId = cmd.cmdId;
                boolean shouldForward = cmdId != 8;
                if (cmdId == 134) {
                    // Command 134 must arrive as a PostDeviceCommand, or this cast throws.
                    PostDeviceCommand postCmd = (PostDeviceCommand) message;
                    if (postCmd.extraData != null) {
                        shouldForward = false;
                    }
                    if (!task.isReady()) {
                        shouldForward = false;
                    }
                }
                if (shouldForward) {
                    connectTask.handleLockResponse(cmd.extraBytes);
                    return 0;
                }
            }
        }

        // Stored sequence ids are compared in this fixed order and the first match wins. The ids
        // are static, so every instance shares them. While they still hold -1, they match only a
        // packet whose sequence id is -1.
        if(message.kind == 1) {  //ACK
            //判断接收到ACK的类型，主要如果接收到的是蓝牙钥匙密码相关的，则需要发送蓝牙钥匙密码状态到服务器
            int seqId = message.seqId;
            // A match here skips all later branches, even when the mode is neither 3 nor 4.
            if (seqId == addPwdSeqId) {
                if (actionMode == 3 || actionMode == 4) {
                    if (actionMode == 4) {
                        if (pwdCallback != null) {
                            pwdCallback.onSuccess("添加密码成功");
                        }
                    }
                    return 0;
                }
            } else if (seqId == addBleKeySeqId) {
                // Modes 7 and 12 send command 22. Other modes only act for 1 and 2. Every path
                // then syncs the key state to the server, so bleKeyInfo must be set.
                if (actionMode != 7 && actionMode != 12) {
                    if (actionMode == 2) {
                        updateBleState(lockUuid);
                    } else if (actionMode == 1) {
                        Logger2.get(logTag).d("SENDUNLOCK");
                        unlockWithKey(bleKeyInfo, -255, 1);
                    }
                } else {
                    sendCommand22Wrapper(lockUuid, transKey);
                }

                SyncBleKeyStateRequstInfo mSyncBleKeyStateRequstInfo = new SyncBleKeyStateRequstInfo();
                mSyncBleKeyStateRequstInfo.setOperation(1);
                mSyncBleKeyStateRequstInfo.setUserid(BleApiManager.getInstance().getPhoneNumber());
                YDPermission permission = bleKeyInfo.getPermission();
                if (permission != null) {
                    // Only status, begin and end are copied, so the sync request carries just
                    // these three permission fields.
                    YDPermission permissionCopy = new YDPermission();
                    permissionCopy.setStatus(permission.getStatus());
                    permissionCopy.setBegin(permission.getBegin());
                    permissionCopy.setEnd(permission.getEnd());
                    mSyncBleKeyStateRequstInfo.setPermission(permissionCopy);
                }
                syncBleKeyState(mSyncBleKeyStateRequstInfo);
                return 0;
            } else if (seqId == deletePwdSeqId) {
                if (actionMode == 5) {
                    Logger2.get(logTag).d("删除密码过程中mLockPasswords.size() = " + passwordList.size());
                    if (pwdCallback != null) {
                        pwdCallback.onSuccess("密码已删除");
                    }
                }
                return 0;
            } else if (seqId == seqIdUpdatePwd) {
                Logger2.get(logTag).d("更新密码..........");
                if (actionMode == 20) {
                    if (pwdCallback != null) {
                        pwdCallback.onSuccess("更新密码成功，上传密码到服务器成功");
                    }
                }
            } else if (seqId == deleteFpSeqId) {
                Logger2.get(logTag).d("删除指纹后更新指纹状态到服务器..........");
                updateFingerPrint();
            } else if (seqId == updateFpSeqId) {
                Logger2.get(logTag).d("更新指纹后更新指纹状态到服务器..........");
                updateFingerPrint();
            } else if (seqId == configSeqId) {
                Logger2.get(logTag).d("下发配置成功..........");
                if (actionMode == 33) {
                    if (configCallback != null) {
                        configCallback.onSuccess("下发配置到锁成功");
                    }
                }
            } else if (actionMode == 37) {
                if (commandCallbackHandler != null && commandCallbackHandler.isSending()) {
                    Logger2.get(logTag).d("ack receiveData mFirmwareUpdateNewApiWorker mIsOTASendingData true");
                    commandCallbackHandler.sendNextOtaChunk();
                }
            } else if (actionMode == 26) {
                Logger2.get(logTag).d("ack receiveData中控信息 mIsOTASendingData = " + isOtaRunning);
                if (isOtaRunning) {
                    handler.sendEmptyMessageDelayed(110, ackBaseCount);
                }
            } else if(actionMode == 6) {
                if(historySynced) {
                    // The flag is cleared before the upload completes, so one sync consumes
                    // exactly one later ACK.
                    historySynced = false;
                    Logger2.get(logTag).d("上传门锁记录，删除历史记录成功");
                    uploadHistoryDone();
                } else {
                    Logger2.get(logTag).d("上传门锁记录，不用接收这个ack");
                }
            }
            return 0;
        }

        Logger2.get(logTag).d( "发送确认ack------------");
        // Data packets are acknowledged first, then passed to the handler as message 140 with arg1
        // 10 and the command as obj. Any packet that is not an ACK must be a BleCommand, or the
        // cast throws.
        sendAck(message.seqId, true);   //ack回应数据包
        BleCommand cmd = (BleCommand) message;
        Message ackMessage = new Message();
        ackMessage.what = 140;
        ackMessage.arg1 = 10;
        ackMessage.obj = cmd;
        handler.sendMessage(ackMessage);
        return 0;
    }
    private static int pendingCount;
    private static int retryTimes = 1;
    private static String rand = "";
    private String transSecretKey;


    /**
     * 处理门锁配置信息：
     * 类型2为门锁信息，绑定时据此向服务器获取uuid与密钥；
     * 类型1为uuid发送结果，随后确认注册或同步系统时间
     */
    private void handleLockConfigInfo(BleCommand cmd) {
        Logger2.tag(logTag).info("门锁配置信息:" + cmd.parseType);
        int type = cmd.parseType;
        if (type == 2) {
            RequestConfigCommand config = (RequestConfigCommand) cmd;
            LockerInfo info = new LockerInfo();
            info.setSn(config.sn);
            info.setMac(config.mac);
            info.setModelName(config.model);
            info.setHardware_version(config.hardwareVersion);
            info.setProtocol_version(config.protocolVersion);
            info.setHas_super(config.hasSuper);
            info.setFactory_state(config.factoryState);
            info.setApp_version(config.appVersion);
            info.setZigbee_version(config.zigbeeVersion);
            Logger2.tag(logTag).print("device_sn:" + info.getSn() + "mac:" + info.getMac() + "modelname:"
                    + info.getModelName() + "factory sn:" + info.getFactory_state() + "zigbee_version:"
                    + info.getZigbee_version());
            Logger2.tag(logTag).print("has_super:" + info.getHas_super() + "hardware_version:" + info.getHardware_version()
                    + "protocol_version:" + info.getProtocol_version() + "app_version:" + info.getApp_version());
            int mode = actionMode;
            // Only modes 7 and 12 ask the server for a uuid and secret; in any other mode the lock
            // config is logged and dropped.
            if (mode == 7 || mode == 12) {
                ApiRequests.registerLock(deviceId, info, new HttpInterface.NetCallback<UuidAndSecretInfo>() {
                    @Override
                    public void onSuccess(UuidAndSecretInfo result) {
                        if (result != null) {
                            // transKey takes trans_secret, while the uuid command is built with
                            // trans_secret_key; later time sync uses transKey.
                            transKey = result.getTrans_secret();
                            transSecretKey = result.getTrans_secret_key();
                            sendUuidCommandWrapper(result.getUuid(), transSecretKey);
                        } else {
                            // Every failure path ends the link before reporting REGIST_FAILED
                            // through onError, so a failed bind leaves no open connection.
                            if (gatt != null) {
                                gatt.close();
                                gatt.disconnect();
                            }
                            bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED,
                                    context.getString(R.string.accessToken_invalid));
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (gatt != null) {
                            gatt.close();
                            gatt.disconnect();
                        }
                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errMsg);
                    }

                    @Override
                    public void onWrong(int code, String message) {
                        if (gatt != null) {
                            gatt.close();
                            gatt.disconnect();
                        }
                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                    }
                });
            }
        } else if (type == 1) {
            Logger2.tag(logTag).print("发送uuid成功");
            int mode = actionMode;
            if (mode == 7) {
                // A non-zero ack status does nothing: the server is not told, and no callback
                // fires.
                if (((SendUuidCommand) cmd).errorCode == 0) {
                    ApiRequests.submitPair(deviceId, "ok", new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            registerAndBind();
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            // A failed register confirmation reaches the caller through
                            // onProgress, not onError.
                            bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errMsg);
                        }

                        @Override
                        public void onWrong(int code, String message) {
                            bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                        }
                    });
                }
            } else if (mode == 12) {
                Logger2.tag(logTag).info("暗绑进程：开始取系统时间并且发送给设备");
                ApiRequests.fetchOpenDoorHistoryAll(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
                    @Override
                    public void onSuccess(SyncOpenDoorHistoryInfo result) {
                        // A null server time is ignored, so no time is sent and the bind gets no
                        // callback.
                        if (result != null) {
                            long time = result.getTime();
                            // Uses the lockUuid field, not a uuid from this exchange.
                            sendTimestampDelayed(lockUuid, transKey, time);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errMsg);
                    }

                    @Override
                    public void onWrong(int code, String message) {
                        bindLockCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                    }
                });
            }
        }
    }


    /**
     * 从服务器获取所有的密码列表
     */
    @Override
    public void deletePassword(Context context, String lockUuid, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag(logTag).info("call api getPasswordsFromServer----------");

        this.context = context;
        this.lockUuid = lockUuid;
        this.pwdCallback = callback;
        // Sets the sending flag before the lock is touched; the work is done by clearPasswords
        // with the same arguments.
        isSendingCmd = true;
        clearPasswords(context, lockUuid, callback);
    }


    @Override
    public void unbindFace(Context context, String deviceId, String cacheKeyPrefix,String lockUuid, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback) {
        // Face deletion is not supported on this lock; the call fails at once with -1 and the lock
        // is not contacted.
        callback.onError(-1, "该门锁不支持删除人脸");
    }


    @Override
    public void getLockParams(Context context, String deviceId, String lockUuid, Map<String , Object> map, YDBleCallback.GeneralCallback generalCallback) {
        // Not supported here; always reports -1 without connecting.
        generalCallback.onError(-1, "功能不支持");
    }


    /**
     * 启动OTA升级
     */
    private void startOta(final BluetoothDevice device) {
        Logger2.tag(logTag).info("isDfuServiceRunning():" + isDfuServiceRunning());
        isDfuServiceRunning();
        Logger2.tag(logTag).info("设备地址：" + device.getAddress() + "  名称是：" + device.getName());
        Logger2.tag(logTag).info("mOtaFileName:" + firmwareUrl);
        // When a handler is set, the whole upgrade is handed to it and no listener or DFU service
        // is started here.
        if (commandCallbackHandler != null) {
            commandCallbackHandler.startDfuUpgrade(device);
        } else {
            // A new listener is registered on every call. It removes itself on completion or
            // error, but not on abort.
            DfuServiceListenerHelper.registerProgressListener(context, new DfuProgressListenerAdapter() {
                @Override
                public void onDeviceConnecting(String deviceAddress) {
                    Logger2.tag(logTag).print("connecting");
                }

                @Override
                public void onDeviceDisconnecting(String deviceAddress) {
                    Logger2.tag(logTag).info("Disconnecting...");
                }

                @Override
                public void onDfuCompleted(String deviceAddress) {
                    Logger2.tag(logTag).info("升级成功啦");
                    otaCallback.onSuccess(0, "升级成功啦");
                    DfuServiceListenerHelper.unregisterProgressListener(context, this);
                    // Firmware info is read 5 s after a successful upgrade.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getFirmwareInfo();
                        }
                    }, 5000);
                }

                @Override
                public void onError(String deviceAddress, int error, int errorType, String message) {
                    Logger2.tag(logTag).info("升级失败了, deviceAddress:" + deviceAddress + ", error:" + error + ", errorType:" + errorType + ", message:" + message);
                    closeGatt();
                    otaCallback.onError(error, message);
                    DfuServiceListenerHelper.unregisterProgressListener(context, this);
                }

                @Override
                public void onDfuAborted(String deviceAddress) {
                }

                @Override
                public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                    otaCallback.onProgress(percent);
                }

                @Override
                public void onFirmwareValidating(String s) {

                }

                @Override
                public void onDfuProcessStarting(String s) {

                }

                @Override
                public void onEnablingDfuMode(String s) {

                }
            });
            // With an empty firmware path the listener is still registered, but no DFU service is
            // started.
            if (!TextUtils.isEmpty(firmwareUrl)) {
                File file = new File(firmwareUrl);
                final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                        .setDeviceName(device.getName())
                        .setDisableNotification(true)
                        .setKeepBond(false);
                starter.setZip(Uri.fromFile(file), file.getAbsolutePath());
                starter.start(context, DfuService.class);
                Logger2.tag(logTag).info("启动DfuService");
            }
        }
    }

    /**
     * 发送确认命令，写入失败时200ms后重试一次
     */
    private int sendAck(int cmdID, boolean encrypted) {
        byte[] cmdBytes = BleCommandBuilder.buildFlagCommand(cmdID,encrypted);
        Logger2.tag(logTag).info("sendAck len=" + cmdBytes.length);
        // Clears the shared pending buffer so that leftover data is not sent along with this ack.
        BleCommandBuilder.pendingData = null;
        Logger2.tag(logTag).info("send data every is: " + ByteUtils.bytesToHex(cmdBytes));
        boolean result = uartWriteCharacteristic.setValue(cmdBytes);
        if (!result) {
            Logger2.tag(logTag).info("uart WR charactoristic setValue error");
            return -1;
        }
        ackSent = false;
        // With a null gatt nothing is written and result keeps the setValue outcome, so the method
        // returns 0.
        if (gatt != null) {
            result = gatt.writeCharacteristic(uartWriteCharacteristic);
        }
        if (!result) {
            Logger2.tag(logTag).info("uart WR charactoristic write error");
            // One retry only, 200 ms later. The method has already returned -1 by then, and a
            // second write failure calls release().
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger2.tag(logTag).info("send data postDelayed");
                    if (gatt != null) {
                        boolean result = gatt.writeCharacteristic(uartWriteCharacteristic);
                        if (!result) {
                            release();
                        }
                    }
                }
            }, 200);
            return -1;
        }
        return 0;
    }


    /**
     * 通过蓝牙BLE返回的数据
     */
    private void handleCommand(BleCommand cmd) {
        Logger2.tag(logTag).info("start handleCommand cmd.cmdid is: " + cmd.cmdId);
        switch (cmd.cmdId) {
            case 4:
                handleUnlockResult((ControlCommand) cmd);
                break;
            case 5:
                handleUuidResult((UuidCommand) cmd);
                break;
            case 8:
                dispatchActionMode();
                break;
            case 32:
                // Only in mode 28 on an NB lock: the cached key is marked used and written back
                // under lockUuid before the challenge code is sent.
                if ((actionMode == 28) && isNbBinding) {
                    bleKeyInfo2.setUsed(1);
                    keyCache.put(lockUuid, bleKeyInfo2);
                    Logger2.tag("").info("L2_CMD_ID_OFFLINE_UNLOCK onffline open trans_key is null");
                    sendChallengeCodeCommand();
                }
                break;
            case 84:
                handleErrorResponse((EncryptRetCommand) cmd);
                break;
            case 129:
                handleLockConfigInfo(cmd);
                break;
            case 134:
                handlePostDeviceData(cmd);
                break;
            case 136:
                handleFingerprintTemplate((PostDeviceRawCommand) cmd);
                break;
            case 139:
                handleEncryptedData((EncryptedDataCommand) cmd);
                break;
            case 145:
                handleRemoteResponse((EncryptedDataCommand) cmd);
                break;
            case 161:
                ControlResultCommand controlResult = (ControlResultCommand) cmd;
                // Only these four codes are logged; every result code, known or not, ends in
                // connect error 5051.
                if (controlResult.resultCode == 50) {
                    Logger2.tag(logTag).info("签名错误");
                } else if (controlResult.resultCode == 2) {
                    Logger2.tag(logTag).info("锁时间错误");
                } else if (controlResult.resultCode == 6) {
                    Logger2.tag(logTag).info("锁已经被重置");
                } else if (controlResult.resultCode == 52) {
                    Logger2.tag(logTag).info("权限错误");
                }

                onConnectError(5051);
                break;
            default:
                break;
        }
    }


    @Override
    public void disconnectLock(Context context, String bleMac, YDBleCallback.GeneralCallback callback) {
        Logger2.tag(logTag).info("call api connectLock------------");

        this.context = context;
        this.bleMac = bleMac;
        this.apiInProgress = true;

        connectCallback = callback;
        // Mode 17 marks a plain connect. connectingAddress is reset so that the scan starts with
        // no chosen device.
        setActionMode(17);
        connectingAddress = null;
        startScanTask();  //开始扫描
    }

    /**
     * 删除一个指纹
     */
    @Override
    public void unbindFingerprint(Context context, String bleMac, String lockUuid, String cacheKeyPrefix, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        Logger2.tag(logTag).info("call api deleteFingerprintFromLock------------");
        //清空上次的数据
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = bleMac;
        this.apiInProgress = true;
        this.lockUuid = lockUuid;
        this.cacheKeyPrefix = cacheKeyPrefix;
        this.fingerPrintInfo = fingerPrintInfo;
        // The fingerprint id is kept in the static bleState, and actionStep is set to 4, for the
        // mode 22 flow to read after connecting.
        bleState = fingerPrintInfo.getId();
        actionStep = 4;
        this.fpCallback = callback;
        // The list is emptied so that fingerprints collected earlier do not mix with this run.
        this.fpList.clear();
        connectGatt(22);
    }


    private void sendMasterControlOtaOriginalCommand(int fileType, int fileLength, byte[] firmwareBytes) {
        Logger2.tag(logTag).info("发送sendMasterControlOtaOriginalToLockCommand mMasterControlOtaSingleCount: " + masterRetryCount);
        // Does nothing on the old protocol. masterRetryCount goes into the command as its counter.
        if (useNewProtocol) {
            sendBytes(BleCommandBuilder.buildDoorFingerprintCommand(sessionToken, sessionSecret, 35, fileType, fileLength, masterRetryCount, firmwareBytes));
        }
    }


    //把NFC列表筛选后同步到服务器
    private void uploadNfcListToServer(List<LockNFCInfo> nfcList) {
        Logger2.tag(logTag).debug("in door nfclist:" + new Gson().toJson(nfcList));
        List<LockNFCInfo> infos = new ArrayList<>();
        for (LockNFCInfo info : nfcList) {
            YDPermission permission = info.getPermission();
            if (permission.getStatus() == 1) {
                infos.add(info);

            } else if (permission.getBegin() < 2114352000000L && permission.getBegin() > 946656000000L &&
                    permission.getEnd() < 2114352000000L && permission.getEnd() > 946656000000L && permission.getStatus() == 2) {
                infos.add(info);
                Logger2.tag(logTag).debug("uploadNFCListToServer filter:" + info);
            }
        }
        ApiRequests.syncNfcCards(deviceId, System.currentTimeMillis(), infos, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger2.tag(logTag).info("uploadNFCListToServer ------");

                if (nfcCallback != null) {
                    nfcCallback.onSuccess(Constants.YD_BLE_PROGRESS_CODE_SYNC_NFC_LIST, "同步NFC列表到服务器成功");
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (nfcCallback != null) {
                    nfcCallback.onError(6062, errCode + "-" + errMsg);
                }
            }

            @Override
            public void onWrong(int code, String message) {
                if (nfcCallback != null) {
                    nfcCallback.onError(6062, "同步NFC列表到服务器失败");
                }
            }
        });
    }


    /**
     * 获取encryptKey，旧协议下随后获取传输密钥
     */
    private void fetchEncryptKey(Context context, String bleMac) {
        ApiRequests.fetchDefaultValue(new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger2.tag(logTag).debug("get encryptKey success");
                encryptKey = result;
                // The key fetch always follows; only the old protocol also fetches the transfer
                // key.
                fetchKeyFromServer();
                if (!useNewProtocol) {
                    fetchTransKeyFromServer(context, bleMac, 0, 0L);
                }
            }


            @Override
            public void onError(int errCode, String errMsg) {
                // Failures are only logged; no caller callback fires, so the flow stops here
                // without notice.
                Logger2.tag(logTag).info("获取encryptkey失败" + errCode + " - " + errMsg);
            }

            @Override
            public void onWrong(int code, String message) {
                Logger2.tag(logTag).info("获取encryptkey失败");
            }
        });
    }

    /**
     * 发送蓝牙钥匙命令
     */
    private void sendBleKeyNewProtocolCommand(BleKeyInfo cloudBleKey, String sessionToken, String sessionSecret) {
        Logger2.tag(logTag).info("sendBleKeyNewProtocolCommand------------");
        // Must run before building, since the command reflects whether this device model supports
        // back rent; it changes the passed key object.
        cloudBleKey.judgeSupportBackRent(deviceModel);
        sendBytes(BleCommandBuilder.buildNewProtocolWriteBleKeyCommand(cloudBleKey, sessionToken, sessionSecret));

    }

    private void sendSessionKeyCommand(String sessionKey_raw) {
        try {
            Logger2.tag(logTag).info("sendSessionKeyCommand----sessionkey_raw");
            // UTF-8 is always supported in Java, so the catch below is not expected to run.
            byte[] sessionKey_encryptedbytes = StringCodec.decode(sessionKey_raw.getBytes("UTF-8"));

            Logger2.tag(logTag).info("sendSessionKeyCommand----" + ByteUtils.bytesToHex(sessionKey_encryptedbytes));
            sendBytes(sessionKey_encryptedbytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void unbindLocks(Context context, String[] deviceIds, YDBleCallback.GeneralCallback callback) {
        if (keyCache == null) {
            // The cache is opened lazily, keyed by the current phone number.
            keyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }

        List<String> list = Arrays.asList(deviceIds);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                //清空本地存储的由服务器返回的密钥
                keyCache.remove(list.get(i));
            }
            callback.onSuccess();
        } else {
            callback.onError(5030, "清除指定缓存失败：传入uuids为空");
        }

    }
    private boolean isHeartbeat = false;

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
                    this.commandCallbackHandler.onOtaError(errorCode, errorMsg);
                }
            }
        } else if (this.actionMode == 38) {
            if (this.bindCallback != null) {
                this.bindCallback.onError(errorCode, errorMsg);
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
            if (this.bleKeyCallback != null) {
                this.bleKeyCallback.onError(errorCode, errorMsg);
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
                    this.commandCallbackHandler.onOtaError(errorCode, errorMsg);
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
                this.connectTask.notifyError(errorCode, errorMsg);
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
    private static int defaultMode = 1;
    private YDBleCallback.GeneralCallback resultCallback = null;

    /**
     * Dispatches on which tag key the decrypted map contains. Only the first matching branch runs,
     * so the order of the containsKey checks decides the outcome when several keys are present.
     * Key 130 carries the message id that is echoed back in the acknowledgement.
     */
    private void handleRemoteResponse(EncryptedDataCommand event) {
        com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("进入BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP");

        // 28: 离线开门
        if (actionMode == 28) {
            // In offline-open mode (28), an empty transKey or an NB binding skips decryption
            // entirely. The key is marked used and cached, then the open proceeds directly.
            if (TextUtils.isEmpty(transKey) || isNbBinding) {
                bleKeyInfo2.setUsed(1);
                keyCache.put(lockUuid, bleKeyInfo2);
                com.norbetro.ydbleapi.util.Logger2.tag("").debug("onffline open trans_key is null");
                if (isNbBinding) {
                    sendChallengeCodeCommand();
                } else {
                    unlockWithKey(bleKeyInfo2, -255, 1);
                }
                return;
            }
        }

        //收到服务器构造的消息包
        lastRequestTime = event.timeStamp;
        // The new protocol stamps the sync time with the local clock in seconds. The old protocol
        // keeps the lock's own event timestamp.
        if (useNewProtocol) {
            lastRequestTime = System.currentTimeMillis() / 1000;
        }

        Logger2.tag(logTag).debug("进入BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP 同步密码的时间：" + lastRequestTime);
        // 解包
        // 从lockUuid第10位起截取作为智能锁的设备Id
        String mDeviceId = lockUuid.substring(10);
        HashMap<Integer, byte[]> hashMap = null;
        if (useNewProtocol) {
            hashMap = StackL2Protocol.decryptDataWithKeys(event.encryptData, sessionToken, sessionSecret);
        } else {
            // The old protocol's decryption depends on the device id, the event timestamp and
            // transKey, so all three must match what the lock used.
            hashMap = StackL2Protocol.decryptDataWithTimestamp(event.encryptData, mDeviceId, event.timeStamp, transKey);
        }

        // 130: 消息id
        if (hashMap.containsKey(96)) {
            byte[] cmdRet1 = hashMap.get(130);
            byte[] mDeleteResultByte = hashMap.get(96);
            // The first two result bytes form a big-endian code. For example, 0x03, 0xE8 gives
            // 1000, which is the success value. Each result array needs at least 2 bytes, or 4
            // where an id follows.
            int deleteKeyError = ByteUtils.packShortBE(mDeleteResultByte[0], mDeleteResultByte[1]);
            com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("删除蓝牙钥匙 blekeyError = " + deleteKeyError);
            if (deleteKeyError == 1000) {
                com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("删除蓝牙钥匙成功");
                if (deleteKeyCallback != null) {
                    deleteKeyCallback.onSuccess(0, "删除蓝牙钥匙成功");
                }
                // On success the key is removed from memory, from keyStore, and from the disk
                // cache kept for the current phone number.
                bleKeyInfo = null;
                keyStore.removeBleKey(lockUuid);
                DiskCache bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                if (bleKeyCache != null) {
                    BleKeyInfo cachedKey = (BleKeyInfo) bleKeyCache.getObject(lockUuid);
                    if (cachedKey != null) {
                        bleKeyCache.remove(lockUuid);
                    }
                }

            } else {
                com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("蓝牙钥匙删除失败");
                if (deleteKeyCallback != null) {
                    deleteKeyCallback.onError(-1, "删除蓝牙钥匙失败");
                }
            }
        } else if (hashMap.containsKey(94)) {
            byte[] cmdRet1 = hashMap.get(130);
            int cmdId = ByteUtils.bytesToIntBE(cmdRet1);// 取得消息id

            byte[] mAddResultByte = hashMap.get(94);
            int errorCode = ByteUtils.packShortBE(mAddResultByte[0], mAddResultByte[1]);  // 蓝牙添加是否成功
            ByteUtils.packShortBE(mAddResultByte[2], mAddResultByte[3]);
            com.norbetro.ydbleapi.util.Logger2.tag("111").debug("blekeyError:" + errorCode);

            // Both 1000 and 1101 count as a successful key add.
            if (errorCode == 1000 || errorCode == 1101) {
                com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("添加完蓝牙钥匙后，更新钥匙状态");

                Logger2.tag(logTag).debug("下发蓝牙钥匙后，updateBleState mDeviceId= " + deviceId);
                // The server update is asynchronous. The local follow-up below runs without
                // waiting for it.
                ApiRequests.fetchStringByKey(deviceId, new HttpInterface.NetCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Logger2.tag(logTag).info("开门更新蓝牙钥匙状态成功");
                    }

                    @Override
                    public void onError(int errorCode, String errMsg) {
                        Logger2.tag(logTag).info("开门更新蓝牙钥匙状态失败");

                        // actionMode is read when the callback fires, not when the request was
                        // sent, so a later mode change affects whether the error is reported.
                        if (actionMode != 28) {
                            Logger2.tag(logTag).info("离线开门     更新蓝牙钥匙状态失败");
                            if (generalCallback2 != null)
                                generalCallback2.onError(errorCode, errMsg);
                        }

                    }

                    @Override
                    public void onWrong(int errorCode, String errMsg) {
                        Logger2.tag(logTag).info("开门更新蓝牙钥匙状态失败");
                    }
                });

                if (actionMode == 28) {
                    bleKeyInfo2.setUsed(1);
                    keyCache.put(lockUuid, bleKeyInfo2);
                    com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("onffline open trans_key is not null ");
                    if (isNbBinding) {
                        sendChallengeCodeCommand();
                    } else {
                        unlockWithKey(bleKeyInfo2, -255, 1);
                    }
                } else {
                    // Acknowledges the lock with the echoed cmdId. The last argument is 1 here, 5
                    // for a fingerprint delete and 6 for a fingerprint update.
                    sendRemoteCommand(lockUuid, transKey, cmdId, 0, 1);
                    // The store must already hold a key for lockUuid, since the result is used
                    // without a null check.
                    bleKeyInfo = keyStore.getBleKeyByUuid(lockUuid);
                    bleKeyInfo.setUsed(1);
                    usedCount = 1;

                    keyStore.saveBleKey(bleKeyInfo);
                    DiskCache bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                    BleKeyInfo cachedKey = (BleKeyInfo) bleKeyCache.getObject(lockUuid);
                    if (cachedKey != null) {
                        // Copies token and AES secret from the stored key so the disk cache
                        // matches keyStore.
                        cachedKey.setUsed(1);
                        cachedKey.setToken(bleKeyInfo.getToken());
                        cachedKey.setAesSecret(bleKeyInfo.getAesSecret());
                        DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber()).put(lockUuid, cachedKey);
                    }
                }
            }

        } else if (hashMap.containsKey(154)) {
            Logger2.tag(logTag).debug("修改蓝牙钥匙的返回结果");
            byte[] mUpdateResult = hashMap.get(130);
            ByteUtils.bytesToIntBE(mUpdateResult);
            byte[] mAddResultByte = hashMap.get(154);
            int errorCode = ByteUtils.packShortBE(mAddResultByte[0], mAddResultByte[1]);
            if (errorCode == 1000) {
                if (updateBleKeyInfo != null) {
                    Logger2.tag(logTag).debug("更新蓝牙钥匙成功");
                    int operation = updateBleKeyInfo.getOperation();
                    com.norbetro.ydbleapi.util.Logger2.tag(logTag).debug("更新蓝牙钥匙成功 operation = " + operation);
                    SyncBleKeyStateRequstInfo requestInfo = new SyncBleKeyStateRequstInfo();
                    // Maps the update operation to the sync operation: 1→2, 2→4, 3→5, 4→3. Any
                    // other value leaves the sync operation unset.
                    if (operation == 1) {
                        requestInfo.setOperation(2);
                    } else if (operation == 2) {
                        requestInfo.setOperation(4);
                    } else if (operation == 3) {
                        requestInfo.setOperation(5);
                    } else if (operation == 4) {
                        requestInfo.setOperation(3);
                    }
                    requestInfo.setUserid(BleApiManager.getInstance().getPhoneNumber());
                    requestInfo.setPermission(updateBleKeyInfo.getPermission());
                    syncBleKeyState(requestInfo);
                }
                if (bleKeyCallback != null) {
                    bleKeyCallback.onSuccess("更新蓝牙钥匙成功");
                }
            } else {
                if (bleKeyCallback != null) {
                    bleKeyCallback.onError(errorCode, "更新蓝牙钥匙失败");
                }
            }
        } else if (hashMap.containsKey(163)) {
            byte[] mAddResultByte = hashMap.get(163);
            ByteUtils.packShortBE(mAddResultByte[0], mAddResultByte[1]);
        } else if (hashMap.containsKey(87)) {
            // 接收到添加密码的返回结果

            //取出消息id
            Logger2.tag(logTag).debug("添加密码返回结果");
            int cmdId = ByteUtils.bytesToIntBE(hashMap.get(130));

            // This logs the previous pwdId. The new one is read from the response below.
            Logger2.tag(logTag).debug("mPwdId:" + pwdId);

            //密码添加后，取出密码添加结果和密码id
            byte[] mAddResultByte = hashMap.get(87);
            int errorCode = ByteUtils.packShortBE(mAddResultByte[0], mAddResultByte[1]);
            // Bytes 2–3 hold the id the lock assigned, big-endian. For example, 0x00, 0x05 gives
            // id 5. It overwrites the shared static pwdId.
            pwdId = ByteUtils.packShortBE(mAddResultByte[2], mAddResultByte[3]);
            Logger2.tag(logTag).debug("添加密码返回结果 mPwdId:" + pwdId + ", pwdError:" + errorCode);
            if (currentPassword != null) {
                currentPassword.setId(pwdId);
                currentPassword.setOperation_stage(3);
            }
            // Like key adds, both 1000 and 1101 count as success. On success, currentPassword must
            // be set, because its fields are read without a null check.
            if (errorCode == 1000 || errorCode == 1101) {
                Logger2.tag(logTag).debug("添加密码返回，开始sendRemoteRspCommand");
                SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
                // deviceId must be a decimal integer string, or parseInt throws. The default empty
                // deviceId fails here.
                requestInfo.setDeviceId(Integer.parseInt(deviceId));
                requestInfo.setName(currentPassword.getName());
                requestInfo.setOperation(1);
                requestInfo.setPasswordId(pwdId);
                requestInfo.setPermission(currentPassword.getPermission());
                requestInfo.setBack_rent_remind(currentPassword.getBack_rent_remind());
                requestInfo.setPeriodLimit(currentPassword.getPeriodLimit());
                // The last argument is 2 for add, 3 for delete and 4 for update.
                syncPwdToServer(requestInfo, cmdId, 2);
            } else {
                if (pwdCallback != null) {
                    pwdCallback.onError(errorCode, "添加密码失败");
                }
            }
        } else if (hashMap.containsKey(88)) {
            // 接收到删除密码的返回结果
            Logger2.tag(logTag).debug("删除密码返回结果");
            int cmdId = ByteUtils.bytesToIntBE(hashMap.get(130));
            Logger2.tag(logTag).debug(" deletepwdId:" + pwdId);
            //密码删除后，取出密码删除结果和密码id
            byte[] mDeleteResultByte = hashMap.get(88);
            int errorCode = ByteUtils.packShortBE(mDeleteResultByte[0], mDeleteResultByte[1]);
            pwdId = ByteUtils.packShortBE(mDeleteResultByte[2], mDeleteResultByte[3]);
            Logger2.tag(logTag).debug("deletepwdError:" + errorCode + " deletepwdId:" + pwdId);
            if (errorCode == 1000) {
                SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
                requestInfo.setDeviceId(Integer.parseInt(deviceId));
                requestInfo.setOperation(2);
                requestInfo.setPasswordId(pwdId);
                syncPwdToServer(requestInfo, cmdId, 3);
            } else {
                if (pwdCallback != null) {
                    pwdCallback.onError(errorCode, "删除密码失败");
                }
            }
        } else if (hashMap.containsKey(161)) {
            // 接收到更新密码的返回结果
            Logger2.tag(logTag).debug("更新密码返回结果");
            int cmdId = ByteUtils.bytesToIntBE(hashMap.get(130));
            Logger2.tag(logTag).debug("pwdId:" + pwdId);
            byte[] mUpdateResultByte = hashMap.get(161);
            int errorCode = ByteUtils.packShortBE(mUpdateResultByte[0], mUpdateResultByte[1]);
            pwdId = ByteUtils.packShortBE(mUpdateResultByte[2], mUpdateResultByte[3]);
            Logger2.tag(logTag).debug("更新密码返回结果 mPwdId:" + pwdId + ", pwdError:" + errorCode);
            if (errorCode == 1000) {
                Logger2.tag(logTag).debug("更新密码返回结果，开始sendRemoteRspCommand");

                SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
                requestInfo.setDeviceId(Integer.parseInt(deviceId));
                requestInfo.setName(currentPassword.getName());
                // pendingCounter selects the sync operation: 1→5, 2→4, 3 to 5→3. Other values
                // leave it unset.
                if (pendingCounter == 1) {
                    requestInfo.setOperation(5);
                } else if (pendingCounter == 2) {
                    requestInfo.setOperation(4);
                } else if (pendingCounter == 3 || pendingCounter == 4 || pendingCounter == 5) {
                    requestInfo.setOperation(3);
                }
                requestInfo.setPasswordId(pwdId);
                requestInfo.setPermission(currentPassword.getPermission());
                requestInfo.setBack_rent_remind(currentPassword.getBack_rent_remind());
                requestInfo.setPeriodLimit(currentPassword.getPeriodLimit());
                syncPwdToServer(requestInfo, cmdId, 4);
            } else {
                if (pwdCallback != null) {
                    pwdCallback.onError(errorCode, "更新密码失败");
                }
            }
        } else if (hashMap.containsKey(82)) {
            // 接收到删除指纹返回结果
            byte[] cmdIdByteString = hashMap.get(130);

            Logger2.tag(logTag).debug("cmdIdByteString:" + HexUtil.toSpacedHex(cmdIdByteString));

            int cmdId = ByteUtils.bytesToIntBE(cmdIdByteString);
            Logger2.tag(logTag).debug("deleteFingerprint cmdId:" + cmdId);
            byte[] mDeleteResultByte = hashMap.get(82);
            Logger2.tag(logTag).debug("mDeleteResultByte:" + HexUtil.toSpacedHex(hashMap.get(82)));
            int errorCode = ByteUtils.packShortBE(mDeleteResultByte[0], mDeleteResultByte[1]);

            int deleteId = ByteUtils.packShortBE(mDeleteResultByte[2], mDeleteResultByte[3]);
            Logger2.tag(logTag).debug("deleteId:" + deleteId + " deleteError:" + errorCode);

            // For a fingerprint delete, the acknowledgement is sent before the result is checked,
            // so the lock is acked even on failure. Fingerprint update acks only on success.
            sendRemoteCommand(lockUuid, transKey, cmdId, 0, 5);
            if (errorCode == 1000) {
                keyStore.deleteFingerprint(lockUuid, deleteId);
                // Reloads the fingerprint list for this lock after the local delete.
                keyStore.loadFingerprints(lockUuid);
                if (fpCallback != null)
                    fpCallback.onProgress(6026, "删除指纹成功");
            } else {
                if (fpCallback != null)
                    fpCallback.onProgress(6026, "删除指纹失败");
            }
        } else if (hashMap.containsKey(145)) {
            Logger2.tag(logTag).debug("更新指纹返回结果");
            int cmdId = ByteUtils.bytesToIntBE(hashMap.get(130));
            byte[] mUpdateResultByte = hashMap.get(145);
            int errorCode = ByteUtils.packShortBE(mUpdateResultByte[0], mUpdateResultByte[1]);
            Logger2.tag(logTag).debug("更新指纹返回结果 mPwdId:" + pwdId + ", fpError:" + errorCode);
            if (errorCode == 1000) {
                Logger2.tag(logTag).debug("更新指纹返回结果，开始sendRemoteRspCommand");

                // Only a successful fingerprint update is acknowledged to the lock.
                sendRemoteCommand(lockUuid, transKey, cmdId, 0, 6);
                if (fpCallback != null)
                    fpCallback.onProgress(6045, "更新指纹成功");
            } else {
                if (fpCallback != null)
                    fpCallback.onError(errorCode, "更新指纹返回结果失败");
            }
        }
    }

    @Override
    public void deleteNfcCard(Context context, String lockUuid, String cardInfo, YDBleCallback.OperateNFCCallback callback) {
        // This lock type never supports NFC cards, so this always reports an error.
        callback.onError(-1, "该锁不支持该操作");
    }

    @Override
    public void getLockInfo(Context context, String bleMac, String lockUuid, YDBleCallback.GeneralCallback callback) {
        Logger2.tag(logTag).debug("call api setNBActive ------------");
        this.context = context;
        this.bleMac = bleMac;
        this.lockUuid = lockUuid;
        generalCallback2 = callback;
        // Stores the target lock and callback before starting action 39, which uses them.
        connectGatt(39);
    }

    @Override
    public void stopScan(YDBleCallback.GeneralCallback callback) {
        Logger2.tag(logTag).debug("call api ble bind nb lock ------------");
        // NB binding is only offered over the new protocol.
        if (!useNewProtocol) {
            callback.onError(-1, "该锁不支持获取配置");
            return;
        }
        bindNbCallback = callback;
        connectGatt(40);
    }

    /**
     * Logs the raw bytes as spaced hex, then writes them with the given timeout.
     */
    protected void sendCommandDelayed(byte[] data, long timeout) {
        Logger2.tag(logTag).debug("发送 透传命令" + HexUtil.toSpacedHex(data));
        sendBytesDelayed(data, timeout);
    }

    /**
     * Error responses without decrypted data are ignored. Mode 37 passes the raw map to
     * commandCallbackHandler. Mode 38 reports only when key 223 is present.
     */
    private void handleErrorResponse(EncryptRetCommand event) {
        HashMap<Integer, byte[]> dataContent = event.decryptedData;
        if (dataContent == null) {
            return;
        }
        Logger2.tag(logTag).debug("error code  is: " + event.errorCode);
        if (actionMode == 37) {
            if (commandCallbackHandler == null) return;
            commandCallbackHandler.handleOtaNewApiCmd(dataContent);
        } else if (actionMode == 38) {
            if (bindCallback == null) return;

            // 223: 错误信息
            if (!dataContent.containsKey(223))
                return;

            int mAckCode = -1;
            // The code of a 0xDF reply sits under 0x83, two bytes, as in the worker's replies. If
            // it is absent, the ack code stays -1.
            if (dataContent.containsKey(0x83)) {
                byte[] ackCodeByte = dataContent.get(0x83);
                mAckCode = ByteUtils.packShortBE(ackCodeByte[0], ackCodeByte[1]);
            }
            Logger2.tag(logTag).debug("handleOTANewApiCmd error code: " + mAckCode);

            byte[] mErrInfoByte = dataContent.get(223);

            int errCode = ByteUtils.packShortBE(mErrInfoByte[0], mErrInfoByte[1]);
            // Only error 1304 reaches bindCallback. Any other code is dropped silently.
            if (errCode == 1304) {
                if (mAckCode == 1000)
                    bindCallback.onSuccess("取消ota成功");
                else
                    bindCallback.onError(6104, "取消ota失败");
            }
        }
    }
    /**
     * 处理门锁返回的uuid
     */
    private void handleUuidResult(UuidCommand uuidCmd) {
        // Acts only on status 0. Any other status reaches no callback.
        Logger2.tag(logTag).debug("handleCommand on Uuid Return, errorCode=" + uuidCmd.status + " uuid=" + uuidCmd.uuid);
        Logger2.tag(logTag).debug("mActionMode is: " + actionMode);
        if (uuidCmd.status == 0) {
            if (!TextUtils.isEmpty(uuidCmd.uuid)) {
                // Mode 1 (unlock) only continues when the lock reports the expected uuid. It then
                // records which address that uuid answered from, fetches the key from the server
                // and writes it to the lock.
                if (actionMode == 1) {
                    Logger2.tag(logTag).debug("开锁配置过程中，比较uuid， mCurUuid is: " + lockUuid + "  获得的uuid is: " + uuidCmd.uuid);
                    if (lockUuid.equals(uuidCmd.uuid)) {
                        HashMap<String, String> uuidAddr = (HashMap<String, String>) FileUtils.loadMap(context, cacheKeyPrefix + "_uuid_addr");
                        if (uuidAddr.containsValue(lockUuid)) {
                            uuidAddr.remove(lockUuid);
                        }
                        // put replaces any earlier address stored for this uuid. The map is saved
                        // under a name scoped by cacheKeyPrefix.
                        uuidAddr.put(lockUuid, gatt.getDevice().getAddress());
                        FileUtils.saveMap(context, uuidAddr, cacheKeyPrefix + "_uuid_addr");
                        ApiRequests.fetchBleKey(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                            @Override
                            public void onSuccess(BleKeyInfo bleKeyInfo2) {
                                if (bleKeyInfo2 != null) {
                                    bleKeyInfo = bleKeyInfo2;
                                    sendBleKeyCommand(bleKeyInfo, lockUuid, transKey);
                                } else {
                                    // No key on the server: the cached key for this uuid is
                                    // dropped from keyStore and from the disk cache for the
                                    // current phone number, so a stale key is not reused.
                                    bleKeyInfo = null;
                                    keyStore.removeBleKey(lockUuid);
                                    DiskCache bleKeyManager = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                                    if (bleKeyManager != null) {
                                        BleKeyInfo member = (BleKeyInfo) bleKeyManager.getObject(lockUuid);
                                        if (member != null) {
                                            bleKeyManager.remove(lockUuid);
                                        }
                                    }
                                    if (generalCallback2 != null) {
                                        generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "没有蓝牙钥匙");
                                    }
                                }
                            }

                            @Override
                            public void onWrong(int i, String s) {

                            }

                            @Override
                            public void onError(int i, String s) {
                                bleKeyInfo = null;
                                keyStore.removeBleKey(lockUuid);
                                DiskCache bleKeyManager = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                                if (bleKeyManager != null) {
                                    BleKeyInfo member = (BleKeyInfo) bleKeyManager.getObject(lockUuid);
                                    if (member != null) {
                                        bleKeyManager.remove(lockUuid);
                                    }
                                }
                                if (generalCallback2 != null) {
                                    generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");
                                }
                            }
                        });
                    } else {
                        if (generalCallback2 != null) {
                            generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "门锁匹配错误");
                        }
                    }
                } else if (actionMode == 2) {
                    Logger2.tag(logTag).debug("mCurUuid is:" + lockUuid);
                    Logger2.tag(logTag).debug("uuidCmd.uuid is:" + uuidCmd.uuid);
                    if (lockUuid.equals(uuidCmd.uuid)) {
                        HashMap<String, String> uuidAddr = (HashMap<String, String>) FileUtils.loadMap(context, cacheKeyPrefix + "_uuid_addr");
                        if (uuidAddr.containsValue(lockUuid)) {
                            uuidAddr.remove(lockUuid);
                        }
                        uuidAddr.put(lockUuid, gatt.getDevice().getAddress());
                        FileUtils.saveMap(context, uuidAddr, cacheKeyPrefix + "_uuid_addr");
                        if (generalCallback2 != null) {
                            generalCallback2.onSuccess("恭喜您，配置成功啦");
                        }
                    } else {
                        if (generalCallback2 != null) {
                            generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");
                        }
                        // The mismatch is reported to the callback first. The connection log is
                        // uploaded afterwards on the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger2.tag(logTag).info("connectionLog - config fail");
                                ApiRequests.uploadConnectionLog(lockUuid, 2, connectCount2, 0, "配置门锁不对", new HttpInterface.NetCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Logger2.tag(logTag).verbose("config fail -- onSuccess");
                                        // The connect counters are reset only when the log upload
                                        // succeeds. A failed upload keeps them for the next log.
                                        connectCount = 0;
                                        connectCount2 = 0;
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        Logger2.tag(logTag).verbose("config fail -- onError " + i + " " + s);
                                    }

                                    @Override
                                    public void onWrong(int i, String s) {
                                        Logger2.tag(logTag).verbose("config fail -- onWrong " + i + " " + s);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    Logger2.tag(logTag).debug("no branch:");
                }
            } else {
                if (generalCallback2 != null) {
                    generalCallback2.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "获取uuid失败");
                }
            }
        }
    }


    /**
     * A result code of 0 is success. A nonzero code is mapped to an error constant: 4 means the
     * access token is invalid and starts a new key fetch, 2 or 3 is a timestamp error, 6 means the
     * lock was reset, 5 is a uuid mismatch, and 1 is unknown. Any other code is reported as the
     * raw value 1.
     */
    private void handleUnlockResult(ControlCommand unlockCmd) {
        final int errorCode;
        int resultCode = unlockCmd.resultCode;
        errorCode = resultCode;
        Logger2.tag(logTag).debug("handleCommand onUnlockResult errorcode=" + errorCode);
        if (errorCode == 0) {
            if (actionMode == 28) {
                if (offlineCallback != null) {
                    offlineCallback.onSuccess("离线开门成功");
                    // The callback is cleared after the first result, so a repeated unlock result
                    // cannot report twice.
                    offlineCallback = null;
                }
            } else {
                if (generalCallback2 != null) {
                    generalCallback2.onSuccess(Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS, "开锁成功");
                }
                generalCallback2 = null;
            }
            connecting = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger2.tag(logTag).info("connectionLog - open lock success");
                    // The log is uploaded with type 1 on success and type 2 on failure. In both
                    // cases the counters reset only after the upload succeeds.
                    ApiRequests.uploadConnectionLog(lockUuid, 1, connectCount2, 0, "开锁成功", new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Logger2.tag(logTag).verbose("open lock success -- onSuccess");
                            connectCount = 0;
                            connectCount2 = 0;
                        }

                        @Override
                        public void onError(int i, String s) {
                            Logger2.tag(logTag).verbose("open lock success -- onError " + i + " " + s);
                        }

                        @Override
                        public void onWrong(int i, String s) {
                            Logger2.tag(logTag).verbose("open lock success -- onWrong " + i + " " + s);
                        }
                    });
                }
            });
        } else {
            // The default of 1 is what the callback receives for any unlock code not listed below.
            int errorCode2 = 1;
            if (errorCode == 4) {
                errorCode2 = Constants.YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID;
                fetchBleKey();
            } else if (errorCode == 2 || errorCode == 3) {
                errorCode2 = Constants.YD_BLE_ERROR_CODE_TIMESTAMP_ERROR;
            } else if (errorCode == 6) {
                errorCode2 = Constants.YD_BLE_ERROR_LOCK_RESETED;
            } else if (errorCode == 5) {
                errorCode2 = Constants.YD_BLE_ERROR_CODE_BLE_UUID_MATCH_FAILED;
            } else if (errorCode == 1) {
                errorCode2 = Constants.YD_BLE_ERROR_UNKNOW;
            }
            final int reportCode = errorCode2;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger2.tag(logTag).info("connectionLog - connect success, open lock fail");
                    ApiRequests.uploadConnectionLog(lockUuid, 2, connectCount2, 0, "errCode:" + reportCode, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Logger2.tag(logTag).verbose("connect success, open lock fail -- onSuccess");
                            connectCount = 0;
                            connectCount2 = 0;
                        }

                        @Override
                        public void onError(int i, String s) {
                            Logger2.tag(logTag).verbose("connect success, open lock fail -- onError " + i + " " + s);
                        }

                        @Override
                        public void onWrong(int i, String s) {
                            Logger2.tag(logTag).verbose("connect success, open lock fail -- onWrong " + i + " " + s);
                        }
                    });
                }
            });
            // Mode 28 (offline open) reports code 5034 with the mapped error in the message,
            // rather than the mapped code itself.
            if (actionMode == 28) {
                offlineCallback.onError(5034, "离线开门失败：" + errorCode2);
            } else if (generalCallback2 != null) {
                Logger2.tag(logTag).debug("开锁失败，开始回调");
                generalCallback2.onError(errorCode2, "开锁失败");
                generalCallback2 = null;
            }

        }
    }

    /**
     * 设置蓝牙gatt的notification功能
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null) return false;
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) return false;
        if (!clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return false;
        if (!gatt.writeDescriptor(clientConfig)) return false;
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) return false;
        Logger2.tag(logTag).debug("set Characteristic Notification successful");
        return true;
    }

    /**
     * 解析广播数据中指定类型的字段
     */
    private byte[] extractAdvField(byte fieldType, byte[] adv_data) {
        // Walks the advertising structures and returns the data octets of the first one whose type
        // octet equals fieldType. For [02 01 06 03 FF AA BB] with fieldType 0xFF, the first
        // structure (length 2, type 01) is skipped by moving pos to 3, and the second (length 3,
        // type FF) returns [AA BB]. A structure with length 1 yields an empty array. A missing
        // type, or a structure that runs past the end of adv_data, yields null.
        try {
            /*
             * An advertising report is a sequence of advertising data structures. Each structure
             * starts with a length octet that counts the type octet and the data octets after it.
             */
            int pos = 0;
            final int adv_data_len = adv_data.length;

            // Stops once fewer than two octets remain, because a structure needs at least a length
            // octet and a type octet.
            while (pos < adv_data_len - 1) {
                int length = adv_data[pos++] & 0xFF; //fetch length and skip to next octet
                if (length == 0) {
                    break; // a zero length octet marks the end of the significant part
                }
                if (adv_data[pos++] == fieldType) {
                    // Data types match. Length octet is total length of [fieldType,data...]
                    byte[] ret = new byte[length - 1]; // - 1 because for fieldType byte
                    for (int i = 0; i < length - 1; ++i) {
                        ret[i] = adv_data[pos++];
                    }
                    return ret;
                } else {
                    pos += length - 1; // -1 because the type octet was skipped already
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger2.tag(logTag).debug("adv_report_parse e:" + e);
            return null;
        }
        return null;
    }

    /**
     * 添加扫描设备
     */
    private void addScanDevice(BluetoothDevice bluetoothDevice, int rssi) {
        // Keeps only the first sighting of each address, compared without regard to case. A later,
        // stronger RSSI does not replace the stored entry.
        if (scanDeviceList == null) {
            scanDeviceList = new ArrayList<>();
        }
        for (ScanDeviceInfo member : scanDeviceList) {
            if (CommonUtils.isSameIgnoreCase(member.getBleDevice().getAddress(), bluetoothDevice.getAddress())) {
                return;
            }
        }
        // Devices weaker than -95 dBm are not kept. They can still be added on a later scan if
        // they report -95 or stronger.
        if (rssi >= -95) {
            ScanDeviceInfo deviceBean = new ScanDeviceInfo();
            deviceBean.setBleDevice(bluetoothDevice);
            deviceBean.setRssi(rssi);
            scanDeviceList.add(deviceBean);
        }
    }

    /**
     * lockUuid and transKey are passed to the command builder in this order.
     */
    private void sendBleKeyCommand(BleKeyInfo bleKeyInfo, String lockUuid, String transKey) {
        byte[] command;
        Logger2.tag(logTag).debug("发送 蓝牙钥匙 命令");
        // The model must be applied to the key before the command is built, because the built
        // command depends on it.
        bleKeyInfo.judgeSupportBackRent(deviceModel);
        command = BleCommandBuilder.buildWriteBleKeyCommand(bleKeyInfo, lockUuid, transKey);
        sendBytes(command);
    }

    /**
     * 写入 同步时间 命令
     */
    private void sendTimestampCommand(String lockUuid, String transKey, long timeSecond) {
        byte[] command;
        HashMap<Integer, byte[]> params = new HashMap();
        byte[] timeBytes = new byte[6];
        BleCommandBuilder.writeTimeBytes(timeBytes, timeSecond);
        params.put(128, timeBytes);

        if (useNewProtocol) {
            command = BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 34, params);
        } else {
            command = BleCommandBuilder.buildSignedCommand(lockUuid, transKey, 34, params);
        }
        sendBytes(command);
    }
    private static int secPwdSeqId = -1;

    /**
     * 发送远程请求响应命令，并按请求类型记下命令的序列号
     */
    private void sendRemoteCommand(String lockUuid, String transKey, int cmdId, int result, int remoteReqType) {
        byte[] command;
        // With useNewProtocol the session token and secret take the place of lockUuid and transKey.
        if (useNewProtocol) {
            command = BleCommandBuilder.buildRemoteRspCommand(sessionToken, sessionSecret, cmdId, result);
        } else {
            command = BleCommandBuilder.buildFinRemoteRspCommand(lockUuid, transKey, cmdId, result);
        }
        if (remoteReqType == 1) {
            addBleKeySeqId = ByteUtils.packShortBE(command[6], command[7]);
        } else if (remoteReqType == 2) {
            addPwdSeqId = ByteUtils.packShortBE(command[6], command[7]);
            Logger2.tag(logTag).debug("sendRemoteRspCommand mSeqIdAddPwd is: " + addPwdSeqId);
        } else if (remoteReqType == 3) {
            deletePwdSeqId = ByteUtils.packShortBE(command[6], command[7]);
        } else if (remoteReqType == 4) {
            seqIdUpdatePwd = ByteUtils.packShortBE(command[6], command[7]);
        } else if (remoteReqType == 5) {
            deleteFpSeqId = ByteUtils.packShortBE(command[6], command[7]);
        } else if (remoteReqType == 6) {
            updateFpSeqId = ByteUtils.packShortBE(command[6], command[7]);
        } else {
            return;
        }
        // The response goes out one second after it is built. The sequence id is already recorded
        // by then.
        sendBytesDelayed(command, 1000L);
        Logger2.tag(logTag).verbose("mData:" + HexUtil.toSpacedHex(command));
    }

    /**
     * After the server call succeeds, reconnects using the key that keyStore holds for uuid. Both
     * failure paths report 1002 with the server message.
     */
    private void updateBleState(String uuid) {
        Logger2.tag(logTag).debug("设置config后，updateBleState mDeviceId= " + deviceId);
        ApiRequests.fetchStringByKey(deviceId, new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Logger2.tag(logTag).verbose("更新蓝牙钥匙状态成功");
                unlockWithKey(keyStore.getBleKeyByUuid(uuid), -255, 1);
            }

            @Override
            public void onError(int i, String s) {
                Logger2.tag(logTag).verbose("更新蓝牙钥匙状态失败");
                if (generalCallback2 != null) {
                    generalCallback2.onError(1002, s);
                }
            }

            @Override
            public void onWrong(int i, String s) {
                Logger2.tag(logTag).verbose("更新蓝牙钥匙状态失败");
                if (generalCallback2 != null) {
                    generalCallback2.onError(1002, s);
                }
            }
        });
    }

    @Override
    public void clearAllPasswords(Context context, final String deviceId, final YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag(logTag).debug("call api getPasswordsFromServerWithoutUpdate----------");
        Logger2.tag(logTag).debug("开始从服务器读取密码列表");
        ApiRequests.fetchPwdAndFp(this.deviceId, new HttpInterface.NetCallback<PwdAndFp>() {
            @Override
            public void onSuccess(PwdAndFp pwdAndFp) {
                if (pwdAndFp != null && pwdAndFp.getInfo() != null && pwdAndFp.getInfo().getPasswords() != null) {
                    if (callback != null) {
                        callback.onSuccess(pwdAndFp.getInfo().getPasswords());
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }

            // onWrong is passed on as onError with code -1, so the caller sees a single error
            // path.
            @Override
            public void onWrong(int i, String s) {
                if (callback != null) {
                    callback.onError(-1, s);
                }
            }
        });
    }
    private long lastNotifyTime = 0;
    private int historyType = 1;
    private boolean firstDisconnect;

    /**
     * Opens the lock in action mode 1. A locally stored key is used at once. If there is none, the
     * key is fetched from the server, its token and AES secret are decrypted with encryptKey, and
     * it is cached before the connection step. A null key or a server error falls back to
     * resetKey. onWrong only reports to generalCallback2 and does not reset.
     */
    @Override
    public void setLockInfo(final Context context, final String macAddr, String lockId, String otaVersion, YDBleCallback.GeneralCallback callback) {
        Logger2.tag(this.logTag).debug("call api openLock-------------");
        this.context = context;
        this.bleMac = macAddr;
        this.apiInProgress = true;
        this.lockUuid = lockId;
        this.pendingOtaVersion = otaVersion;
        this.generalCallback2 = callback;
        // Reset on every open so the next disconnect is treated as the first one.
        this.firstDisconnect = true;
        this.connecting = false;
        // Marks the start of this operation for later timing comparisons.
        this.lastNotifyTime = System.currentTimeMillis();
        Logger2.tag(this.logTag).debug("start open lock, uuid is: " + lockId);
        setActionMode(1);
        BleKeyInfo localKey = keyStore.getBleKeyByUuid(this.lockUuid);
        if (localKey == null) {
            Logger2.tag(this.logTag).debug("本地没有蓝牙钥匙，开始从服务器上取钥匙");
            ApiRequests.fetchBleKey(this.deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                @Override
                public void onSuccess(BleKeyInfo bleKeyInfo) {
                    if (bleKeyInfo != null) {
                        Logger2.tag(LegacyOperatorFactory.this.logTag).debug(bleKeyInfo);
                        Logger2.tag(LegacyOperatorFactory.this.logTag).debug("从服务器上获取到蓝牙钥匙");
                        try {
                            bleKeyInfo.setToken(AesUtil.decrypt(bleKeyInfo.getToken(), LegacyOperatorFactory.this.encryptKey));
                            bleKeyInfo.setAesSecret(AesUtil.decrypt(bleKeyInfo.getAesSecret(), LegacyOperatorFactory.this.encryptKey));
                            LegacyOperatorFactory.this.bleKeyInfo = bleKeyInfo;
                            LegacyOperatorFactory.this.usedCount = bleKeyInfo.getUsed();
                            LegacyOperatorFactory.keyStore.saveBleKey(bleKeyInfo);
                            // The connection step has three outcomes. With no GATT or no live
                            // connection, connect. On a live connection to the same MAC, send the
                            // key. On a live connection to another device, disconnect it and
                            // connect to bleMac.
                            if (LegacyOperatorFactory.this.gatt == null || !LegacyOperatorFactory.this.connected) {
                                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("start connect Gatt, mCurGatt is null");
                                LegacyOperatorFactory.this.connectKnownDevice();
                            } else {
                                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("start connect Gatt, mCurGatt is connected");
                                // MAC strings are compared case-insensitively, so "aa:bb:…" and
                                // "AA:BB:…" count as the same lock.
                                if (CommonUtils.isSameIgnoreCase(LegacyOperatorFactory.this.bleDevice.getAddress(), LegacyOperatorFactory.this.bleMac)) {
                                    if (LegacyOperatorFactory.this.useNewProtocol) {
                                        LegacyOperatorFactory.this.dispatchStep(1);
                                    } else {
                                        LegacyOperatorFactory.this.sendBleKeyCommand(LegacyOperatorFactory.this.bleKeyInfo, LegacyOperatorFactory.this.lockUuid, LegacyOperatorFactory.this.transKey);
                                    }
                                } else {
                                    if (LegacyOperatorFactory.this.gatt != null) {
                                        LegacyOperatorFactory.this.closeGatt();
                                    }
                                    LegacyOperatorFactory.this.connectKnownDevice();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null key from the server is handled like an error: the cached key is
                        // discarded and a reset is requested.
                        resetKey();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug(msg);
                    resetKey();
                }

                @Override
                public void onWrong(int code, String msg) {
                    if (LegacyOperatorFactory.this.generalCallback2 != null) {
                        LegacyOperatorFactory.this.generalCallback2.onError(code, msg);
                    }
                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug(msg);
                }

                // Drops every copy of the key (the field, keyStore and the per-phone-number disk
                // cache) before asking the server for a reset key. A stale key cannot then be
                // picked up again on the next open.
                private void resetKey() {
                    LegacyOperatorFactory.this.bleKeyInfo = null;
                    LegacyOperatorFactory.keyStore.removeBleKey(LegacyOperatorFactory.this.lockUuid);
                    final DiskCache diskCache = DiskCache.open(LegacyOperatorFactory.this.context, BleApiManager.getInstance().getPhoneNumber());
                    // The disk cache may fail to open, and the entry is removed only if one
                    // exists.
                    if (diskCache != null && ((BleKeyInfo) diskCache.getObject(LegacyOperatorFactory.this.lockUuid)) != null) {
                        diskCache.remove(LegacyOperatorFactory.this.lockUuid);
                    }
                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug("从服务器上没有获取到蓝牙钥匙，开始reset");
                    ApiRequests.fetchBleKeyInfo(LegacyOperatorFactory.this.deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                        @Override
                        public void onSuccess(BleKeyInfo bleKeyInfo) {
                            Logger2.tag(LegacyOperatorFactory.this.logTag).debug("reset bleKey 成功:");
                            try {
                                bleKeyInfo.setToken(AesUtil.decrypt(bleKeyInfo.getToken(), LegacyOperatorFactory.this.encryptKey));
                                bleKeyInfo.setAesSecret(AesUtil.decrypt(bleKeyInfo.getAesSecret(), LegacyOperatorFactory.this.encryptKey));
                                LegacyOperatorFactory.this.bleKeyInfo = bleKeyInfo;
                                LegacyOperatorFactory.this.usedCount = bleKeyInfo.getUsed();
                                LegacyOperatorFactory.keyStore.saveBleKey(bleKeyInfo);
                                if (LegacyOperatorFactory.this.gatt == null || !LegacyOperatorFactory.this.connected) {
                                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug("start connect Gatt, mCurGatt is null");
                                    LegacyOperatorFactory.this.connectKnownDevice();
                                    // Same three-way connection step as after the first fetch. The
                                    // early return replaces the else branch.
                                    return;
                                }
                                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("start connect Gatt, mCurGatt is connected");
                                if (CommonUtils.isSameIgnoreCase(LegacyOperatorFactory.this.bleDevice.getAddress(), LegacyOperatorFactory.this.bleMac)) {
                                    if (LegacyOperatorFactory.this.useNewProtocol) {
                                        LegacyOperatorFactory.this.dispatchStep(1);
                                    } else {
                                        LegacyOperatorFactory.this.sendBleKeyCommand(LegacyOperatorFactory.this.bleKeyInfo, LegacyOperatorFactory.this.lockUuid, LegacyOperatorFactory.this.transKey);
                                    }
                                } else {
                                    if (LegacyOperatorFactory.this.gatt != null) {
                                        LegacyOperatorFactory.this.closeGatt();
                                    }
                                    LegacyOperatorFactory.this.connectKnownDevice();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // A failed reset ends the flow. The error goes to the caller and there
                            // is no further retry.
                            if (LegacyOperatorFactory.this.generalCallback2 != null) {
                                LegacyOperatorFactory.this.generalCallback2.onError(code, msg);
                            }
                            Logger2.tag(LegacyOperatorFactory.this.logTag).debug(msg);
                        }

                        @Override
                        public void onWrong(int code, String msg) {
                            if (LegacyOperatorFactory.this.generalCallback2 != null) {
                                LegacyOperatorFactory.this.generalCallback2.onError(code, msg);
                            }
                            Logger2.tag(LegacyOperatorFactory.this.logTag).debug(msg);
                        }
                    });
                }
            });
            return;
        }
        Logger2.tag(this.logTag).debug("获取蓝牙钥匙id = " + localKey.getId());
        Logger2.tag(this.logTag).debug("本地有蓝牙钥匙，开始开锁 protocol: " + this.useNewProtocol);
        this.bleKeyInfo = localKey;
        this.usedCount = localKey.getUsed();
        Logger2.tag(this.logTag).debug("ble token loaded");
        // A GATT object can exist without a live connection. It is closed first so the new
        // connection does not sit beside a stale one.
        if (this.gatt == null || !this.connected) {
            closeGatt();
            Logger2.tag(this.logTag).debug("start connect Gatt, mCurGatt is null");
            connectKnownDevice();
        } else if (this.usedCount == 1) {
            Logger2.tag(this.logTag).debug("本地锁使用过");
            if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                if (this.useNewProtocol) {
                    dispatchStep(1);
                    return;
                } else {
                    // Both branches return, so the reconnect below runs only when the addresses
                    // differ.
                    unlockWithKey(this.bleKeyInfo, -255, 1);
                    return;
                }
            }
            if (this.gatt != null) {
                this.closeGatt();
            }
            connectKnownDevice();
        } else {
            Logger2.tag(this.logTag).debug("本地锁没有使用过");
            if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                if (this.useNewProtocol) {
                    dispatchStep(1);
                } else {
                    sendBleKeyCommand(this.bleKeyInfo, this.lockUuid, this.transKey);
                }
            } else {
                if (this.gatt != null) {
                    this.closeGatt();
                }
                connectKnownDevice();
            }
        }
    }

    @Override
    public void syncLockData(Context context, String macAddr, String lockUuid, Map<String, Object> syncBills, YDBleCallback.GeneralCallback callback) {
        // Always fails with -1. The callback must be non-null.
        callback.onError(-1, "功能不支持");
    }

    /**
     * After the server accepts the upload, history type 1 sends a time command to the lock. The
     * timestamp goes from milliseconds to seconds, e.g. 1700000000123 → 1700000000. Any other type
     * finishes directly. historyCallback is dereferenced without a null check and must be set
     * before this runs.
     */
    private void uploadHistory(String energy, String aes, final long timestamp) {
        Logger2.tag(this.logTag).debug("开始向服务器上传历史记录");
        ApiRequests.submitStringTriple(this.deviceId, energy, aes, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void para) {
                LegacyOperatorFactory.this.historyCallback.onStage(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS, "上传开门历史记录成功");
                LegacyOperatorFactory.this.historySynced = true;
                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("向锁发送删除锁里的旧的记录的命令 mSyncHistoryType: " + LegacyOperatorFactory.this.historyType);
                if (LegacyOperatorFactory.this.historyType == 1) {
                    LegacyOperatorFactory.this.sendTimeCommand(LegacyOperatorFactory.this.gatt, LegacyOperatorFactory.this.lockUuid, LegacyOperatorFactory.this.transKey, timestamp / 1000);
                } else {
                    LegacyOperatorFactory.this.uploadHistoryDone();
                }
            }

            @Override
            public void onError(int code, String msg) {
                LegacyOperatorFactory.this.historyCallback.onError(code, msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.tag(LegacyOperatorFactory.this.logTag).debug("upload history: inform server failed");
                LegacyOperatorFactory.this.historyCallback.onError(code, "更新历史失败");
            }
        });
    }

    /**
     * Runs action mode 11, which on a connected lock sends the battery query and reports through
     * batteryCallback. With no live connection, or a connection to a different MAC, it rescans
     * with connectingAddress cleared.
     */
    @Override
    public void syncTime(Context context, String macAddr, String lockUuid, YDBleCallback.GeneralCallback callback) {
        Logger2.tag(this.logTag).debug("call api getBatteryInfo----------");
        this.context = context;
        this.bleMac = macAddr;
        this.apiInProgress = true;
        this.lockUuid = lockUuid;
        this.batteryCallback = callback;
        setActionMode(11);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag(this.logTag).debug("getBatteryInfo, bleMAC is:" + macAddr + "mCurGatt is null");
                this.connectingAddress = null;
                startScanTask();
            } else {
                Logger2.tag(this.logTag).debug("getBatteryInfo, device is:" + this.bleDevice.toString() + "mCurGatt has connected");
                if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                    if (this.useNewProtocol) {
                        dispatchStep(11);
                    } else {
                        sendBatteryCommand(lockUuid, this.transKey);
                    }
                } else if (this.gatt != null) {
                    this.closeGatt();
                    this.connectingAddress = null;
                    startScanTask();
                }
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag(this.logTag).debug("get bluetooth device failed");
        }
    }

    /**
     * Command 3 is sent with an empty parameter map. The new protocol signs it with the session
     * token and secret, the old one with the lock identifier and transKey.
     */
    private void sendGetPwdList(String lockUuid, String transKey) {
        HashMap params = new HashMap();
        Logger2.tag(this.logTag).debug("sendGetPwdListCommand uuid=" + lockUuid);
        sendBytes(this.useNewProtocol ? BleCommandBuilder.buildNewProtocolSignedCommand(this.sessionToken, this.sessionSecret, 3, params) : BleCommandBuilder.buildSignedCommand(lockUuid, transKey, 3, params));
    }

    /**
     * An unbound lock reports false together with the auth token and the server time parsed as a
     * long. A bound lock reports only true. A null response invokes no callback at all. A
     * non-numeric time throws NumberFormatException inside onSuccess.
     */
    private void checkDarkBind(Context context, String macAddr, final YDBleCallback.GeneralCallback callback) {
        Logger2.tag(this.logTag).debug("调用dark_bind");
        ApiRequests.fetchDarkBindState(this.deviceId, new HttpInterface.NetCallback<DarkBindStateResponseInfo>() {
            @Override
            public void onSuccess(DarkBindStateResponseInfo response) {
                if (response != null) {
                    boolean bind = response.isBind();
                    Logger2.tag(LegacyOperatorFactory.this.logTag).debug("检查token成功， bind is：" + bind);
                    if (!bind) {
                        callback.onSuccess(Boolean.valueOf(bind), response.getAuth_token(), Long.parseLong(response.getTime()));
                    } else {
                        callback.onSuccess(Boolean.valueOf(bind));
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    @Override
    public void release() {
        Logger2.tag(this.logTag).info("-------------call api stopConnect-------------mCurGatt: " + this.gatt);
        closeGatt();
    }

    /**
     * Switches to action mode 14 before the transfer starts. Failures are logged or printed and
     * are not reported through otaCallback here.
     */
    private void startOta2(BluetoothDevice device) {
        Logger2.tag(this.logTag).debug("已经进入OTA模式，开始传输");
        setActionMode(14);
        try {
            Logger2.tag(this.logTag).debug("entry into updateOtaFile, device is:" + device.toString());
            startOta(device);
        } catch (IllegalArgumentException e) {
            Logger2.tag(this.logTag).debug("get bluetooth device failed");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Both session values must be present before any step runs. If either is empty, a
     * challenge-code command is sent instead and the requested step is dropped here, so the caller
     * has to dispatch it again once the session is set. Steps with no case are ignored.
     */
    private void dispatchStep(int step) {
        if (TextUtils.isEmpty(this.sessionSecret) || TextUtils.isEmpty(this.sessionToken)) {
            sendChallengeCodeCommand();
            return;
        }
        switch (step) {
            case 1:
                // A key already marked used (getUsed() == 1) unlocks directly. It reloads the key
                // from keyStore by lockUuid rather than using the bleKeyInfo field. Otherwise the
                // key is first sent over the new protocol.
                if (this.bleKeyInfo.getUsed() == 1) {
                    unlockWithKey(keyStore.getBleKeyByUuid(this.lockUuid), -255, 1);
                    return;
                } else {
                    sendBleKeyNewProtocolCommand(this.bleKeyInfo, this.sessionToken, this.sessionSecret);
                    return;
                }
            case 3:
                sendGetPwdList(this.lockUuid, this.transKey);
                return;
            case 4:
                sendPwdCommand(this.currentPassword, this.lockUuid, this.transKey);
                return;
            case 5:
                sendDelPwdCommand(this.lockUuid, pwdId, this.transKey);
                return;
            case 6:
                long beginTime = 0;
                // A historyLatestTime of 0 means no history time is stored yet, so a fixed start
                // date is used. Otherwise the stored milliseconds become seconds, e.g.
                // 1600000000000 → 1600000000.
                if (this.historyLatestTime == 0) {
                    beginTime = CommonUtils.parseDateToMillis("20010101", "yyyymmdd");
                } else {
                    beginTime = this.historyLatestTime / 1000;
                }
                sendTimestampCommand(this.lockUuid, this.transKey, beginTime);
                return;
            case 11:
                sendBatteryCommand(this.lockUuid, this.transKey);
                return;
            case 13:
                sendEnterOtaCommand();
                return;
            case 15:
            // Steps 15 and 31 both end in the same version request.
            case 31:
                requestVersion();
                return;
            case 18:
                sendLongConnectCommand();
                return;
            case 19:
                syncTimeFromServer();
                return;
            case 20:
                sendUpdatePwdCommand(this.currentPassword, pendingCounter, this.lockUuid, this.transKey);
                return;
            case 21:
                sendAddFingerPrintCommand();
                return;
            case 22:
                sendDeleteFingerprintCommand(bleState);
                return;
            case 23:
                sendFingerPrintTemplateToLockCommand();
                return;
            case 24:
                sendUpdateFingerprintCommand(this.fingerPrintInfo, actionStep);
                return;
            case 25:
                sendGetFingerPrintListFromLockCommand();
                return;
            case 26:
                sendMasterControlOtaCommand();
                return;
            case 27:
                sendDeleteBleKeyCommand();
                return;
            case 30:
                sendUpdateBleKey();
                return;
            case 32:
                sendGetConfigCommand();
                return;
            case 33:
                requestLockConfig();
                return;
            case 35:
                sendGetNfcCommand();
                return;
            case 36:
                dispatchConnectTask();
                return;
            case 37:
                sendSignature();
                return;
            case 38:
                FirmwareUpdateNewApiWorker.sendOtaModeCmd(this, this.sessionToken, this.sessionSecret);
                return;
            case 39:
                activateNb();
                return;
            case 40:
                sendBindNbLockCommand();
                return;
            case 41:
                fetchRoomInfo();
                return;
            default:
                return;
        }
    }

    /**
     * If the builder returns null, nothing is sent and no callback is invoked.
     */
    private void unlockWithKey(BleKeyInfo bleKeyInfo2, int dir, int type) {
        Logger2.tag(this.logTag).debug("unlock blekey");
        byte[] dataPkg = null;
        if (this.useNewProtocol) {
            dataPkg = BleCommandBuilder.buildUnlockCommandWithChallenge(bleKeyInfo2, this.sessionSecret, dir, type);
        } else {
            dataPkg = BleCommandBuilder.buildUnlockCommand(bleKeyInfo2, dir, type);
        }
        if (dataPkg == null) {
            return;
        }
        sendBytes(dataPkg);
    }

    /**
     * Status 0 in paras[0] means paras[1] holds the DeviceInfo. Any other status reports success
     * with no arguments. A wrong response is not reported; instead message 103 is posted to the
     * handler 3000 ms later.
     */
    private void queryDeviceInfo(Context context, String deviceName) {
        httpClient.getDeviceInfo(context, deviceName, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... paras) {
                if (((Integer) paras[0]).intValue() == 0) {
                    DeviceInfo deviceInfo = (DeviceInfo) paras[1];
                    if (LegacyOperatorFactory.this.generalCallback2 != null) {
                        LegacyOperatorFactory.this.generalCallback2.onSuccess(deviceInfo);
                    }
                } else if (LegacyOperatorFactory.this.generalCallback2 != null) {
                    LegacyOperatorFactory.this.generalCallback2.onSuccess(new Object[0]);
                }
            }

            @Override
            public void onWrong(String msg) {
                Message msgg = new Message();
                msgg.what = 103;
                LegacyOperatorFactory.this.handler.sendMessageDelayed(msgg, 3000);
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (LegacyOperatorFactory.this.generalCallback2 != null) {
                    LegacyOperatorFactory.this.generalCallback2.onError(errorCode, msg);
                }
            }
        });
    }

    /**
     * Adds a password in action mode 4. passwordList is emptied first so entries from an earlier
     * run are not mixed in. A permission status of 5 is refused with -1 unless isPendingFlag is
     * set.
     */
    @Override
    public void updatePassword(Context context, String macAddr, String lockUuid, LockPasswordInfo passwordLockInfo, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag(this.logTag).debug("call api writePassword2Lock----------");
        this.context = context;
        this.bleMac = macAddr;
        this.apiInProgress = true;
        this.lockUuid = lockUuid;
        this.currentPassword = passwordLockInfo;
        this.pwdCallback = callback;
        if (this.passwordList != null) {
            this.passwordList.clear();
        }
        setActionMode(4);
        if (passwordLockInfo.getPermission().getStatus() != 5 || this.isPendingFlag) {
            try {
                if (this.gatt == null || !this.connected) {
                    Logger2.tag(this.logTag).debug("start connect Gatt, mCurGatt is null");
                    this.connectingAddress = null;
                    startScanTask();
                } else {
                    Logger2.tag(this.logTag).debug("start connect Gatt, mCurGatt has connected");
                    if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                        if (this.useNewProtocol) {
                            dispatchStep(4);
                            return;
                        }
                        // The old protocol sends the argument passwordLockInfo. This is the same
                        // object stored in currentPassword above.
                        sendPwdCommand(passwordLockInfo, lockUuid, this.transKey);
                    } else if (this.gatt != null) {
                        this.closeGatt();
                        this.connectingAddress = null;
                        startScanTask();
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger2.tag(this.logTag).debug("get bluetoothdevice failed");
            }
        } else if (this.pwdCallback != null) {
            this.pwdCallback.onError(-1, "该门锁不支持添加次数密码");
        }
    }
    private String bleMac = "";

    /**
     * Reports, for each uuid, how long its cached key stays valid, in milliseconds. A uuid with no
     * cached key maps to 0. A null array goes to onError 5032. An empty array gives onSuccess with
     * an empty map. The callback always runs on the calling thread.
     */
    @Override
    public void resetLocks(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {

        // 初始化DiskCache
        if (keyCache == null) {
            // Opened once per instance, keyed by the phone number current at that moment. Later
            // calls reuse it even if the number has changed.
            keyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }

        List<String> list = uuids == null ? null : Arrays.asList(uuids);
        if (list != null) {
            Map<String, Long> expireTimes = new HashMap<>();

            for (int i = 0; i < list.size(); i++) {
                String addr = list.get(i);
                long expireTimeMills = 0L;

                BleKeyInfo bleKeyInfo = (BleKeyInfo) keyCache.getObject(addr);
                if (bleKeyInfo != null) {
                    // valid_duration is in seconds. For example, 3600 becomes 3,600,000 ms. The
                    // 1000L literal keeps the product in long arithmetic.
                    expireTimeMills = bleKeyInfo.getValid_duration() * 1000L;
                }

                Logger2.tag(logTag).debug("getCacheExpireTime:" + expireTimeMills);
                expireTimes.put(addr, expireTimeMills);

            }
            callback.onSuccess(expireTimes);
        } else {
            callback.onError(5032, "获取指定缓存有效期失败：传入uuids为空");
        }
    }

    /**
     * Returns 0 on success, otherwise a Constants error code. The checks run cheapest first. The
     * manager and adapter are cached, so once they are set they are never looked up again.
     */
    private int initBluetooth(final Context context, final String address) {
        if (TextUtils.isEmpty(address)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger2.tag(logTag).debug("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }

        // 初始化DiskCache
        if (keyCache == null) {
            keyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger2.tag(logTag).debug("initialize BluetoothManager failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }

        // 2. 获取适配器接口
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                Logger2.tag(logTag).debug("get a BluetoothAdapter failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }

        // 3. turn bluetooth on and give the adapter time to come up
        if (!bluetoothAdapter.isEnabled()) {
            // enable() returns before the radio is on, so the thread blocks for a fixed 3 s. The
            // enabled state is not checked again afterwards, and an interrupt only ends the wait
            // early.
            bluetoothAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }


    /**
     * Sends the delete command at once if the link is up to the same lock; otherwise it scans and
     * connects first. This method does not set bleMac, so the address check compares against
     * whatever an earlier call stored.
     */
    @Override
    public void setPasswordEnabled(Context context, String uuid, int pwdId, boolean isDelete, YDBleCallback.OperatePwdCallback callback) {

        Logger2.tag(logTag).debug("call api delPasswordOfLock----------");
        this.context = context;
        lockUuid = uuid;
        apiInProgress = true;
        LegacyOperatorFactory.pwdId = pwdId;
        Logger2.tag(logTag).debug("pwdId:" + LegacyOperatorFactory.pwdId);
        this.isDelete = isDelete;

        // 密码回调和状态置为初始状态
        this.pwdCallback = callback;
        if (passwordList != null) {
            passwordList.clear();
        }

        // The mode is set before branching, so the scan path and the direct path both run with it
        // already in place. Its value matches the dispatchStep(5) below.
        setActionMode(5);
        try {
            if (gatt != null && connected) {

                // has been connected
                Logger2.tag(logTag).debug("start connect Gatt, mCurGatt has connected");
                boolean isSame = CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac);
                if (isSame) {  // ble can connect the same lock with bleApi
                    if (useNewProtocol) {
                        dispatchStep(5);
                    } else {
                        sendDelPwdCommand(lockUuid, LegacyOperatorFactory.pwdId, transKey);
                    }
                } else { //diconnect the lock bleApi connected and connect the lock bleApi want
                    // exchange connect
                    if (gatt != null) {
                        // Switching locks: the old link is dropped and closed. connectingAddress
                        // is cleared so the scan starts fresh.
                        closeGatt();
                        connectingAddress = null;
                        startScanTask();
                    }
                }
            } else {
                Logger2.tag(logTag).debug("start connect Gatt, mCurGatt is null");
                connectingAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag(logTag).debug("get bluetoothdevice failed");
        }
    }

    /**
     * Only the session protocol can change passwords. The field updates and the list clear above
     * the checks still happen when a check rejects the call.
     */
    @Override
    public void addPassword(Context context, String uuid, LockPasswordInfo pwdInfo, int pwdOpFlag, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag(logTag).debug("call api updatePassword2Lock----------");
        this.context = context;
        lockUuid = uuid;
        apiInProgress = true;
        this.currentPassword = pwdInfo;
        LegacyOperatorFactory.pwdId = pwdInfo.getId();
        Logger2.tag(logTag).debug("pwdId:" + LegacyOperatorFactory.pwdId);
        LegacyOperatorFactory.pendingCounter = pwdOpFlag;

        // 密码回调和状态置为初始状态
        this.pwdCallback = callback;
        if (passwordList != null) {
            passwordList.clear();
        }
        Logger2.tag(logTag).debug("updatePassword2Lock type is: " + pwdOpFlag);
        Logger2.tag(logTag).debug("updatePassword2Lock pwdInfo is: " + pwdInfo);
        setActionMode(20);

        if (!useNewProtocol) {
            if (pwdCallback != null) {
                pwdCallback.onError(-1, "该锁不支持修改密码");
            }
            return;
        }

        // Flag 5 changes the password's use count, per the error text. It is accepted only when
        // isPendingFlag is set.
        if (pwdOpFlag == 5 && !isPendingFlag) {
            if (pwdCallback != null) {
                pwdCallback.onError(-1, "该门锁不支持修改密码次数");
            }
            return;
        }

        try {
            if (gatt != null && connected) {
                if (CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac)) {
                    Logger2.tag(logTag).debug("updatePassword2Lock start connect Gatt, mCurGatt has connected");
                    if (useNewProtocol) {
                        dispatchStep(20);
                    } else {
                        sendUpdatePwdCommand(currentPassword, pendingCounter, lockUuid, transKey);
                    }
                } else {
                    if (gatt != null) {
                        closeGatt();
                        connectingAddress = null;
                        startScanTask();
                    }
                }
            } else {
                Logger2.tag(logTag).debug("updatePassword2Lock start connect Gatt, mCurGatt is null");
                connectingAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag(logTag).debug("updatePassword2Lock get bluetoothdevice failed");
        }

    }

    /**
     * Fetches the server's password list first and connects only after it arrives. Both failure
     * callbacks report 5050 through the pwdCallback field that is current at response time.
     */
    @Override
    public void clearPasswords(Context context, String uuid, YDBleCallback.OperatePwdCallback callback) {

        Logger2.tag(logTag).debug("call api updatePasswords2Server----------");
        this.context = context;
        lockUuid = uuid;
        apiInProgress = true;

        // 密码回调和状态置为初始状态
        this.pwdCallback = callback;
        if (passwordList != null) {
            passwordList.clear();
        }
        setActionMode(3);

        ApiRequests.fetchPwdAndFp(deviceId, new HttpInterface.NetCallback<PwdAndFp>() {

            @Override
            public void onSuccess(PwdAndFp pwdAndFp) {
                //clear cache data
                fetchedPasswords.clear();
                // The server list replaces the previous contents rather than merging with them.
                fetchedPasswords.addAll(pwdAndFp.getInfo().getPasswords());
                try {
                    if (gatt != null && connected) {
                        boolean isSame = CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac);
                        if (isSame) {   // ble connect the same lock with bleApi
                            Logger2.tag(logTag).debug("start connect Gatt, mCurGatt has connected");
                            if (useNewProtocol) {
                                dispatchStep(3);
                            } else {
                                sendGetPwdList(lockUuid, transKey);
                            }
                        } else {
                            // exchange connect

                            if (gatt != null) {
                                closeGatt();
                                connectingAddress = null;
                                startScanTask();
                            }
                        }
                    } else {
                        Logger2.tag(logTag).debug("updatePasswords2Server start connect Gatt, mCurGatt is null");
                        connectingAddress = null;
                        startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    Logger2.tag(logTag).debug("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String error) {
                if (pwdCallback != null) {
                    pwdCallback.onError(5050, error);
                }
            }

            @Override
            public void onWrong(int code, String error) {
                if (pwdCallback != null) {
                    pwdCallback.onError(5050, error);
                }
            }
        });

    }

    /**
     * Not supported on this lock family. It reports -1 synchronously and changes no state. The
     * face, command, settings and parameter methods below behave the same way.
     */
    @Override
    public void batchOptionKeys(Context context, String uuid, String pass, String token, BatchOptionKeyInfo param, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "该门锁不支持批量修改");
    }

    @Override
    public void addFaceWithId(Context context, String uuid, String fp_id, String fp_name, int fp_type, FaceInfo param, String taskId, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "该门锁不支持添加人脸");
    }

    @Override
    public void addFace(Context context, String uuid, String fp_id, String fp_name, int fp_type, FaceInfo param, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "该门锁不支持更新人脸");
    }

    @Override
    public void updateFace(Context context, String uuid, String fp_id, String fp_name, FaceInfo param, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "该门锁不支持下载人脸模版");
    }

    @Override
    public void deleteFace(Context context, String uuid, String fp_id, String fp_name, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "该门锁不支持同步人脸列表");
    }

    @Override
    public void sendLockCmd(Context context, String uuid, String token, String deviceId, int lock_cmd, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "该门锁不支持删除蓝牙钥匙");
    }

    @Override
    public void setLockSettings(Context context, String lockMac, String uuid, String token, String wifiName, boolean isSyncWifiName, String wifiPassword, String voiceLang, String egCode, String deviceId, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "暂不支持配网");
    }

    @Override
    public void setLockAdmin(Context context, String meterValue, String uuid, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "功能不支持");
    }

    @Override
    public void setLockParams(Context applicationContext, String uuid, String deviceId, Map<String, Object> paramMap, YDBleCallback.GeneralCallback callback) {
        callback.onError(-1, "功能不支持");
    }

    /**
     * Here the server time is stored as received and treated as milliseconds. queryHistory instead
     * scales its server time by 1000.
     */
    @Override
    @Deprecated
    public void queryHistoryByTime(Context context, String lockMac, String uuid, long startTime, int endTime, int pageIndex, YDBleCallback.HistoryCallback callback) {

        Logger2.tag(logTag).debug("call api getOpenDoorHistoryFromServer----------");
        this.context = context;
        bleMac = lockMac;
        apiInProgress = true;
        lockUuid = uuid;
        historyType = 1;

        // 清空历史缓存
        openDoorHistories.clear();
        warnHistoryList.clear();
        historyCallback = callback;
        setActionMode(6);

        ApiRequests.fetchOpenDoorHistory(deviceId, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo record) {
                historyLatestTime = record.getTime();
                Logger2.tag(logTag).debug("从服务器上取得的历史记录时间戳是：" + record.getTime());
                try {
                    if (gatt != null && connected) {
                        Logger2.tag(logTag).debug("start connect Gatt, mCurGatt has connected");
                        boolean isSame = CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac);
                        if (isSame) {
                            // ble connect the same lock with bleApi
                            if (useNewProtocol) {
                                dispatchStep(6);
                            } else {
                                // Converts milliseconds to seconds. For example, 1,700,000,000,000
                                // becomes 1,700,000,000.
                                ensureTransKey(2, historyLatestTime / 1000);
                            }
                        } else {// exchange connect

                            if (gatt != null) {
                                closeGatt();
                                connectingAddress = null;
                                startScanTask();
                            }
                        }
                    } else {
                        Logger2.tag(logTag).debug("start connect Gatt, mCurGatt is null");
                        connectingAddress = null;
                        startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    Logger2.tag(logTag).debug("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Server errors reach the caller through onStage, not onError. onWrong produces no
                // callback at all.
                callback.onStage(code, msg);
            }

            @Override
            public void onWrong(int code, String error) {

            }

        });
    }

    @Override
    public void queryHistory(Context context, String mac, String uuid, int type, YDBleCallback.HistoryCallback callback) {
        Logger2.tag(logTag).debug("call api uploadOpenDoorHistory2Server----------");
        this.context = context;
        apiInProgress = true;
        historySynced = false;
        bleMac = mac;
        lockUuid = uuid;
        historyType = type;
        historyCallback = callback;

        openDoorHistories.clear();
        warnHistoryList.clear();
        setActionMode(6);
        // The handlers below use the historyCallback field at response time, which a later call
        // may already have replaced.
        ApiRequests.fetchOpenDoorHistoryPage(deviceId, type, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo param) {
                // The server time is in seconds and is stored in milliseconds. For example,
                // 1,700,000,000 becomes 1,700,000,000,000. The 1000L literal keeps the product in
                // long arithmetic.
                historyLatestTime = param.getTime() * 1000L;
                Logger2.tag(logTag).debug("uploadOpenDoorHistory2Server 从服务器上取得的历史记录时间戳是 * 1000：" + historyLatestTime);
                try {
                    if (gatt != null && connected) {
                        boolean isSame = CommonUtils.isSameIgnoreCase(bleDevice.getAddress(), bleMac);
                        if (isSame) {// ble connect the same lock with bleApi
                            requestHistory();
                        } else {
                            if (gatt != null) {
                                closeGatt();
                                connectingAddress = null;
                                startScanTask();
                            }
                        }
                    } else {
                        connectingAddress = null;
                        startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    historyCallback.onError(6053, "上传开门历史记录失败");
                    Logger2.tag(logTag).debug("uploadOpenDoorHistory2Server get bluetooth device failed");
                }
            }

            @Override
            public void onError(int code, String error) {
                historyCallback.onError(code, "上传开门历史记录失败");
                Logger2.tag(logTag).debug("uploadOpenDoorHistory2Server onError code:" + code + ", error:" + error);
            }

            @Override
            public void onWrong(int code, String error) {
                historyCallback.onError(code, "上传开门历史记录失败");
                Logger2.tag(logTag).debug("uploadOpenDoorHistory2Server onWrong error:" + error);
            }
        });
    }

    /**
     * Builds command 23 carrying a 6-byte time field under key 0x80. It is signed with the session
     * credentials or with uuid/transKey, depending on the protocol.
     */
    private void sendTimeCommand(BluetoothGatt gatt, String uuid, String transKey, long transKeyRecvTimeMillis) {
        cmdIndex = -1;

        HashMap<Integer, byte[]> param = new HashMap<>();
        byte[] bTime = new byte[6];

        BleCommandBuilder.writeTimeBytes(bTime, transKeyRecvTimeMillis);

        param.put(0x80, bTime);

        byte[] bytes = null;

        if (useNewProtocol) {
            bytes = BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret,
                    23, param);
        } else {
            bytes = BleCommandBuilder.buildSignedCommand(uuid, transKey,
                    23, param);
        }
        sendBytes(bytes);
    }

    /**
     * On the session protocol the lock is reported as bound without contacting it. Otherwise an
     * unbound lock is bound first, and its progress stages are forwarded to the caller.
     */
    @Override
    public void matchLock(Context context, String mac, String uuid, YDBleCallback.matchLockCallback callback) {
        Logger2.tag(logTag).debug("call api matchLock------------uuid is:" + uuid);
        this.context = context;
        this.lockUuid = uuid;

        final YDBleCallback.matchLockCallback callbackFinal = callback;
        final String macFinal = mac;

        if (useNewProtocol) {
            callback.onSuccess("门锁已绑定");
        } else {
            checkDarkBind(context, uuid, new YDBleCallback.GeneralCallback() {
                @Override
                public void onError(int code, String error) {
                    callbackFinal.onError(code, error);
                }

                @Override
                public void onSuccess(Object... params) {
                    // checkDarkBind must deliver a Boolean as its first parameter.
                    boolean isBind = (Boolean) params[0];

                    if (isBind) {
                        // 已绑定过
                        callbackFinal.onSuccess("门锁已绑定");
                    } else {
                        // 没绑定
                        bindLockWithMac(LegacyOperatorFactory.this.context, macFinal, lockUuid, new YDBleCallback.BindLockCallback() {

                            @Override
                            public void onError(int errorCode, String message) {
                                callbackFinal.onError(errorCode, message);
                            }

                            @Override
                            public void onProgress(int stage, String description) {
                                callbackFinal.onStage(stage, description);
                            }

                            @Override
                            public void onSuccess(Object... params) {
                                callbackFinal.onSuccess("门锁绑定成功");
                            }
                        });
                    }
                }
            });
        }

    }

    @Override
    public boolean isLockOnline(String mac) {
        // "Online" here means the mac appears as a key in the cached uuid_addr map; the radio is
        // not queried. This relies on the context field set by an earlier call.
        if (FileUtils.loadMap(context, cacheKeyPrefix + "_uuid_addr").containsKey(mac)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * send command to delete password
     *
     * @param uuid
     * @param pwdId
     * @param transKey
     */
    private void sendDelPwdCommand(String uuid, int pwdId, String transKey) {

        byte[] sendData = null;
        if (useNewProtocol) {
            sendData = BleCommandBuilder.buildDeletePasswordSecureCommand(pwdId, sessionToken, sessionSecret);
        } else {
            sendData = BleCommandBuilder.buildDeletePasswordCommand(pwdId, uuid, transKey);
        }


        sendBytes(sendData);
    }

    /**
     * send command to add password
     *
     * @param pwdInfo
     * @param uuid
     * @param transKey
     */
    private void sendPwdCommand(LockPasswordInfo pwdInfo, String uuid, String transKey) {

        Logger2.tag(logTag).debug("pwd info: pwd status is: " + pwdInfo.getPermission().getStatus() + " start is:"
                + pwdInfo.getPermission().getBegin() + " end:" + pwdInfo.getPermission().getEnd());

        // judge if the mode support back rent
        pwdInfo.judgeSupportBackRent(deviceModel);

        byte[] sendData = null;
        if (useNewProtocol) {
            sendData = BleCommandBuilder.buildPasswordCommand(pwdInfo, sessionToken, sessionSecret);
        } else {
            sendData = BleCommandBuilder.buildAddPasswordCommand(pwdInfo, uuid, transKey);
        }

        sendBytes(sendData);
    }

    /**
     * send command to update password
     *
     * @param pwdInfo
     * @param typeFlag
     * @param uuid
     * @param transKey
     */
    private void sendUpdatePwdCommand(LockPasswordInfo pwdInfo, int typeFlag, String uuid, String transKey) {
        Logger2.tag(logTag).debug("sendUpdatePwdCommand pwdId: " + pwdInfo.getId() + " type:" + typeFlag);

        if (useNewProtocol) {
            byte[] sendData = BleCommandBuilder.buildUpdatePasswordCommand(pwdInfo, typeFlag, sessionToken, sessionSecret);
            sendBytes(sendData);
        }
    }
    private String userId;
    private int ackSendCount = 0;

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
        mOTAVersion = key;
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
        sendBytes(BleCommandBuilder.buildNewProtocolSignedCommand(sessionToken, sessionSecret, 0x8D,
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
        setActionMode(23);
        ApiRequests.downloadFingerprintTemplate(context, deviceId, fingerPrintInfo.getFp_template_id(),
                new HttpInterface.NetCallback<String>() {
                    @Override
                    public void onSuccess(String template) {
                        byte[] fpTemplateBytes = FileUtils.readFileToBytes(template);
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
        int checkSum = FileUtils.fileChecksum(firmwarePath);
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
        mOTAVersion = encryptToken;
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
        commandCallbackHandler = new FirmwareUpdateNewApiWorker(this, callback, httpClient, context,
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
                            fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST, "同步指纹列表到服务器成功");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (fpCallback != null) {
                            fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST_FAIL,
                                    code + "-" + msg);
                        }
                    }

                    @Override
                    public void onWrong(int code, String msg) {
                        if (fpCallback != null) {
                            fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST_FAIL,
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
        String transKey = this.transKey;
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
                    String transKey = AesUtil.decrypt(secret, encryptKey);
                    // 0 only caches the key. 1 caches it and sends the timestamp. 2 decrypts a
                    // second time with encryptKey before caching and sending. Any other value decrypts
                    // the key and then discards it.
                    if (dealType == 0) {
                        LegacyOperatorFactory.this.transKey = transKey;
                    } else if (dealType == 1) {
                        LegacyOperatorFactory.this.transKey = transKey;
                        sendTimestampCommand(lockUuid, LegacyOperatorFactory.this.transKey, timestamp);
                    } else if (dealType == 2) {
                        LegacyOperatorFactory.this.transKey = AesUtil.decrypt(transKey, encryptKey);
                        sendTimestampCommand(lockUuid, LegacyOperatorFactory.this.transKey, timestamp);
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
                // For type 1, the raw session key is written to the lock, but only while a GATT
                // connection exists; the lock's set-session-key reply (command 8) runs the action.
                if (type == 1 && gatt != null) {
                    sendSessionKeyCommand(result.getRaw());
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
                sendRemoteCommand(lockUuid, transKey, type, 0, opType);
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

    @Override
    public void setLockLongParams(Context mContext, String mDeviceId, HashMap<String, Long> timestamps, YDBleCallback.GeneralCallback syncTimestampsCallback) {
        // check timestamps count : MAX = 10;
        if (null != timestamps) {
            // A null map fails with 5025, as does one with more than 10 entries. An empty map
            // passes and is sent with an empty uuid list.
            if (timestamps.size() > 10) {
                syncTimestampsCallback.onError(5025, "缓存失败：缓存总个数超过10个");
                return;
            }
        } else {
            syncTimestampsCallback.onError(5025, "缓存失败：缓存总数为0");
            return;
        }

        List<String> uuids = new ArrayList<>();
        for (String key : timestamps.keySet()) {
            long timestamp = timestamps.get(key);
            // Allowed durations are in seconds: 259200 s is 3 days and 2592000 s is 30 days. A
            // single value outside this range aborts the whole sync before the cache or the server
            // is touched.
            if (timestamp < 259200 || timestamp > 2592000) {
                syncTimestampsCallback.onError(5026, "缓存失败：设置的有效时长不在有效范围内");
                return;
            }

            uuids.add(key);
        }

        // The cache is keyed by the current phone number and is reopened on every sync.
        this.keyCache = DiskCache.open(mContext, BleApiManager.getInstance().getPhoneNumber());
        final YDBleCallback.GeneralCallback syncTimestampsCallback2 = syncTimestampsCallback;
        ApiRequests.fetchCachedLocks(mDeviceId, uuids, new HttpInterface.NetCallback<List<CacheLockInfo>>() {

            @Override
            public void onError(int errCode, String errMsg) {
                Logger2.forTag(logTag).info("onError code:" + errCode + ", error:" + errMsg);
                syncTimestampsCallback2.onError(5028, "缓存失败：" + errMsg);
            }

            @Override
            public void onWrong(int statusCode, String errMsg) {
                Logger2.forTag(logTag).info("onWrong code:" + statusCode + ", error:" + errMsg);
                syncTimestampsCallback2.onError(5028, "缓存失败：" + errMsg);
            }

            @Override
            public void onSuccess(List<CacheLockInfo> cacheLockList) {
                if (cacheLockList != null) {
                    List<BleKeyInfo> newCacheList = new ArrayList<>();
                    List<String> alignKeyUuids = new ArrayList<>();
                    try {
                        for (int i = 0; i < cacheLockList.size(); i++) {
                            CacheLockInfo cachedLock2 = cacheLockList.get(i);
                            boolean isDarkBind = cachedLock2.isDark_bind();
                            boolean isNbBinding = cachedLock2.isIs_session_key();
                            Logger2.forTag(logTag).warn("dark_bind = " + isDarkBind + "---is_session_key = " + isNbBinding);
                            BleKeyInfo mBleKeyInfo2;
                            // Only dark-bound or session-key locks carry key material from the
                            // server. Other locks get an empty BleKeyInfo with just the identity
                            // fields set.
                            if (isDarkBind == true || isNbBinding == true) {
                                mBleKeyInfo2 = cachedLock2.getBle();
                            } else {
                                mBleKeyInfo2 = new BleKeyInfo();
                            }

                            mBleKeyInfo2.setMac(cachedLock2.getHardware_info().getMac());
                            mBleKeyInfo2.setUuid(cachedLock2.getUuid());
                            mBleKeyInfo2.setDark_bind(cachedLock2.isDark_bind());
                            mBleKeyInfo2.setIs_session_key(cachedLock2.isIs_session_key());

                            // Every uuid in the response must be a key of timestamps. A missing
                            // one fails to unbox, which is caught below and reported as 5027.
                            long validDuration = timestamps.get(cachedLock2.getUuid());
                            if (validDuration == 0) {
                                validDuration = 259200;
                            }
                            // the duration is given in seconds
                            mBleKeyInfo2.setValid_duration(System.currentTimeMillis() / 1000 + validDuration);

                            BleKeyInfo oldKeyInfo = (BleKeyInfo) keyCache.getObject(cachedLock2.getUuid());
                            // The used flag survives a re-sync only for dark-bound locks whose
                            // token is unchanged. If either the old or the new entry is marked
                            // used, the key stays used.
                            if (isDarkBind == true && oldKeyInfo != null && TextUtils.equals(oldKeyInfo.getToken(), mBleKeyInfo2.getToken())) {
                                if (oldKeyInfo.getUsed() == 1 || mBleKeyInfo2.getUsed() == 1) {
                                    mBleKeyInfo2.setUsed(1);
                                }
                                // Dark-bound keys with the same token that are still unused are
                                // sent to the server for removal after the cache is rewritten.
                                if (mBleKeyInfo2.getUsed() != 1) {
                                    alignKeyUuids.add(cachedLock2.getUuid());
                                }
                            }

                            newCacheList.add(mBleKeyInfo2);
                        }

                        // The cache is cleared only after every entry is built, so an exception in
                        // the loop returns with the previous cache intact. Locks not in this
                        // response are dropped from the cache.
                        keyCache.clear();
                        for (int i = 0; i < newCacheList.size(); i++) {
                            keyCache.put(newCacheList.get(i).getUuid(), (Serializable) newCacheList.get(i));
                        }
                    } catch (Exception e) {
                        Logger2.forTag(logTag).info("exception:" + e);
                        syncTimestampsCallback2.onError(5027, "缓存失败：解析异常");
                        e.printStackTrace();
                        return;
                    }

                    // A failure to remove server entries is not passed on. The caller gets
                    // onSuccess either way.
                    if (alignKeyUuids.size() > 0) {
                        removeCacheKeys(alignKeyUuids, new YDBleCallback.GeneralCallback() {
                            @Override
                            public void onError(int code, String msg) {
                                // ignore
                                syncTimestampsCallback2.onSuccess();
                            }

                            @Override
                            public void onSuccess(Object... results) {
                                syncTimestampsCallback2.onSuccess();
                            }
                        });
                    } else {
                        syncTimestampsCallback2.onSuccess();
                    }
                }
            }
        });
    }

    /**
     * Wraps deleteCachedLocks, mapping both onError and onWrong to the callback's onError.
     */
    private void removeCacheKeys(List<String> uuids, YDBleCallback.GeneralCallback callback) {
        final YDBleCallback.GeneralCallback deleteLocksCallback = callback;

        ApiRequests.deleteCachedLocks(uuids, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onError(int code, String msg) {
                deleteLocksCallback.onError(code, msg);
            }

            @Override
            public void onSuccess(Void response) {
                deleteLocksCallback.onSuccess();
            }

            @Override
            public void onWrong(int code, String msg) {
                deleteLocksCallback.onError(code, msg);
            }
        });
    }

    @Override
    public void deleteLocks(Context mContext, String[] uuids, YDBleCallback.GeneralCallback deleteLocksCallback) {
        if (this.keyCache == null) {
            this.keyCache = DiskCache.open(mContext, BleApiManager.getInstance().getPhoneNumber());
        }

        final YDBleCallback.GeneralCallback deleteLocksCallback2 = deleteLocksCallback;
        List<String> uuidList = Arrays.asList(uuids);
        if (uuidList != null && uuidList.size() > 0) {
            HashMap<String, Boolean> hasCache = new HashMap<>();
            for (int i = 0; i < uuidList.size(); i++) {
                String uuid = uuidList.get(i);
                BleKeyInfo cacheKey = (BleKeyInfo) this.keyCache.getObject(uuid);
                long expireAtTimestamp = 0;
                if (cacheKey != null) {
                    expireAtTimestamp = cacheKey.getValid_duration();
                }

                // A uuid with no cache entry keeps expiry 0 and is reported false.
                if (System.currentTimeMillis() / 1000 < expireAtTimestamp) {
                    hasCache.put(uuid, true);
                } else {
                    hasCache.put(uuid, false);
                }
            }

            deleteLocksCallback2.onSuccess(hasCache);
        } else {
            // An empty uuid array is reported as 5045.
            deleteLocksCallback2.onError(5045, "查询有效缓存失败：传入uuids为空");
        }
    }

    private void writeRawKey(BleKeyInfo info) {
        try {
            sendBytes(StringCodec.decode(info.getWrite_raw().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectLock(Context mContext, final String lockUuid, final YDBleCallback.GeneralCallback offlineOpenLockCallback) {
        Logger2.forTag(logTag).info("call api openLockOffline-------------actionListener:" +
                offlineOpenLockCallback);
        // Clears leftover pending data before a new offline open starts.
        BleCommandBuilder.pendingData = null;
        this.context = mContext;
        this.lockUuid = lockUuid;
        setActionMode(28);
        apiInProgress = true;
        offlineCallback = offlineOpenLockCallback;
        // Any nonzero state from initBluetooth ends the call with 5035 before the cache is read.
        int state = initBluetooth(mContext, lockUuid);
        if (state != 0) {
            offlineCallback.onError(5035, "离线开门失败：手机蓝牙没打开或不支持蓝牙开锁");
            return;
        }
        BleKeyInfo info = (BleKeyInfo) keyCache.getObject(lockUuid);
        bleKeyInfo2 = info;
        Logger2.forTag(logTag).info("openLockOffline-------------bleKeyInfo:" +
                bleKeyInfo2);
        if (info == null) {
            offlineCallback.onError(5036, "离线开门失败：无此门锁缓存，请先去缓存离线信息");
        } else {
            long validDuration = info.getValid_duration();
            // The expiry is exclusive. At the exact expiry second the key is already treated as
            // expired.
            if (System.currentTimeMillis() / 1000 >= validDuration) {
                offlineCallback.onError(5036, "离线开门失败：缓存已过期，请先去更新缓存");
                return;
            }
            // The cached MAC is converted by reverseWithColons before it is used as the connection
            // target.
            bleMac = CommonUtils.reverseHexPairs(info.getMac());
            isNbBinding = info.isIs_session_key();
            // An offline open needs either a session key or a dark bind. A lock cached without
            // both is rejected with 5037.
            if (isNbBinding == false && info.isDark_bind() == false) {
                offlineCallback.onError(5037, "离线开门失败：此门锁还未进行绑定，请先去有网环境下绑定");
                return;
            }
            cacheBleUsed = info.getUsed();
            Logger2.forTag(logTag).info("openLockOffline-------------mBleMac:" +
                    bleMac + ", mCacheBleUsed:" + cacheBleUsed);
            // Both branches drop any existing GATT and rescan, so an offline open always starts on
            // a fresh connection.
            if (gatt == null || !connected) {
                Logger2.forTag(logTag).info("offline open start connect Gatt, mCurGatt is null");

                closeGatt();
                connectingAddress = null;
                startScanTask();
            } else if (gatt != null) {
                gatt.close();
                connectingAddress = null;
                startScanTask();
            }
        }
    }

    private void readGattCharacteristic(String serviceUuid, String characteristicUuid, YDBleCallback.GeneralCallback readCallback) {
        this.readCallback = readCallback;
        BluetoothGattService service = this.gatt.getService(UUID.fromString(serviceUuid));
        // When the service is absent, the available services are logged and the read callback is
        // never called.
        if (service == null) {
            for (int i = 0; i < this.gatt.getServices().size(); i++) {
                Logger2.forTag(logTag).debug("service:" + ((BluetoothGattService) this.gatt.getServices().get(i)).getUuid());
            }
            Logger2.forTag(logTag).info("not get dingding service");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        boolean readResult = this.gatt.readCharacteristic(characteristic);
        Logger2.forTag(logTag).debug("read characteristic readResult: " + readResult);
        // The callback is cleared after reporting a failed read so that it cannot fire a second
        // time.
        if (!readResult && this.readCallback != null) {
            this.readCallback.onError(5042, "read characteristic fail");
            this.readCallback = null;
        }
    }

    @Override
    public void setPermission(Context context, String bleMac, int lockId,
                                     int keyId, YDPermission permission, YDBleCallback.GeneralCallback updateCallback) {
        Logger2.forTag(logTag).info("updateBleKeys()-------------");
        this.context = context;
        this.bleMac = bleMac;
        this.apiInProgress = true;
        this.bleKeyCallback = updateCallback;
        updateBleKeyInfo = new UpdateBlekeyInfo();
        updateBleKeyInfo.setOperation(lockId);
        updateBleKeyInfo.setPermission(permission);
        setActionMode(30);
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(keyId);
        if (idList.size() == 0) {
            Logger2.forTag(logTag).info("更新数据为null-------------");
            updateCallback.onError(5049, "更新蓝牙钥匙失败");
            return;
        }
        updateBleKeyInfo.setIds(idList);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.forTag(logTag).info("start connect Gatt, mCurGatt is null");
                this.connectingAddress = null;
                startScanTask();
            } else {
                Logger2.forTag(logTag).info("start connect Gatt, mCurGatt has connected");
                // The live connection is reused only when it is to the same MAC, compared without
                // regard to case. Otherwise it is disconnected and a scan starts for the new
                // target.
                if (CommonUtils.isSameIgnoreCase(this.bleDevice.getAddress(), this.bleMac)) {
                    // Key updates (step 30) need the new protocol. Older locks get 5044.
                    if (this.useNewProtocol) {
                        dispatchStep(30);
                    } else if (this.bleKeyCallback != null) {
                        this.bleKeyCallback.onError(5044, "该门锁不支持该操作");
                    }
                } else if (this.gatt != null) {
                    this.closeGatt();
                    this.connectingAddress = null;
                    startScanTask();
                }
            }
        } catch (IllegalArgumentException e) {
            Logger2.forTag(logTag).info("get bluetoothdevice failed");
        }

    }

    private void uploadLockEvent(LockEventInfo events) {
        ApiRequests.uploadLockEvent(this.deviceId, events, new HttpInterface.NetCallback<Void>() {
            public void onSuccess(Void response) {
                Logger2.forTag(LegacyOperatorFactory.this.logTag).info("uploadLockEvent success");
            }

            public void onError(int errCode, String errMsg) {
                Logger2.forTag(LegacyOperatorFactory.this.logTag).info("uploadLockEvent error code: " + errCode + ", error: " + errMsg);
            }

            public void onWrong(int statusCode, String errMsg) {
                Logger2.forTag(LegacyOperatorFactory.this.logTag).info("uploadLockEvent error onWrong: " + statusCode + ", error: " + errMsg);
            }
        });
    }

    /**
     * Returns false when gatt is null or when refresh cannot be found or invoked.
     */
    public boolean refreshGattCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                // BluetoothGatt.refresh() is hidden, so it is called by reflection
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return ((Boolean) refresh.invoke(gatt)).booleanValue();
                }
            } catch (Exception e) {
                Logger2.forTag(this.logTag).warn("An exception occured while refreshing device");
            }
        }
        return false;
    }

    @Override
    public void trackProgress(Context context, String workOrderIds, String failReason, YDBleCallback.ProgressCallback progressCallback) {
        Logger2.forTag(logTag).info("call api uploadLogFiles ------------");
        this.context = context;
        // Uploads only when log files exist. Otherwise the caller gets 5046 and no request is
        // made.
        if (getLogFiles().size() > 0) {
            HttpInterface.ProgressCallback<Void> uploadLogFileCallback = new HttpInterface.ProgressCallback<Void>() {
                @Override
                public void onError(int code, String msg) {
                    Logger2.forTag(logTag).warn("日志错误 code：" + code + "，error：");
                    progressCallback.onError(code, msg);
                }

                @Override
                public void onProgress(int progress) {
                    Logger2.forTag(logTag).warn("日志进度 ：" + progress);
                    progressCallback.onProgress(progress);
                }

                @Override
                public void onSuccess(Void response) {
                    progressCallback.onSuccess();
                }

                @Override
                public void onWrong(int code, String msg) {
                    Logger2.forTag(logTag).warn("日志错误 code：" + code + "，error：");
                    progressCallback.onError(code, msg);
                }
            };
            ApiRequests.uploadLogFile(this.deviceId, workOrderIds, failReason, Logger2.getFileLogger().getLogDir(), uploadLogFileCallback);
        } else {
            Logger2.forTag(logTag).warn("没有日志文件");
            progressCallback.onError(5046, "本地没有日志文件");
        }
    }

    @Override
    public void setLockConfig(Context context, String bleMac, String lockUuid, LockConfigInfo lockConfig, YDBleCallback.GeneralCallback downloadCallback) {

        Logger2.forTag(logTag).info("call api setConfig2Lock ------------");

        // Configuration needs the new protocol, so older locks get -1 at once. The target and
        // config are stored before connectGatt(33) so the connection flow can read them.
        if (!useNewProtocol) {
            downloadCallback.onError(-1, "该锁不支持下发配置");
        } else {

            this.context = context;
            this.bleMac = bleMac;
            this.lockUuid = lockUuid;
            this.configCallback = downloadCallback;
            this.lockConfig = lockConfig;
            connectGatt(33);
        }

    }

    @Override
    public void addNfcCard(Context context, String bleMac, String lockUuid, YDBleCallback.OperateNFCCallback passThroughCallback) {
        Logger2.forTag(logTag).info("call api updateNFCs2Server ------------");
        if (!useNewProtocol) {
            if (passThroughCallback != null) {
                passThroughCallback.onError(-1, "该锁不支持NFC");
            }
        } else {

            this.context = context;
            this.bleMac = bleMac;
            this.lockUuid = lockUuid;
            this.nfcCallback = passThroughCallback;
            // Results from a previous NFC run are cleared so they do not mix with this one.
            nfcIds.clear();
            nfcList.clear();
            connectGatt(35);
        }
    }

    @Override
    public void sendPassThroughCmd(Context context, String bleMac, String lockUuid, YDBleCallback.OperatePassThoughtCmdCallback passThroughCallback) {
        Logger2.forTag(logTag).info("call api downloadPassThroughCommand2Lock ------------");
        if (!useNewProtocol) {
            if (passThroughCallback != null) {
                passThroughCallback.onError(-1, "该锁不支持透传指令");
            }
        } else {

            this.context = context;
            this.bleMac = bleMac;
            this.lockUuid = lockUuid;
            // A new session is built on each call, holding the deviceId, secret and token as they
            // are at this moment.
            this.connectTask = new FpTemplateCommandSession(this, this.deviceId, this.sessionSecret, this.sessionToken, passThroughCallback);
            connectGatt(36);
        }
    }

    @Override
    public void getLockList(YDBleCallback.GeneralCallback batteryCallback) {

        Logger2.forTag(logTag).info("call api send room card info ------------");
        // Like the other new-protocol operations, this is rejected with -1 unless useNewProtocol
        // is set.
        if (!useNewProtocol) {
            batteryCallback.onError(-1, "该锁不支持获取配置");
        } else {
            this.bindNbCallback2 = batteryCallback;
            connectGatt(41);
        }
    }

    void sendBytes(byte[] data) {
        sendBytesDelayed(data, 0);
    }

    /**
     * The write runs on the handler after delay milliseconds. The service and characteristic are
     * looked up at that time, so a GATT replaced in the meantime is the one used.
     */
    private void sendBytesDelayed(final byte[] data, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleCommandBuilder.pendingData = null;
                // Keeps the last payload handed to the write path.
                configResponseData = data;
                if (gatt == null) {
                    Logger2.forTag(logTag).info("mCurGatt null return");
                    return;
                }

                // UART service and its write characteristic
                serviceHandle = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                if (serviceHandle == null) {
                    Logger2.forTag(logTag).info("get mUartService null");
                    return;
                }

                uartWriteCharacteristic = serviceHandle.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                if (uartWriteCharacteristic == null) {
                    Logger2.forTag(logTag).info("get mUartROCharatoristic null");
                    return;
                }

                // Writes without response, so completion is not acknowledged per packet by the
                // lock.
                uartWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                // The attempt counter restarts at zero for each new payload.
                attemptCount = 0;
                sendData(gatt);
            }
        }, delay);
    }

    private void syncBleKeyState(SyncBleKeyStateRequstInfo info) {
    }


    /**
     * 连接蓝牙锁回调
     */
    private class GattCallback extends BluetoothGattCallback {

        private int connectionEventCount = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger2.tag(logTag).info("onConnectionStateChanged status: "+status + " newState: "+newState+" addr:"+gatt.getDevice().getAddress()
                    +", count:"+connectionEventCount++ + " mActionMode:"+actionMode);

            // Session credentials are cleared on every connection state change, so any reconnect
            // has to set up a new session.
            sessionSecret = null;sessionToken=null;
            if (newState == BluetoothProfile.STATE_CONNECTED){
                ackRetryCount = 1;
                firstDisconnect=false;
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    LegacyOperatorFactory.this.gatt = gatt;

                    LegacyOperatorFactory.this.connected = true;
                    isBleCheckPending = false;

                    notifyConnectedState();

                    try {
                        // This blocks the callback thread for 300 ms before service discovery
                        // starts.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    gatt.discoverServices();
                    // This message fires only if no discovery result arrives within 3000 ms,
                    // because onServicesDiscovered removes it first.
                    handler.sendEmptyMessageDelayed(113, 3000);

                } else {
                    // A failed connect during a check is reported the same way as a disconnect
                    // during a check.
                    if(isBleCheckPending){
                        isBleCheckPending = false;
                        handler.sendEmptyMessage(130);
                    }else {
                        onConnectError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
                        Logger2.tag(logTag).info("connection is wrong, status is: " + status);
                        gatt.disconnect();
                        gatt.close();
                        release();
                        connected = false;
                        sessionSecret = null;sessionToken=null;
                    }

                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ackRetryCount = 2;
                Logger2.tag(logTag).info("BluetoothProfile.STATE_DISCONNECTED " + gatt + ", mNotScanConnect: "+isBleCheckPending+", mIsFirstDisconnect: "+firstDisconnect);
                // When the connection was only a check, the result goes out as message 130 and
                // this gatt is neither closed nor released.
                if(isBleCheckPending){
                    isBleCheckPending = false;
                    handler.sendEmptyMessage(130);
                }else {
                    // The first disconnect with status 133 schedules one delayed retry after 5000
                    // ms. Clearing the flag means a second 133 reports an error instead.
                    if(firstDisconnect && status==133){
                        firstDisconnect = false;
                        handler.sendEmptyMessageDelayed(129,5000);
                    }else {
                        onConnectError(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT);
                    }

                    gatt.disconnect();
                    gatt.close();
                    release();
                    refreshGattCache(gatt);
                    connected = false;
                    sessionSecret = null;sessionToken=null;
                }
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger2.tag(logTag).info("onDescriptorWrite descriptor:" + descriptor.getUuid().toString() + " in charatoristic:"
                    + descriptor.getCharacteristic().getUuid().toString());

            String characteristicUuidString = descriptor.getCharacteristic().getUuid().toString();
            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(characteristicUuidString)) {
                Logger2.tag(logTag).info("write uart rx charactor notify status:" + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The request is sent only after notifications on the RX characteristic are
                    // enabled, so the lock's reply cannot arrive unheard.
                    doSendRequest();
                } else {
                    // If enabling notifications fails, the link is dropped and both bind and
                    // general callbacks get a connect failure.
                    LegacyOperatorFactory.this.gatt.disconnect();
                    if (bindLockCallback != null) {
                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if(generalCallback2!=null){
                        generalCallback2.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                }
            }else{
                Logger2.tag(logTag).info("should not write to this charactoristic: "+characteristicUuidString);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger2.tag(logTag).debug("onCharacteristicRead serviceUuid: " + characteristic.getService().getUuid().toString()
                    + ", characteristicUuid: " + characteristic.getUuid().toString() + ", status: " + status);

            if (readCallback != null) {
                readCallback.onSuccess(characteristic.getValue(), characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            if("6e400002-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid)){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Each acknowledged write posts the next send to the handler, so sendData does
                    // not run on the GATT callback thread.
                    ackSent = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendData(gatt);
                            Logger2.tag(logTag).info("onCharacteristicWrite write data");
                        }
                    });
                }else {
                    Logger2.tag(logTag).info("onCharacteristicWrite write failed");
                }
            }else {
                Logger2.tag(logTag).info(" onCharacteristicWrite not support characteristic: "+uuid);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger2.tag(logTag).info("onReadRemoteRssi rssi=" +rssi +" status="+status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger2.tag(logTag).info("onServiceDiscovered status: " + status);
            handler.removeMessages(113);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only these models request an MTU of 183 and get the longer pause before the UART
                // service is looked up.
                if(TextUtils.equals(deviceModel , "DSL-PB09") ||
                        TextUtils.equals(deviceModel,"DSL-PB10") ||
                        TextUtils.equals(deviceModel,"DSL-PB11") ||
                        TextUtils.equals(deviceModel,"DSL-PB16")||
                        TextUtils.equals(deviceModel,"DSL-PB15")){
                    setMtu(183);
                    maxProgress = 200;
                }

                try {
                    // maxProgress also serves as this pause in milliseconds: 100 by default
                    // and 200 for the models above. Nothing in this callback sets it back to 100.
                    Thread.sleep(maxProgress);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BluetoothGatt bluetoothGatt = gatt;
                BluetoothGattService uartService = bluetoothGatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                // When the UART service is missing, all found service UUIDs are logged and
                // discovery ends without a callback.
                if (uartService == null) {
                    for (int i = 0; i < gatt.getServices().size(); i++) {
                        Logger2.tag(logTag).debug("service:" + ((BluetoothGattService) gatt.getServices().get(i)).getUuid());
                    }

                    Logger2.tag(logTag).info("not get dingding service");
                    return;
                }

                BluetoothGattCharacteristic uartCharacteristic = uartService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                if (!enableNotification(bluetoothGatt, uartCharacteristic, true)) {
                    Logger2.tag(logTag).info("setCharacteristicNotification error");
                    return;
                }
            }else if(status!=BluetoothGatt.GATT_SUCCESS){
                if (bindLockCallback != null) {
                    bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                }
                LegacyOperatorFactory.this.gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger2.tag(logTag).debug("onCharacteristicChanged: " + HexUtil.toSpacedHex(characteristic.getValue()));

            String uuidString = characteristic.getUuid().toString();

            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(uuidString)) {
                onBleDataReceived(characteristic.getValue());
            }else {
                Logger2.tag(logTag).info(" onCharacteristicChanged not support charactoristic: "+uuidString);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Logger2.tag(logTag).info("onMtuChanged " + mtu);

            // The payload is the MTU minus the 3-byte ATT header; for example, an MTU of 183
            // leaves 180 bytes per write.
            packetSize = mtu-3;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // requestConnectionPriority exists only from API 21, hence the version check. High
                // priority speeds up the chunked transfers at the new MTU.
                LegacyOperatorFactory.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }
    }
}
