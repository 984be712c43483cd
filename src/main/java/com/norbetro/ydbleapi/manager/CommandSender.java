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
import android.text.TextUtils;
import android.util.Base64;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.request.AddBleKeyRequestInfo;
import com.norbetro.ydbleapi.request.BaseRequest;
import com.norbetro.ydbleapi.request.ChallengeCodeRequestInfo;
import com.norbetro.ydbleapi.request.CommonRequestInfo;
import com.norbetro.ydbleapi.request.CongFigWifiRequestInfo;
import com.norbetro.ydbleapi.request.DeleteKeyRequestInfo;
import com.norbetro.ydbleapi.request.OpenLockRequestInfo;
import com.norbetro.ydbleapi.request.RequestIdGenerator;
import com.norbetro.ydbleapi.request.SetDevInfoRequest;
import com.norbetro.ydbleapi.request.SetLockPropsRequestInfo;
import com.norbetro.ydbleapi.request.SyncKeyListRequestInfo;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.GetBatteryResponse;
import com.norbetro.ydbleapi.response.GetHistoryResponse;
import com.norbetro.ydbleapi.response.OptKeyResponse;
import com.norbetro.ydbleapi.util.ErrorMessages;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import android.os.Build;
import android.util.Log;
import com.norbetro.ydbleapi.request.GetBatteryRequestInfo;
import com.norbetro.ydbleapi.response.DevInfoResponse;
import com.norbetro.ydbleapi.response.GetBindStateResponse;
import com.norbetro.ydbleapi.response.GetChallengeCodeResponse;
import com.norbetro.ydbleapi.response.GetDeviceServerResponse;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import java.io.File;
import android.content.pm.PackageManager;
import com.norbetro.ydbleapi.response.BatchOptKeyResponse;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.request.SyncTimeRequestInfo;
import com.norbetro.ydbleapi.response.BasePayloadDeviceActive;
import com.norbetro.ydbleapi.response.BaseResponse;
import com.norbetro.ydbleapi.response.ConfigWifiResponse;
import com.norbetro.ydbleapi.response.RegisterSubDeviceResponse;
import com.norbetro.ydbleapi.util.MainThreadHandler;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfoNew;
import com.norbetro.ydbleapi.request.NetLinkRequestInfo;
import java.util.Arrays;
import android.bluetooth.BluetoothGattDescriptor;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.request.SyncHistoryEventsRequestInfo;
import java.util.UUID;
import com.norbetro.ydbleapi.bean.SyncHistory;
import com.norbetro.ydbleapi.request.GetRoomInfoRequestInfo;
import com.norbetro.ydbleapi.request.MapParamsRequestInfo;
import com.norbetro.ydbleapi.request.PasswordRequestInfo;
import com.norbetro.ydbleapi.request.UpdateFingerRequestInfo;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.bean.V2SessionKeyInfo;
import com.norbetro.ydbleapi.bean.ydv3.CacheLockInfo;
import com.norbetro.ydbleapi.request.SetSessionKeyRequestInfo;
import java.lang.reflect.Method;
import java.util.Set;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 *
 * Instances are created only inside this class, since the constructor is private. It receives LE
 * scan results itself and drives scanning, connecting and server sync through the handler below.
 * Static fields are shared by every instance.
 *
 * Acts as the scan callback for the adapter and as the sender of lock commands. Each send method
 * reads its inputs from the fields, so those fields must be set before the method runs.
 *
 * Process-wide entry point for lock commands. It receives LE scan results itself and routes each
 * lock response to the callback registered for the current actionMode.
 *
 * Handles BLE scan results and connection state for one lock at a time, and dispatches lock
 * responses according to the current action mode.
 *
 * Drives one lock over BLE. Each public call stores its callback and overwrites actionMode, then
 * either dispatches at once on a matching open connection or scans and connects first. Several
 * request parameters are static, so they are shared by all instances.
 *
 * Every public operation follows the same pattern. It stores the context, MAC and callback in
 * fields, sets actionMode, and then either uses the open connection or starts a scan. Later
 * results are routed by whichever actionMode and callbacks were stored last.
 *
 * Routes the outcome of lock operations to the callback that each operation registered, chosen by
 * actionMode. Only one operation's state is held at a time, so starting a new action replaces the
 * mode that failures are routed by.
 *
 * 绑定\开关\查询类的高层命令发送类
 *
 * Each public call overwrites the shared fields (context, uuid, bleMac, callbacks) and later BLE
 * steps read them. A second call on the same instance therefore replaces the state and callbacks
 * of one still in progress. Every lock request is JSON encoded with encodeEchoCbor using the bytes
 * of lockMac.
 *
 * Holds one GATT connection and one pending callback per kind of operation, so a second call of
 * the same kind replaces the earlier callback before it has fired.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {
    /**
     * Public and static, but within this class it is read only by handleSyncHistoryEvents as the
     * package-size threshold. A get_event package holding fewer records than this value counts as
     * the last one, so with 20 a package of 19 records ends the history read, while one of 20 asks
     * the lock for the next package. Changing the value changes that rule for every instance.
     */
    public static int maxConnectRetries = 20;
    /**
     * Holds the serial that sendRequestConfigCommand takes from bytes 6 and 7 of the
     * request-config command it builds. It is -1 until such a command has been built, and as a
     * static it holds the last serial of any instance.
     */
    private static int configSerial = -1;
    /**
     * Static, so the value is shared by every CommandSender instance, not kept per lock.
     * This is static, so it is shared by every instance, like operateMode.
     */
    private static int bindSerial = -1;
    /**
     * Key id that mode 5 passes to delete_pwd. setPasswordEnabled sets it from pwdId and
     * addPassword from the password's own id; being static, the last of those calls decides the
     * value for every instance.
     */
    private static int pwdSlot;
    /**
     * These three are static, so every instance shares the last operate mode, password slot and
     * bind serial. Two senders working at once overwrite each other's values.
     * This is static, so it is shared by every instance. In sendUpdatePwdCommand a value of 1
     * sends isFreeze false and 2 sends true. Any other value leaves isFreeze unset.
     */
    private static int operateMode;
    /**
     * Finger key id that mode 22 sends in delete_finger. It is static and keeps its default of 0
     * unless assigned.
     */
    private static int deleteIndex;
    /**
     * Face key id that mode 44 passes to deleteFace(int). It is static and 0 by default.
     */
    private static int sSetType;
    /**
     * Passed as operateFlag to sendUpdateFpCommand in mode 24, where the flag appears only in the
     * log line.
     */
    private static int fpTemplateType = 1;
    /**
     * Passed as operateFlag to sendUpdateFaceCommand in mode 46, where the flag appears only in
     * the log line.
     */
    private static int batchSize = 1;
    /**
     * Local store of decrypted Bluetooth keys. addLock assigns it from
     * DeviceInfoManager.getInstance, and setLockInfo, fetchKeyFromServer, resetBleKey and
     * handleDeleteBleKey dereference it, so addLock must have run before any of them.
     */
    private static DeviceInfoManager bleKeyStore;
    /**
     * Singleton created lazily by getInstance.
     */
    private static CommandSender instance;
    /**
     * One HTTP client is shared by all instances.
     * This client is static and is shared by all instances.
     */
    private static BleApiClient httpClient = new BleApiClient();
    /**
     * Read by mode 24 when building update_finger; its id is dereferenced, so it must be non-null
     * when that mode is dispatched.
     */
    private FingerPrintInfo fingerPrintInfo;
    /**
     * Read by mode 46 when building update_face; its id is dereferenced, so it must be non-null
     * when that mode is dispatched.
     */
    private FaceInfo faceInfo;
    //BLE服务
    private BluetoothGattService gattService;
    /**
     * Holds the session key string that getSessionKeyFromServer stores. Its bytes are the CBOR key
     * for almost every request and, once aesKey is cleared, for decoding replies. Each connection
     * state change sets it to null, which makes dispatchAction start a fresh challenge exchange.
     */
    private String lockMac;
    /**
     * Hex form of the lock's Base64 challenge key, set when get_challengekey succeeds and sent to
     * the server to obtain the session key. It is also passed to the signed opcode builders and to
     * the pass-through manager, and is cleared on every connection state change.
     */
    private String connectedAddress;
    /**
     * Latches after the first advertisement from bleMac within one scan task, so onLeScan asks for
     * a connect only once; startScanTask resets it.
     */
    private boolean deviceFound;
    //升级管理类
    OtaManager upgradeSender;
    /**
     * When true, startScanTask posts a single scan start with no repeating timer, and startLeScan
     * posts no one-second result check. It is false unless assigned.
     */
    private boolean isDirectConnect;
    private int packetCount;
    /**
     * Disk cache of offline keys keyed by uuid, opened per phone number. The cache methods open it
     * lazily, and setLockLongParams replaces its entire contents.
     */
    private DiskCache bleKeyCache;
    /**
     * Cached key used by offline-open mode 28: sendNextRequest either builds an unlock command
     * from it or writes its write_raw bytes, and handleAddBleKey marks it used and saves it back.
     */
    private BleKeyInfo cachedKeyInfo;
    /**
     * In mode 28, true makes the offline path send get_challengekey instead of the cached unlock
     * command, both in sendNextRequest and after the key is added.
     */
    private boolean keyUpdatePending;
    /**
     * Input for the mode 30 update-key command built by BleCommandBuilder.
     */
    private UpdateBlekeyInfo keyUpdateInfo;
    /**
     * Batch key change stored by batchOptionKeys and turned into batch_opt_key params by
     * sendBatchOptKeyCommand.
     */
    private BatchOptionKeyInfo batchKeyInfo;
    /**
     * setLockSettings fills it from its hardwareVersion argument, and sendConfigWifiCommand sends
     * it as wifi_ip.
     */
    private String lockSerial;
    /**
     * AES key returned by fetchDefaultValue after addLock. Every token and aesSecret fetched from
     * the server is decrypted with it before being stored, and it stays null until that request
     * returns.
     */
    public String secretKey;
    /**
     * setLockSettings fills it from its lockModel argument, and sendConfigWifiCommand sends it as
     * wifi_mask.
     */
    public String lockModel;
    /**
     * Set to an empty string by addLock and passed along by modes 3 and 10.
     */
    private String keyCacheName;
    /**
     * In offline mode 28, 1 means the cached key is already on the lock, so an unlock command is
     * built; any other value writes the key to the lock first.
     */
    private int cacheBleUsed;
    /**
     * Set by deletePassword. When the password list upload succeeds, or mode 3 fails, it is
     * cleared and clearAllPasswords runs once.
     */
    private boolean isPwdSync;
    /**
     * Message currently being written. writeBytesDelayed stores it, writeNextChunk consumes it
     * chunk by chunk and sets it to null after the last chunk, which ends the
     * onCharacteristicWrite chain.
     */
    private byte[] lastResponseBytes;
    /**
     * Lets mode 15 failures reach upgradeSender; getFirmwareInfo sets it and clears it only when
     * it drops a connection to another device.
     */
    private boolean mFetchingFirmware;
    /**
     * Holds the lockModel argument of addLock. On set_sessionkey success it is matched against
     * SUPPORT_WIFI_MODEL_ARR to decide whether get_net_info runs before the action.
     */
    private String errorMessage;
    /**
     * Chooses how checkScanResult picks a device: true connects to the advertisement that matched
     * bleMac, false to the strongest collected DingDing device. Public calls set it, and onLeScan
     * overwrites it according to actionMode on every advertisement.
     */
    private boolean batteryQuery;
    /**
     * Configuration that mode 33 writes, stored by setLockConfig.
     */
    private LockConfigInfo lockConfig;
    /**
     * Allows one reconnect after a disconnect with GATT status 133 or 62. It is cleared on every
     * connect and when that retry is taken.
     */
    private boolean needReconnect;
    /**
     * Current decrypted Bluetooth key. Mode 1 reads getUsed to choose between blekey_open_lock and
     * add_blekey, so it must be non-null before that mode dispatches.
     */
    private BleKeyInfo bleKeyInfo;
    /**
     * Last batch_opt_key request sent; handleBatchOptKey sends its params to the server unchanged
     * once the lock confirms.
     */
    private BatchOptKeyRequestInfo batchKeyRequest;
    /**
     * Decoded AES key from the server, used only while the session key is set. It encodes
     * set_sessionkey, receiveData prefers it for decoding the reply, and it is set to null on
     * success so later traffic uses lockMac.
     */
    private byte[] aesKey;
    /**
     * Address of the target lock, compared case-insensitively with scan results and with the
     * connected device.
     */
    private String bleMac;
    /**
     * Free-form params that modes 50 and 52 to 54 send after normalizeParams.
     */
    private Map<String, Object> extraParams;
    private String lockAlias;
    /**
     * Static-IP flag sent in config_wifi.
     */
    private boolean encrypted;
    /**
     * setLockSettings fills it from its smartToken argument, and sendConfigWifiCommand sends it as
     * wifi_dns.
     */
    private String hardwareVersion;
    /**
     * setLockSettings fills it from its lockName argument, and sendConfigWifiCommand sends it as
     * wifi_gate.
     */
    private String firmwareVersion;
    /**
     * Holds the Wi-Fi SSID for config_wifi; setLockSettings fills it from its lockSerial argument.
     */
    private String adminCode;
    /**
     * Wi-Fi password for config_wifi, filled from setLockSettings' firmwareVersion argument.
     */
    private String mWifiPassword;
    /**
     * Obtained once by addLock and kept afterwards.
     */
    private BluetoothManager bluetoothManager = null;
    /**
     * Obtained once by addLock; a null adapter makes startLeScan report -1 to every registered
     * callback.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Current GATT client. Connect calls and onConnectionStateChange assign it, and disconnectGatt
     * closes it and sets it to null.
     */
    private BluetoothGatt gatt = null;
    public Context context = null;
    /**
     * Callback of scan-and-bind mode 7 and dark-bind mode 12; service discovery and descriptor
     * failures also report to it.
     */
    private YDBleCallback.BindLockCallback bindLockCallback = null;
    // all kinds of callback
    private YDBleCallback.GeneralCallback generalCallback = null;
    //修改锁密码回调
    private YDBleCallback.OperatePwdCallback operatePwdCallback = null;
    /**
     * Receives history sync stages and results. Several paths call it without a null check, so
     * history modes need it set.
     */
    private YDBleCallback.HistoryCallback historyCallback = null;
    private YDBleCallback.matchLockCallback matchLockCallback = null;
    /**
     * Used by battery modes 11 and 29.
     */
    private YDBleCallback.GeneralCallback batteryCallback = null;
    /**
     * Used by key deletion in mode 27 and by the offline open result in mode 28.
     */
    private YDBleCallback.GeneralCallback bindCallback = null;
    /**
     * Used by connect mode 17, which reports success from notifyConnectState.
     */
    private YDBleCallback.GeneralCallback connectCallback = null;
    /**
     * Set by closeLock; receives the set_lock_props result and scan timeouts.
     */
    private YDBleCallback.GeneralCallback bindCallback2 = null;
    // Callbacks
    private YDBleCallback.GeneralCallback actionCallback = null;
    private YDBleCallback.OperateFpCallback fpCallback = null;
    private YDBleCallback.OperateFaceCallback faceCallback = null;
    private YDBleCallback.GeneralCallback cancelOtaCallback = null;
    private YDBleCallback.GeneralCallback keyListCallback = null;
    private YDBleCallback.GeneralCallback deleteCallback = null;
    //读取状态 回调
    private YDBleCallback.GeneralCallback readCallback = null;
    /**
     * Used by version-sync mode 31.
     */
    private YDBleCallback.GeneralCallback bindStateCallback = null;
    /**
     * Used by config modes 32 and 33.
     */
    private YDBleCallback.GeneralCallback configCallback = null;
    //NFC回调
    private YDBleCallback.OperateNFCCallback nfcCallback = null;
    /**
     * Used by NB bind mode 40.
     */
    private YDBleCallback.GeneralCallback firmwareCallback = null;
    //房卡信息回调
    private YDBleCallback.GeneralCallback roomInfoCallback = null;
    /**
     * Drives the repeating scan. stopScanTask cancels and discards it, and startScanTask creates a
     * new one when needed.
     */
    private Timer mTimer = null;
    private TimerTask timerTask = null;
    /**
     * Message 104 treats a connect as pending only while this equals 1; it stays 0 unless
     * assigned.
     */
    private int connectStep = 0;
    /**
     * Device of the most recent connectGatt call; public calls compare its address with bleMac to
     * decide whether the open connection can be reused.
     */
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Counts reconnect attempts in reconnect. connectRetries2 keeps the last count for the
     * connection log, and uploadLog resets both after a successful upload.
     */
    private int connectRetries = 0;
    private int connectRetries2 = 0;
    /**
     * Set after a successful open. Failure logs for modes 1 and 17 are uploaded only while it is
     * false.
     */
    private boolean bindInProgress = false;
    /**
     * DingDing devices collected during a scan while batteryQuery is false.
     */
    private List<ScanDeviceInfo> scanResults = new ArrayList<>();
    /**
     * Addresses already logged during the current scan task, so each is logged once.
     */
    private List<String> scannedAddresses = new ArrayList<>();
    public String deviceId = "";
    private String uuid = "";
    private String deviceCode = "";
    private ArrayList<Integer> indexList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> mPasswordList = new ArrayList<>();
    //NFC 列表
    private List<List<String>> nfcKeyList = new ArrayList<>();
    private List<List<String>> mBlackNfcList = new ArrayList<>();
    /**
     * Finger key packages gathered from sync_key_list before upload.
     */
    private List<List<Long>> fingerLists = new ArrayList<>();
    /**
     * Face key packages gathered from sync_key_list before upload.
     */
    private List<List<Long>> faceIds = new ArrayList<>();
    /**
     * Password packages gathered from sync_key_list before upload; the password public calls clear
     * it first.
     */
    private List<List<Long>> mTimeLists = new ArrayList<>();
    /**
     * Hex history records gathered across get_event packages. The first two hex characters give a
     * record's type and the last eight its time.
     */
    private List<String> historyRecords = new ArrayList<>();
    private LockPasswordInfo passwordInfo = null;
    /**
     * Server's latest history time; 0 makes mode 6 ask the lock for events after the date parsed
     * from "20010101", in seconds.
     */
    private long historyLatestTime = 0L;
    private boolean mDelPwdFlag = false;
    /**
     * Prefix of the map file that isLockOnline reads; several public calls overwrite it.
     */
    private String lockName2 = "";
    private long connectStart = 0L;
    //BLE交互特征码
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    /**
     * Set by addLock from isD2bNpSupported(lockModel, hardVersion). When false, a password with
     * status 5 and an update with opMode 5 are rejected before any connection.
     */
    private boolean connecting = false;
    //连接状态
    private boolean connected = false;
    /**
     * Advertising device that onLeScan matched to bleMac, or the device built by connectToDevice.
     */
    private BluetoothDevice connectingDevice = null;
    /**
     * Set true after a history upload succeeds; queryHistory resets it.
     */
    private boolean authenticated = false;
    private String sessionId = "";
    private int maxRetryCount = 2;
    private int mtu = 0;
    /**
     * 20 bytes is the payload of the default 23-byte ATT MTU less its 3-byte header. mtu stays 0
     * until a value is stored.
     * mtuPayload is the chunk size per characteristic write. mtu is the current offset into
     * lastResponseBytes, the message being sent.
     */
    private int mtuPayload = 20;
    /**
     * Page or type passed to fetchOpenDoorHistoryPage; queryHistoryByTime sets 1 and queryHistory
     * sets curPage.
     */
    private int historySyncType = 1;
    private int pageSize = 100;
    /**
     * Used for logging and for the JSON of params; most methods build their own Gson.
     */
    private Gson gson = new Gson();
    /**
     * Time of the last setLockInfo call.
     */
    private long lastOperateTime = 0L;
    /**
     * Main-looper handler that turns numbered messages into scan, connect, timeout and reconnect
     * steps; every case below runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            // 109 and 113 are checked before the switch: 109 ends the scan once the target was
            // seen, and 113 retries service discovery.
            if (what != 109) {
                if (what != 113) {
                    switch (what) {
                        // One scan start per timer tick, or one in total when direct connecting.
                        case 100:
                            CommandSender.this.startLeScan();
                            break;
                        // The 30-second limit of a scan task was reached: stop scanning, drop the
                        // timer and report a timeout to the registered callbacks.
                        case 101:
                            CommandSender.this.stopLeScan();
                            CommandSender.this.stopScanTask();
                            Logger2.get("LKBleManager").debug("MSG_STOP_SCAN_BLE_DEVICE\u8d70\u4e86");
                            CommandSender.this.callbackScanTimeout();
                            break;
                        // One-second check after each scan start when not direct connecting.
                        case 102:
                            Logger2.get("LKBleManager").debug("MSG_SCAN_BLE_TIMEOUT\u8d70\u4e86");
                            CommandSender.this.stopLeScan();
                            CommandSender.this.checkScanResult();
                            break;
                        // Retry of queryDeviceInfo scheduled by its onWrong.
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
                            CommandSender.this.handler.removeMessages(104);
                            break;
                        // Posted by reconnect every 8 seconds while it keeps retrying.
                        case 105:
                            CommandSender.this.reconnect();
                            break;
                        case 106:
                            CommandSender.this.getSessionKeyFromServer(1, CommandSender.this.connectedAddress);
                            break;
                        default:
                            switch (what) {
                                case 129:
                                    CommandSender.this.reconnect();
                                    break;
                                // Drops the current link and starts a fresh scan task; posted
                                // after a failed direct connect, or 1.5 seconds after a disconnect
                                // with status 133 or 62.
                                case 130:
                                    CommandSender.this.disconnectGatt();
                                    CommandSender.this.startScanTask();
                                    break;
                                // Posted by writeNextChunk while an OTA transfer is still sending,
                                // to push its next block.
                                case 131:
                                    Logger2.get("LKBleManager")
                                            .debug("the upgrade package is being sent until this phase of sending is complete.");
                                    OtaManager sender = CommandSender.this.upgradeSender;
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
                    // 113 fires 3 seconds after a connect unless onServicesDiscovered removed it
                    // first, and calls discoverServices again once.
                    Logger2.get("LKBleManager").log("MSG_DISCOVER_SERVER-------code: " + message.what
                            + ", mCurGatt: " + String.valueOf(CommandSender.this.gatt));
                    if (CommandSender.this.gatt != null) {
                        CommandSender.this.gatt.discoverServices();
                    }
                }
            } else {
                CommandSender.this.stopLeScan();
                CommandSender.this.checkScanResult();
                Logger2.get("LKBleManager").debug("MSG_SCAN_BLE_CHECK_RESULT\u8d70\u4e86");
            }
        }
    };

    /**
     * Private, so instances come only from getInstance.
     */
    private CommandSender() {
    }

    /**
     * Starts one LE scan window. When not direct connecting, message 102 stops it after one second
     * and checks the results, so with the 3-second timer each cycle scans about one second in
     * three. An adapter that is not on is skipped without a callback, but 102 is still posted.
     */
    private void startLeScan() {
        Logger2.get("LKBleManager").info("-----------------\u5f00\u542f\u626b\u63cf------------------");
        Logger2.get("LKBleManager").info("BleAdapter is empty? = " + (bluetoothAdapter == null));
        Logger2.get("LKBleManager").info("this hash :" + toString());
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            notifyAllError(-1, "\u84dd\u7259\u9002\u914d\u5668\u4e3a\u7a7a");
            return;
        }
        // A scan start that throws is reported as a connect failure for the current mode.
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            try {
                bluetoothAdapter.startLeScan(this);
            } catch (Exception e) {
                Logger2.get("LKBleManager").debug("ble scan exception");
                onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
            }
        }
        Logger2.get("LKBleManager").info("mIsDirectConnect:" + isDirectConnect);
        if (!isDirectConnect) {
            Message message = new Message();
            message.what = 102;
            handler.sendMessageDelayed(message, 1000L);
        }
    }

    /**
     * Resets the scan state and starts scanning: once for direct connect, otherwise through a
     * timer task posting message 100 now and every 3000 ms. Message 101 after 30000 ms ends the
     * task and reports a timeout, unless stopScanTask removes it first, which checkScanResult does
     * once a device is chosen.
     */
    private void startScanTask() {
        Logger2.get("LKBleManager").info("-----------------\u5f00\u542f\u626b\u63cf\u4efb\u52a1------------------");
        scanResults.clear();
        scannedAddresses.clear();
        connectingDevice = null;
        deviceFound = false;
        if (isDirectConnect) {
            handler.sendEmptyMessage(100);
        } else {
            // The timer is kept between tasks and only its task is replaced; cancelling the old
            // task keeps two tasks from posting 100 in the same cycle.
            if (mTimer == null) {
                mTimer = new Timer();
            }
            TimerTask task = timerTask;
            if (task != null) {
                task.cancel();
                timerTask = null;
            }
            TimerTask scanTask = timerTask = new TimerTask() {
                @Override
                public void run() {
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
     * Stops the LE scan and any classic discovery; failures to stop are reported as a connect
     * failure, and a disabled adapter only logs.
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
     * Cancels the timer and removes pending 100 and 101 messages, which also drops the 30-second
     * scan timeout.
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
     * Last step of a history sync: tells the server the upload finished, then counts the gathered
     * records by type. A record whose first two hex characters parse to 1 counts as type one and
     * any other as the rest, so records starting 01, 02 and 01 give onSuccess(2, 1).
     */
    private void notifyHistoryUploadFinished() {
        Logger2.get("LKBleManager")
                .debug("\u4e0a\u4f20\u5f00\u95e8\u5386\u53f2\u8bb0\u5f55\u6210\u529f,\u901a\u77e5\u670d\u52a1\u5668\u4e0a\u4f20\u5386\u53f2\u8bb0\u5f55\u7ed3\u675f");
        ApiRequests.fetchOpenDoorHistorySince(deviceId, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                Logger2.get("LKBleManager").debug("upload history completed");
                int typeOneCount = 0;
                int otherCount = 0;
                // the first byte (two hex chars) of each record tells its type
                for (int index = 0; index < historyRecords.size(); index++) {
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
                // historyCallback is called here without a null check.
                historyCallback.onError(code, "\u66f4\u65b0\u5386\u53f2\u5931\u8d25");
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.get("LKBleManager").debug("upload history: inform server failed");
                historyCallback.onError(code, "\u66f4\u65b0\u5386\u53f2\u5931\u8d25");
            }
        });
    }

    /**
     * Fetches this device's key, decrypts token and aesSecret with secretKey and stores it; errors
     * and decrypt failures leave the current key untouched.
     */
    private void fetchBleKey() {
        ApiRequests.fetchBleKey(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
            @Override
            public void onSuccess(BleKeyInfo info) {
                if (info != null) {
                    Logger2.get("LKBleManager")
                            .debug("\u4ece\u670d\u52a1\u5668\u4e0a\u83b7\u53d6\u5230\u84dd\u7259\u94a5\u5319");
                    try {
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

            @Override
            public void onError(int code, String msg) {}

            @Override
            public void onWrong(int code, String msg) {}
        });
    }

    /**
     * Sends the collected black-NFC lists with the current time. Success reports 6064 to
     * nfcCallback. Failures go through handleSyncError as -1 tagged "black_nfc", and the
     * server code is not passed on.
     */
    private void uploadBlackNfcList() {
        Logger2.get("LKBleManager").debug("updateBlackNFCList2Server list: " + mBlackNfcList.toString());
        // The black list travels in the NFC response type that the V2 sync endpoint takes.
        SyncKeyListResponseNFC nfcList = new SyncKeyListResponseNFC();
        nfcList.setData(mBlackNfcList);
        ApiRequests.syncNfcKeyListV2(deviceId, nfcList, System.currentTimeMillis(),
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
                handleSyncError(-1, "black_nfc", msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.get("LKBleManager").debug("syncBlackNFCs: onWrong" + msg);
                handleSyncError(-1, "black_nfc", msg);
            }
        });
    }

    /**
     * Uploads the gathered face key lists with the current time. Success reports SYNC_FACE_LIST to
     * faceCallback; both failure paths go through handleSyncError with -1, so the server's message
     * reaches the callback unchanged.
     */
    private void uploadFaceList() {
        Logger2.get("LKBleManager").debug("updateFaceList2Server list: " + faceIds.toString());
        SyncKeyListResponse keyList = new SyncKeyListResponse();
        keyList.setData(faceIds);
        ApiRequests.syncKeyListV2(deviceId, keyList, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponse>() {
            @Override
            public void onSuccess(SyncKeyListResponse response) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onSuccess" + response);
                if (faceCallback != null) {
                    faceCallback.onSuccess(Constants.YD_BLE_PROGRESS_CODE_SYNC_FACE_LIST,
                            "\u540c\u6b65\u4eba\u8138\u5217\u8868\u6210\u529f\uff0c\u4e0a\u4f20\u670d\u52a1\u5668\u6210\u529f");
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onError" + msg);
                handleSyncError(-1, "face", msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onWrong" + msg);
                handleSyncError(-1, "face", msg);
            }
        });
    }

    /**
     * Uploads the gathered fingerprint lists through the V3 sync endpoint with the current time.
     * Success reports SYNC_FP_LIST to fpCallback; failures go through handleSyncError with -1
     * tagged fp.
     */
    private void uploadFingerList() {
        Logger2.get("LKBleManager").debug("updateFingerList2Server list: " + fingerLists.toString());
        SyncKeyListResponse keyList = new SyncKeyListResponse();
        keyList.setData(fingerLists);
        ApiRequests.syncKeyListV3(deviceId, keyList, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponse>() {
            @Override
            public void onSuccess(SyncKeyListResponse response) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onSuccess" + response);
                if (fpCallback != null) {
                    fpCallback.onSuccess(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST,
                            "\u540c\u6b65\u6307\u7eb9\u5217\u8868\u6210\u529f\uff0c\u4e0a\u4f20\u670d\u52a1\u5668\u6210\u529f");
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onError" + msg);
                handleSyncError(-1, "fp", msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                Logger2.get("LKBleManager").debug("handleSyncKeyList: onWrong" + msg);
                handleSyncError(-1, "fp", msg);
            }
        });
    }

    /**
     * Gets the server's latest stored time for historySyncType, then uploads only newer records,
     * or finishes at once when none were gathered. A negative server time ends the chain with no
     * callback.
     */
    private void uploadHistory() {
        ApiRequests.fetchOpenDoorHistoryPage(deviceId, historySyncType,
                new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                // A zero server time means the server holds no history yet, so every local record
                // counts as newer and is uploaded.
                if (info.getTime().longValue() >= 0L) {
                    long serverTime = info.getTime();
                    Logger2.get("LKBleManager")
                            .debug("\u628a\u65b0\u7684\u5386\u53f2\u8bb0\u5f55\u4e0a\u4f20\u5230\u670d\u52a1\u5668: size:"
                            + historyRecords.size() + ", serverTime:" + serverTime);
                    Logger2.get("LKBleManager")
                            .debug("\u628a\u65b0\u7684\u5386\u53f2\u8bb0\u5f55\u4e0a\u4f20\u5230\u670d\u52a1\u5668: mHistoryEventList:"
                            + String.valueOf(historyRecords));
                    if (historyRecords != null && historyRecords.size() > 0) {
                        List<String> newRecords = new ArrayList<>();
                        // the last 8 hex chars of a record hold its time; keep only records newer than the server's
                        for (int index = 0; index < historyRecords.size(); index++) {
                            String record = historyRecords.get(index);
                            // A record ending in 00000064 has time 100, so with a server time of
                            // 99 it is uploaded and with 100 it is not.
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
                // historyCallback is called here without a null check.
                historyCallback.onError(code, "\u4e0a\u4f20\u5f00\u95e8\u5386\u53f2\u8bb0\u5f55\u5931\u8d25");
            }

            @Override
            public void onWrong(int code, String msg) {
                historyCallback.onError(code, "\u4e0a\u4f20\u5f00\u95e8\u5386\u53f2\u8bb0\u5f55\u5931\u8d25");
            }
        });
    }

    private static final String TAG = "LKBleManager";
    /**
     * Current operation code. It chooses what sendNextRequest and dispatchAction send and which
     * callback receives a result or a failure; every public call overwrites it, so a later call
     * reroutes the replies of an earlier one.
     */
    private int actionMode;
    /**
     * Holds the seed returned by registerSubDevice, sent to the lock as pwdseed in set_dev_info.
     */
    public String deviceName;
    /**
     * Reused as the 200 ms pause after the MTU request in onServicesDiscovered.
     */
    private int connectState;
    /**
     * Key id that mode 27 sends in delete_blekey, stored by sendLockCmd.
     */
    private int deleteKeyId;

    PlaceholderHolder ackHandler;
    /**
     * Pass-through manager created by sendPassThroughCmd; in mode 36 it takes the lock's replies
     * once it reports ready.
     */
    PassThroughManager authHandler;

    /**
     * Uploads the gathered NFC key lists with the current time. Success reports SYNC_NFC_LIST to
     * nfcCallback, and failures go through handleSyncError with -1 tagged nfc.
     */
    private void syncNfcListToServer() {
        Logger2.tag(TAG).debug("updateNFCList2Server list: " + nfcKeyList.toString());
        SyncKeyListResponseNFC syncKeyListResponse = new SyncKeyListResponseNFC();
        syncKeyListResponse.setData(nfcKeyList);
        ApiRequests.syncNfcKeyList(deviceId,
                syncKeyListResponse, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponseNFC>() {
                    @Override
                    public void onSuccess(SyncKeyListResponseNFC syncKeyListResponse) {
                        Logger2.tag(TAG).debug("syncNFCs: onSuccess" + syncKeyListResponse);
                        if (nfcCallback != null) {
                            nfcCallback.onSuccess(Constants.YD_BLE_PROGRESS_CODE_SYNC_NFC_LIST, "同步NFC列表成功，上传服务器成功");
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        Logger2.tag(TAG).debug("syncNFCs: onError" + s);
                        handleSyncError(-1, "nfc", s);
                    }

                    @Override
                    public void onWrong(int statusCode, String s) {
                        Logger2.tag(TAG).debug("syncNFCs: onWrong" + s);
                        handleSyncError(-1, "nfc", s);
                    }
                });
    }

    /**
     * Uploads the password list to the server; when a pending clear was requested,
     * all passwords are cleared afterwards.
     */
    private void syncPwdListToServer() {
        Logger2.tag(TAG).debug("updatePwdList2Server list: " + mTimeLists.toString());
        SyncKeyListResponse syncKeyListResponse = new SyncKeyListResponse();
        syncKeyListResponse.setData(mTimeLists);
        ApiRequests.syncKeyList(deviceId,
                syncKeyListResponse, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponse>() {
                    @Override
                    public void onSuccess(SyncKeyListResponse syncKeyListResponse) {
                        Logger2.tag(TAG).debug("handleSyncKeyList: onSuccess" + syncKeyListResponse);
                        if (operatePwdCallback != null) {
                            operatePwdCallback.onSuccess(6052, "同步密码列表成功，上传服务器成功");
                        }
                        // The follow-up runs only after a successful upload and only once, since
                        // the flag is cleared first; clearAllPasswords fetches the server's
                        // password list and passes it to the same callback.
                        if (isPwdSync) {
                            isPwdSync = false;
                            clearAllPasswords(context, uuid, operatePwdCallback);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        Logger2.tag(TAG).debug("handleSyncKeyList: onError" + s);
                        handleSyncError(-1, "pwd", s);
                    }

                    @Override
                    public void onWrong(int statusCode, String s) {
                        Logger2.tag(TAG).debug("handleSyncKeyList: onWrong" + s);
                        handleSyncError(-1, "pwd", s);
                    }
                });
    }

    /**
     * BluetoothAdapter.LeScanCallback
     *
     * In the listed action modes the scan looks for the target lock by its address;
     * in all other modes nearby "DingDing" devices with a strong enough signal are collected.
     */
    @Override
    public void onLeScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
        // Looks up the advertisement's AD structure of type 0xFF.
        byte[] infoBytes = findAdvField((byte)0xFF, scanRecord);
        if (infoBytes != null) {
            HexUtil.toHex(infoBytes);
        }
        
        int mode = this.actionMode;
        
        // Modes that target a known lock by address. Mode 7 and any other unlisted mode fall
        // through to collecting nearby DingDing devices.
        if (mode == 21 || mode == 22 || mode == 23 || mode == 24 || mode == 25 
                || mode == 17 || mode == 1 || mode == 11 
                || mode == 6 || mode == 4 
                || mode == 19 || mode == 18 
                || mode == 12 || mode == 15 || mode == 31 || mode == 3 
                || mode == 20 || mode == 5 || mode == 28 || mode == 29 
                || mode == 30 || mode == 32 || mode == 33 
                || mode == 35 || mode == 48 || mode == 36 
                || mode == 37 || mode == 38 || mode == 39 
                || mode == 40 || mode == 41 || mode == 42 
                || mode == 43 || mode == 45 || mode == 44 
                || mode == 46 || mode == 47 || mode == 27 
                || mode == 49 || mode == 50 || mode == 51 
                || mode == 52 || mode == 53 || mode == 54) {
            
            if (!scannedAddresses.contains(btDevice.getAddress())) {
                Logger2.tag(TAG).debug("扫描到的设备: mActionMode:" + mode + ", name:" + btDevice.getName() + ", address:" + btDevice.getAddress());
                scannedAddresses.add(btDevice.getAddress());
            }
            // Marks the scan as target-by-address, so checkScanResult connects to connectingDevice
            // instead of the strongest device.
            batteryQuery = true;
            if (CommonUtils.isSameIgnoreCase(btDevice.getAddress(), bleMac)) {
                if (!deviceFound) {
                    connectingDevice = btDevice;
                    deviceFound = true;
                    Logger2.tag(TAG).debug("onLeScan--------mBleMac:" + bleMac + ", bluetoothDevice.getAddress():" + btDevice.getAddress());
                    // 109 ends the scan at once and connects; the pending one-second 102 check is
                    // removed so a second check does not follow.
                    handler.sendEmptyMessage(109);
                    handler.removeMessages(102);
                }
            }
            return;
        }
        
        batteryQuery = false;
        Logger2.tag(TAG).debug("rssi is: " + rssi);
        
        // Keeps only devices advertising the name DingDing with RSSI above -85 dBm, so -80 is kept
        // and -90 dropped.
        if (!TextUtils.isEmpty(btDevice.getName()) && "DingDing".equals(btDevice.getName())) {
            if (rssi > -85) {
                addScanDevice(btDevice, rssi);
            }
        }
    }

    /**
     * sendBindNbLockCommand
     *
     * Sends opcode 140 with empty params and remembers its serial.
     */
    private void sendBindNbLockCommand() {
        Logger2.tag(TAG).debug("发送 绑定NB门锁 命令");
        HashMap params = new HashMap();
        // Signed with lockMac and connectedAddress, so the session exchange must have run first.
        byte[] cmd = BleCommandBuilder.buildNewProtocolSignedCommand(lockMac, connectedAddress, 140, params);
        // Bytes 6 and 7 of the built command, read big-endian, are kept as bindSerial before the
        // write.
        bindSerial = ByteUtils.packShortBE(cmd[6], cmd[7]);
        writeBytes(cmd);
    }

    /**
     * sendAddBleKeyCommand
     *
     * Method "add_blekey"; token and secret are encoded with "utf-8",
     * a missing or zero state is sent as 1.
     */
    private void sendAddBleKeyCommand() {
        Logger2.tag(TAG).debug("sendBleKeyNewProtocolCommand------------");
        AddBleKeyRequestInfo requestInfo = new AddBleKeyRequestInfo();
        requestInfo.setMethod("add_blekey");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        
        AddBleKeyRequestInfo.Params params = new AddBleKeyRequestInfo.Params();
        // Reached from mode 1 when the key's used flag is not 1; bleKeyInfo must be set.
        params.setIsAdmin(bleKeyInfo.isAdmin());
        
        // BackRentRemind mapping
        if (bleKeyInfo.getBack_rent_remind() != null) {
            // Only 2 means true, so 1 sends false; a null value leaves the field unset.
            boolean remind = (bleKeyInfo.getBack_rent_remind() == 2);
            params.setBackRentRemind(remind);
        }
        
        params.setKeyId(bleKeyInfo.getId());
        params.setKeyAuth(bleKeyInfo.getKey_auth());
        
        if (bleKeyInfo.getPermission() != null) {
            params.setPermission(bleKeyInfo.getPermission());
        }
        
        params.setIsFreeze(bleKeyInfo.isFreeze());
        
        try {
            // getBytes uses the platform default charset before StringCodec encodes as utf-8; an
            // encoding failure is only logged and leaves token and secret unset.
            String token = StringCodec.encode(bleKeyInfo.getToken().getBytes(), "utf-8");
            String secret = StringCodec.encode(bleKeyInfo.getSecret().getBytes(), "utf-8");
            
            params.setToken(token);
            params.setSecret(secret);
            
        } catch (UnsupportedEncodingException e) { 
            Logger2.tag(TAG).debug("sendBleKeyNewProtocolCommand setToken error------------" + e.toString());
        }
        
        if (bleKeyInfo.getState() == null || bleKeyInfo.getState() == 0) {
            params.setState(1);
        } else {
             params.setState(bleKeyInfo.getState());
        }
        
        requestInfo.setParams(params);
        
        String json = new Gson().toJson(requestInfo);
        // Encoded with the bytes of the session key held in lockMac.
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendCancelAddNfcCommand
     *
     * Method "cancel_nfc".
     */
    private void sendCancelAddNfcCommand() {
        BaseRequest requestInfo = new CommonRequestInfo();
        requestInfo.setMethod("cancel_nfc");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        
        Logger2.tag(TAG).debug("sendCancelAddNFCCommand-------------requestInfo:" + new Gson().toJson(requestInfo));
        
        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendChallengeCodeCommand
     *
     * Method "get_challengekey" with empty params; encoded without a key.
     */
    private void sendChallengeCodeCommand() {
        Logger2.tag(TAG).debug("sendChallengeCodeCommand------------");
        ChallengeCodeRequestInfo requestInfo = new ChallengeCodeRequestInfo();
        requestInfo.setMethod("get_challengekey");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        requestInfo.setParams(new ChallengeCodeRequestInfo.ChallengeCodeParams());
        
        String json = new Gson().toJson(requestInfo);
        // No key is used because no session exists yet. receiveData picks aesKey, then lockMac, so
        // the reply is decoded without a key only while both are empty.
        writeBytes(BleCommandBuilder.encodeEchoCbor((byte[]) null, json));
    }

    /**
     * sendConfigWifiCommand
     *
     * Method "config_wifi"; ssid and password are sent Base64 encoded.
     */
    private void sendConfigWifiCommand() {
        Logger2.tag(TAG).debug("sendConfigWifiCommand," +
                        "mSsid=" + adminCode + "," +
                        "mIsStaticIp=" + encrypted + "," +
                        "mWifiIp=" + lockSerial + "," +
                        "mWifiMask=" + lockModel + "," +
                        "mWifiDns=" + hardwareVersion + "," +
                        "mWifiGate=" + firmwareVersion);
        CongFigWifiRequestInfo requestInfo = new CongFigWifiRequestInfo();
        requestInfo.setMethod("config_wifi");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        CongFigWifiRequestInfo.Params params = new CongFigWifiRequestInfo.Params();

        // SSID and password go out as Base64 with DEFAULT flags, which append a trailing newline.
        params.setSsid(Base64.encodeToString(adminCode.getBytes(), Base64.DEFAULT));
        params.setPwd(Base64.encodeToString(mWifiPassword.getBytes(), Base64.DEFAULT));
        
        params.setWifi_static_ip(encrypted);
        params.setWifi_ip(lockSerial);
        params.setWifi_mask(lockModel);
        params.setWifi_dns(hardwareVersion);
        params.setWifi_gate(firmwareVersion);
        requestInfo.setParams(params);
        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendDeleteBleKeyCommand
     *
     * Method "delete_blekey" for deleteKeyId.
     */
    private void sendDeleteBleKeyCommand() {
        Logger2.tag(TAG).debug("sendDeleteBleKeyCommand");
        DeleteKeyRequestInfo requestInfo = new DeleteKeyRequestInfo();
        requestInfo.setMethod("delete_blekey");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        DeleteKeyRequestInfo.Params params = new DeleteKeyRequestInfo.Params();
        // deleteKeyId comes from sendLockCmd's cmdId.
        params.setKeyId(deleteKeyId);
        requestInfo.setParams(params);

        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendDevInfoToLockCommand
     *
     * Method "set_dev_info" with uuid and pwdseed.
     */
    private void sendDevInfoToLockCommand() {
        SetDevInfoRequest request = new SetDevInfoRequest();
        request.setMethod("set_dev_info");
        request.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        
        SetDevInfoRequest.DevInfo params = new SetDevInfoRequest.DevInfo();
        // uuid comes from the public call and pwdseed from the seed stored by requestSeed; in mode
        // 39 this follows a successful synctime.
        params.setUuid(uuid);
        params.setPwdseed(deviceName);
        request.setParams(params);

        Logger2.tag(TAG).debug("发送 sendDevInfoToLockCommand 命令" + new Gson().toJson(request));
        String json = new Gson().toJson(request);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendGetBindStateCommand
     *
     * Method "get_bind_state" with empty params.
     */
    private void sendGetBindStateCommand() {
        CommonRequestInfo requestInfo = new CommonRequestInfo();
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        // The reply's data is uploaded by syncBindState only in mode 39.
        requestInfo.setMethod("get_bind_state");
        requestInfo.setParams(new CommonRequestInfo.Params());
        
        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendGetBlackNfcCommand
     *
     * Method "sync_key_list" with keyType "black_nfc".
     */
    private void sendGetBlackNfcCommand() {
        Logger2.tag(TAG).debug("sendGetBlackNFC");
        SyncKeyListRequestInfo requestInfo = new SyncKeyListRequestInfo();
        requestInfo.setMethod("sync_key_list");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        SyncKeyListRequestInfo.Params params = new SyncKeyListRequestInfo.Params();
        params.setKeyType("black_nfc");
        requestInfo.setParams(params);

        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendRequestConfigCommand
     *
     * Opcode 0x26; the config serial is taken from the command built.
     */
    private void sendRequestConfigCommand() {
        Logger2.tag(TAG).debug("发送 请求配置 命令");
        HashMap params = new HashMap();
        // Signed with lockMac and connectedAddress.
        byte[] cmd = BleCommandBuilder.buildNewProtocolSignedCommand(lockMac, connectedAddress, 0x26, params);
        
        // The serial is read from bytes 6 and 7 of the command just built, before it is written.
        configSerial = ByteUtils.packShortBE(cmd[6], cmd[7]);
        writeBytes(cmd);
    }

    /**
     * sendGetDevInfoCommand
     *
     * Method "get_dev_info" with empty params.
     */
    private void sendGetDevInfoCommand() {
        CommonRequestInfo requestInfo = new CommonRequestInfo();
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        // The reply goes to dispatchDevInfo in mode 15, to uploadVersionsToServer in mode 31 and
        // to requestSeed in every other mode.
        requestInfo.setMethod("get_dev_info");
        requestInfo.setParams(new CommonRequestInfo.Params());
         
        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendGetDevServerCommand
     *
     * Method "get_dev_server" with empty params.
     */
    private void sendGetDevServerCommand() {
        CommonRequestInfo requestInfo = new CommonRequestInfo();
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        // A successful reply is uploaded by handleDeviceServer, which then requests the server
        // time.
        requestInfo.setMethod("get_dev_server");
        requestInfo.setParams(new CommonRequestInfo.Params());
        
        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendGetFaceListCommand
     *
     * Method "sync_key_list" with keyType "face".
     */
    private void sendGetFaceListCommand() {
        Logger2.tag(TAG).debug("sendGetFaceListFromLockCommand");
        SyncKeyListRequestInfo requestInfo = new SyncKeyListRequestInfo();
        requestInfo.setMethod("sync_key_list");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        SyncKeyListRequestInfo.Params params = new SyncKeyListRequestInfo.Params();
        params.setKeyType("face");
        requestInfo.setParams(params);

        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendGetFingerPrintListCommand
     *
     * Method "sync_key_list" with keyType "fp".
     */
    private void sendGetFingerPrintListCommand() {
        Logger2.tag(TAG).debug("sendGetFingerPrintListFromLockCommand");
        SyncKeyListRequestInfo requestInfo = new SyncKeyListRequestInfo();
        requestInfo.setMethod("sync_key_list");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        SyncKeyListRequestInfo.Params params = new SyncKeyListRequestInfo.Params();
        params.setKeyType("fp");
        requestInfo.setParams(params);

        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendGetNfcListCommand
     *
     * Method "sync_key_list" with keyType "nfc".
     */
    private void sendGetNfcListCommand() {
        Logger2.tag(TAG).debug("sendGetNFC");
        SyncKeyListRequestInfo requestInfo = new SyncKeyListRequestInfo();
        requestInfo.setMethod("sync_key_list");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        SyncKeyListRequestInfo.Params params = new SyncKeyListRequestInfo.Params();
        params.setKeyType("nfc");
        requestInfo.setParams(params);

        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendGetNetInfoCommand
     *
     * Method "get_net_info" with empty params.
     */
    private void sendGetNetInfoCommand() {
        CommonRequestInfo requestInfo = new CommonRequestInfo();
        // Sent after set_sessionkey for Wi-Fi models. A success uploads the Wi-Fi info before the
        // action runs; a failure runs the action directly.
        requestInfo.setMethod("get_net_info");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        requestInfo.setParams(new CommonRequestInfo.Params());

        Logger2.tag(TAG).debug("sendGetNetInfo-------------requestInfo:" + new Gson().toJson(requestInfo));
        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendOtaQuitCommand
     *
     * Method "ota_quit" with empty params: asks the lock to leave firmware upgrade mode. Its reply
     * reaches handleOtaResponse in mode 38.
     */
    private void sendOtaQuitCommand() {
        CommonRequestInfo requestInfo = new CommonRequestInfo();
        requestInfo.setMethod("ota_quit");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        requestInfo.setParams(new CommonRequestInfo.Params());

        String json = new Gson().toJson(requestInfo);
        Logger2.tag(TAG).debug("sendOtaQuit-------------requestInfo:" + json);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendLongConnectCommand
     *
     * Method "set_lock_props" with is_ble_long_Connect_enable = true.
     */
    private void sendLongConnectCommand() {
        Logger2.tag(TAG).debug("请求长连接");
        SetLockPropsRequestInfo requestInfo = new SetLockPropsRequestInfo();
        // The reply is handled by handleSetLongLink and reaches bindCallback2.
        requestInfo.setMethod("set_lock_props");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        SetLockPropsRequestInfo.Params params = new SetLockPropsRequestInfo.Params();
        params.setIs_ble_long_Connect_enable(true);
        requestInfo.setParams(params);

        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendNbActivateCommand
     *
     * Reports the NB activation to the server; the result goes to the general
     * callback only in action mode 39.
     */
    private void sendNbActivateCommand() {
        ApiRequests.connectLockSuccess(deviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger2.tag(TAG).info("发送nb激活指令给服务器成功");
                // Only mode 39 reports this result; in other modes it is only logged.
                if (actionMode == 39 && generalCallback != null) {
                    generalCallback.onSuccess();
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                Logger2.tag(TAG).info("发送nb激活指令给服务器失败");
                if (actionMode == 39 && generalCallback != null) {
                    generalCallback.onError(statusCode, message);
                }
            }

            @Override
            public void onWrong(int statusCode, String message) {
                Logger2.tag(TAG).info("发送nb激活指令给服务器失败");
                if (actionMode == 39 && generalCallback != null) {
                    generalCallback.onError(statusCode, message);
                }
            }
        });
    }

    /**
     * notifyConnectionListener
     *
     * Asks the upgrade sender to query the lock.
     */
    private void notifyConnectionListener() {
        if (upgradeSender != null) {
            // Sent only when an upgrade helper exists; otherwise mode 37 does nothing.
            upgradeSender.sendQueryRequest(lockMac);
        }
    }

    /**
     * sendConfigCommand
     *
     * Sends the lock configuration command built from lockConfig.
     */
    private void sendConfigCommand() {
        Logger2.tag(TAG).debug("发送 请求配置 命令");
        // Built from lockConfig, which setLockConfig stores, and signed with lockMac and
        // connectedAddress.
        byte[] cmd = BleCommandBuilder.buildLockConfigCommand(lockConfig, lockMac, connectedAddress);
        writeBytes(cmd);
    }

    /**
     * sendUnlockCommand
     *
     * Method "blekey_open_lock"; the token is derived from the key token after its first 16 characters.
     */
    private void sendUnlockCommand() {
        Logger2.tag(TAG).debug("sendUnlockCommand------------" + bleKeyInfo);
        OpenLockRequestInfo requestInfo = new OpenLockRequestInfo();
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        requestInfo.setMethod("blekey_open_lock");
        OpenLockRequestInfo.Params params = new OpenLockRequestInfo.Params();
        
        // The first 16 characters of the decrypted token are skipped before the builder derives
        // the sent token, so the token must be at least 16 characters long.
        params.setToken(BleCommandBuilder.deriveNewProtocolBlekey(bleKeyInfo.getToken().substring(16))); 
        params.setKeyId(bleKeyInfo.getId());
        requestInfo.setParams(params);

        String json = new Gson().toJson(requestInfo);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), json));
    }

    /**
     * sendUpdateBleKeyCommand
     *
     * Sends the update-key command built from keyUpdateInfo.
     */
    private void sendUpdateBleKeyCommand() {
        byte[] cmd = BleCommandBuilder.buildUpdateBleKeyCommand(keyUpdateInfo, lockMac, connectedAddress);
        // Built from keyUpdateInfo and signed with lockMac and connectedAddress.
        writeBytes(cmd);
    }

    /**
     * setRoomInfo
     *
     * Outside action mode 41 a successful result continues with the bind state query.
     */
    private void setRoomInfo() {
        // Reached after the lock accepts set_room_info; it calls the server's deleteResource for
        // this device.
        ApiRequests.deleteResource(deviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger2.tag(TAG).info("set room info success");
                // Mode 39 continues the NB activation chain with get_bind_state; mode 41 ends here
                // and reports to roomInfoCallback.
                if (actionMode != 41) {
                    sendGetBindStateCommand();
                    return;
                }
                if (roomInfoCallback != null) {
                    roomInfoCallback.onSuccess("set room info success");
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                Logger2.tag(TAG).info("set room info error");
                if (roomInfoCallback != null) {
                    roomInfoCallback.onError(statusCode, message);
                }
                if (generalCallback != null) {
                    generalCallback.onError(statusCode, message);
                }
            }

            @Override
            public void onWrong(int statusCode, String message) {
                Logger2.tag(TAG).info("set room info wrong");
                if (roomInfoCallback != null) {
                    roomInfoCallback.onError(statusCode, message);
                }
                if (generalCallback != null) {
                    generalCallback.onError(statusCode, message);
                }
            }
        });
    }

    public String networkKey;

    private int keyState;
    /**
     * Device that connectGattDelayed connects to; that method returns early while it is null.
     */
    private BluetoothDevice targetDevice;
    private boolean isBatch;
    private String wifiPassword;

    /**
     * Used by modes 21, 23, 43 and 45. Without a connection it reports a disconnect progress to
     * the fingerprint and face callbacks and returns.
     */
    private void notifyDisconnected(){

        if(gatt == null){

            if(fpCallback != null){
                fpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
            }

            if(faceCallback != null){
                faceCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
            }


            return;
        }

        if(ackHandler != null) {
            throw null;
        }
    }

    /**
     * Mode 36 start: hands the session key and the challenge hex of the current session to the
     * pass-through manager, then starts it.
     */
    private void reportLockInfo() {

        if(null != authHandler ) {
            authHandler.updateSession(lockMac, connectedAddress);
            authHandler.start();
        }
    }

    /**
     * Only a failure is reported; a code of 0 returns without any callback.
     */
    private void handleFaceUpdate(BasePayload payload) {
        Logger2.forTag("LKBleManager").debug("handleFaceUpdateResult" + payload);

        if(payload.getCode() == 0) {
            return;
        }

        if(faceCallback != null) {
            faceCallback.onError(Constants.YD_BLE_PROGRESS_CODE_UPDATE_FACE_FAIL, ErrorMessages.getErrorMessage(payload.getCode(), "更新人脸失败"));
        }
    }

    private void handleLockEvent(BasePayload payload) {

        if(ackHandler != null) {
           throw null;
        }
    }


    /**
     * Lazy singleton with double-checked locking on the class object; with the constructor private
     * this is the only source of instances.
     */
    public static CommandSender getInstance() {
        if (instance == null) {
            synchronized (CommandSender.class) {
                if (instance == null) {
                    instance = new CommandSender();
                }
            }
        }
        return instance;
    }

    /**
     * Failures are reported as 6045; a code of 0 returns without any callback.
     */
    private void handleFingerUpdate(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleFingerUpdateResult" + payload);

        if(payload.getCode() == 0) {
            return;
        }

        if(fpCallback != null) {
            fpCallback.onError(6045, ErrorMessages.getErrorMessage(payload.getCode(), "更新指纹失败"));
        }
    }

    /**
     * A failed reply goes straight to batteryCallback. A success uploads the reply data as JSON
     * and reports 6048 with the raw data only once the upload succeeds, or 6049 when it fails.
     * batteryCallback is used without null checks, so battery modes must set it.
     */
    private void handleGetBattery(BasePayload payload) {
        Logger2.forTag("LKBleManager").debug("handleGetBattery" + payload.getData());

        if(payload.getCode() != 0) {
            batteryCallback.onError(Constants.YD_BLE_ERROR_CODE_SYNC_BATTERY_FAIL, ErrorMessages.getErrorMessage(payload.getCode(), "获取电量失败"));
            return;
        }

        GetBatteryResponse data = new Gson().fromJson(payload.getData(), GetBatteryResponse.class);

        Logger2.forTag("LKBleManager").debug("handleGetBattery response: " + new Gson().fromJson(payload.getData(), JsonObject.class));
        ApiRequests.uploadJsonData(deviceId, new Gson().fromJson(payload.getData(), JsonObject.class), new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Logger2.forTag("LKBleManager").debug("uploadBattery-----onSuccess");
                batteryCallback.onSuccess(6048, payload.getData());
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Logger2.forTag("LKBleManager").debug("uploadBattery-----error");
                batteryCallback.onError(6049, errMessage);
            }

            @Override
            public void onWrong(int wrongCode, String message) {
                batteryCallback.onError(6049, message);
            }
        });


    }

    private void handleSetRoomInfo(BasePayload payload) {

        // generalCallback is called here without a null check; a success goes on to the server
        // step in setRoomInfo.
        if(payload.getCode() != 0){
            generalCallback.onError(payload.getCode(), ErrorMessages.getErrorMessage(payload.getCode(), "设置房源信息出错"));
            return;
        }

        this.setRoomInfo();
    }



    /**
     * Reports an unlock reply: mode 28 reports to bindCallback, other modes to generalCallback,
     * which is then cleared so a later reply is not reported twice. Every outcome uploads a
     * connection log, type 1 on success and type 2 on failure.
     */
    private void handleOpenLock(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleOpenLock" + payload);

        if(payload.getCode() == 0) {
            // 28: offline open
            if(actionMode == 28){
                if(bindCallback != null) {
                    bindCallback.onSuccess("离线开门成功");
                    bindCallback = null;
                }

            }else  {
                if(generalCallback != null) {
                    generalCallback.onSuccess(Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS, "开锁成功");
                }
                generalCallback = null;
            }

            // Records that the lock opened, so later disconnect and scan-timeout logs for this
            // open are not uploaded.
            bindInProgress = true;

            uploadLog("connectionLog - open lock success",1,"开锁成功","open lock success -- onSuccess","open lock success -- onError ","open lock success -- onWrong ");

            return;
        }

        int errCode = 1;

        // 16409 maps to ACCESS_TOKEN_INVALID and starts a key refetch, so the next attempt may use
        // a fresh key; any other failure is reported as 1.
        if(payload.getCode() == 16409) {
            errCode = Constants.YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID;
            fetchKeyFromServer();
        }

        uploadLog("connectionLog - connect success, open lock fail",2,"errCode:" + errCode,"connect success, open lock fail -- onSuccess","connect success, open lock fail -- onError ","connect success, open lock fail -- onWrong ");

        if(actionMode == 28) {
            // bindCallback is called here without a null check.
            bindCallback.onError(5034,  "离线开门失败：" + errCode);
        } else {
            if(generalCallback != null) {
                Logger2.forTag("LKBleManager").debug("开锁失败，开始回调");
                generalCallback.onError(errCode, "开锁失败");
            }

            generalCallback = null;
        }
    }


    /**
     * Mode 37 forwards every OTA reply to upgradeSender; mode 38 treats the reply as the cancel
     * result; other modes ignore OTA replies.
     */
    private void handleOtaResponse(BasePayload payload) {
        Logger2.forTag("LKBleManager").debug("handle ota response action mode: " + actionMode + ", callback: " + upgradeSender);

        if(actionMode == 37) {
            if(upgradeSender != null) {
               upgradeSender.onDeviceResponse(payload);
            }
        }else if(actionMode == 38){

            if(cancelOtaCallback == null){
                return;
            }

            if(payload.getCode() == 0){
                cancelOtaCallback.onSuccess("canceling the firmware upgrade succeeded");
            }else {
                cancelOtaCallback.onError(6104, "failed to cancel the firmware upgrade.");
            }
        }
    }

    private void handleSetLongLink(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleSetLongLink" + payload);

        // Both outcomes go to the callback closeLock stored.
        if(payload.getCode() != 0) {
            // bindCallback2 is called here without a null check, unlike the success branch.
            bindCallback2.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, ErrorMessages.getErrorMessage(payload.getCode(), "设置长连接失败"));
            return;
        }

        if(bindCallback2 != null) {
            bindCallback2.onSuccess( "设置长连接成功");
        }
    }

    /**
     * Adds one get_event package of hex records to historyRecords and either finishes the read or
     * asks for the next package after the newest time seen. historyCallback is used without null
     * checks.
     */
    private void handleSyncHistoryEvents(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleSyncHistoryEvents" + payload);
        if(payload.getCode() != 0 ) {
            historyCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED, "上传历史记录失败");
            return;
        }

        // Null or empty data counts as a failed read.
        if(TextUtils.isEmpty(payload.getData())) {
            historyCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED, "上传历史记录失败");
            return;
        }

        GetHistoryResponse response = new GetHistoryResponse();

        try {
            JSONArray array = new JSONArray(payload.getData());
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add((String) array.get(i)); // 获取字符串的数组值
            }

            response.setData(list);
        } catch (JSONException e) {
            Logger2.forTag("LKBleManager").debug("JSONException");
        }

        List<String> dataBuff = response.getData();

        // Records add up across packages; queryHistory and queryHistoryByTime clear the list
        // before a new read.
        historyRecords.addAll(dataBuff);

       // a short package means the last one has arrived
       if(dataBuff.size() <  maxConnectRetries) {

            Logger2.forTag("LKBleManager").debug("全部完成，最后一个包的长度"+ dataBuff.size());

           // Only mode 6 reports the read stage before the upload starts.
           if(actionMode == 6){
               if(historyCallback != null) {
                   historyCallback.onStage(Constants.YD_BLE_ERROR_CODE_SUCCESS, "同步历史记录成功");
               }
           }

           uploadHistory();

        } else {

            long currentTime = 0;

            // the last 8 hex digits of each record hold its time
            for(int i = 0; i < historyRecords.size(); i++) {
                String st = historyRecords.get(i).substring(historyRecords.get(i).length() - 8);
                long value=Long.parseLong(st,16);

                // Records with times 100, 250 and 180 give currentTime 250, so the next request
                // asks for events after 250.
                if(currentTime < value) {
                    currentTime = value;
                }

            }


            Logger2.forTag("LKBleManager").debug("本次大包同步完成，再请求下个大包,currentTime" + currentTime);

            long time = currentTime;
            // The next get_event is posted 300 ms later on the main handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestHistoryEvents(time);
                }
            }, 300);
        }
    }

    /**
     * Adds one sync_key_list package of fp, face or pwd keys to its list and uploads the list once
     * the last package arrives.
     */
    private void handleSyncKeyList(BasePayload payload) {

        Logger2.forTag("LKBleManager").debug("handleSyncKeyList" + payload);

        SyncKeyListResponse listResponse = new Gson().fromJson(payload.getData(), SyncKeyListResponse.class);

        String keyType = listResponse.getKeyType();

        // A failure is handed to handleSyncError; when no callback is set for that key type,
        // processing continues with this package.
        if(payload.getCode() != 0) {

            if(this.handleSyncError(payload.getCode(), keyType, null)) {
                return;
            }
        }

        String packageInfo = listResponse.getPackageInfo();

        if(TextUtils.isEmpty(packageInfo)) {

            if(this.handleSyncError(payload.getCode(), keyType, null)) {
                return;
            }
        }

        // packageInfo reads "total-serial": "3-1" starts a new list, "3-2" appends and "3-3"
        // appends and uploads.
        String[] items = packageInfo.split("-");

        int totalSize = Integer.parseInt(items[0]);
        int packageSize = Integer.parseInt(items[1]);

        if(Objects.equals(keyType, "fp")) {
            if(packageSize == 1) {
                fingerLists.clear();
            }

            // A total of 0 means the lock holds no keys of this type, so the list is emptied and,
            // since any serial is at least 0, an empty list is uploaded.
            if(totalSize != 0) {
                fingerLists.addAll(listResponse.getList());
            } else {
                fingerLists.clear();
            }
        } else if(Objects.equals(keyType, "face")) {
            if(packageSize == 1) {
                faceIds.clear();
            }

            if(totalSize != 0) {
                faceIds.addAll(listResponse.getList());
            } else {
                faceIds.clear();
            }
        } else if(Objects.equals(keyType, "pwd")) {
            if(packageSize == 1) {
                mTimeLists.clear();
            }
            if(totalSize != 0) {
                mTimeLists.addAll(listResponse.getList());
            } else {
                mTimeLists.clear();
            }
        }

        // all packages received
        if(packageSize >= totalSize) {

            if(Objects.equals(keyType, "fp")) {
                uploadFingerList();

            } else if(Objects.equals(keyType, "face")) {
                uploadFaceList();

            } else if(Objects.equals(keyType, "pwd")) {
                this.syncPwdListToServer();
            }
        }
    }

    /**
     * On success reports the update to the server by key id, with operateMode 1 mapping to
     * operation 5, 2 to 4 and anything else to 3. passwordInfo must be set and deviceId must be
     * numeric; failures go to operatePwdCallback.
     */
    private void handleUpdatePwd(BasePayload payload) {
        Logger2.forTag("LKBleManager").debug("handleUpdatePwd" + payload);

        if (payload.getCode() == 0){
            OptKeyResponse response = new Gson().fromJson(payload.getData(), OptKeyResponse.class);
            SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
            requestInfo.setDeviceId(Integer.parseInt(deviceId));
            requestInfo.setName(passwordInfo.getName());
            if (operateMode == 1) {
                requestInfo.setOperation(5);
            } else if (operateMode == 2) {
                requestInfo.setOperation(4);
            } else {
                requestInfo.setOperation(3);
            }
            requestInfo.setPasswordId(response.getKeyId());

            if (passwordInfo.getPermission() != null) {
                requestInfo.setPermission(passwordInfo.getPermission());
            }
            if (passwordInfo.getBack_rent_remind() != null) {
                requestInfo.setBack_rent_remind(passwordInfo.getBack_rent_remind());
            }
            if (passwordInfo.getPeriodLimit() != null) {
                requestInfo.setPeriodLimit(passwordInfo.getPeriodLimit());
            }
            synchronizePwdById(requestInfo, 4);
        }else {
            if (operatePwdCallback != null) {
                operatePwdCallback.onError(Constants.YD_BLE_PROGRESS_CODE_UPDATE_PWD_FAIl, ErrorMessages.getErrorMessage(payload.getCode(), "密码更新失败"));
            }
        }
    }

    /**
     * First step of mode 39: fetches the network link info array and writes it to the lock as
     * set_net_link_info. A null or empty array stops the chain without any callback.
     */
    private void requestKeyList() {


        ApiRequests.fetchJsonArray(deviceId, new HttpInterface.NetCallback<JsonArray>() {
            @Override
            public void onSuccess(JsonArray jsonArray) {
                if(jsonArray != null && jsonArray.size() > 0) {
                    setNetLinkInfo(jsonArray);
                }
            }


            @Override
            public void onError(int errCode, String errMessage) {
                if(actionMode == 39) {
                    if(generalCallback != null) {
                        generalCallback.onError(errCode, errMessage);
                    }
                }
            }

            @Override
            public void onWrong(int wrongCode, String message) {
                if(actionMode == 39) {

                    if(generalCallback != null) {
                        generalCallback.onError(wrongCode, message);
                    }
                }
            };
        });
    }

    /**
     * Gets the server time and sends synctime to the lock; a null body does nothing. Failures go
     * to generalCallback in mode 39 and, without a null check, to actionCallback as 6051 in every
     * other mode.
     */
    private void requestServerTime() {

        ApiRequests.fetchOpenDoorHistoryAll(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo data) {
                if(data != null) {
                    long serverTime = data.getTime();
                    Logger2.forTag("LKBleManager").debug("从服务器获取时间成功" + serverTime);
                    syncTime(serverTime);
                }

            }

            @Override
            public void onError(int errCode, String errMessage) {

                if(actionMode == 39) {
                    if(generalCallback != null) {
                        generalCallback.onError(errCode, errMessage);
                    }

                    return;
                }

                actionCallback.onError(6051, errMessage);

            }

            @Override
            public void onWrong(int wrongCode, String message) {
                if(actionMode == 39) {
                    if(generalCallback != null) {
                        generalCallback.onError(wrongCode, message);
                    }

                    return;
                }

                actionCallback.onError(6051, message);

            }

        });
    }

    /**
     * Drops the local key from the store and the disk cache, asks the server for a fresh key,
     * decrypts and saves it, then resumes the open on the same connection or scans for bleMac.
     */
    private void resetBleKey() {

        bleKeyInfo = null;

        bleKeyStore.removeBleKey(uuid);
        DiskCache cache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        if(cache !=null) {
            BleKeyInfo keyInfo = (BleKeyInfo) cache.getObject(uuid);

            if(keyInfo != null) {
                cache.remove(uuid);
            }

        }

        Logger2.forTag("LKBleManager").debug("从服务器上没有获取到蓝牙钥匙，开始reset");

        ApiRequests.fetchBleKeyInfo(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
            @Override
            public void onSuccess(BleKeyInfo data) {

                Logger2.forTag("LKBleManager").debug("reset bleKey 成功:");


                try {

                    String token = AesUtil.decrypt(data.getToken(), secretKey);
                    data.setToken(token);

                    String aesSecret = AesUtil.decrypt(data.getAesSecret(), secretKey);
                    data.setAesSecret(aesSecret);

                    bleKeyInfo = data;
                    bleKeyStore.saveBleKey(data);

                    // dispatchAction(1) resumes the open only when the open link is to bleMac; a
                    // link to another device is dropped and a scan started.
                    if(gatt != null && connected) {
                        Logger2.forTag("LKBleManager").debug("start connect Gatt, mCurGatt is connected");

                        boolean sameDevice = CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac);

                        if(sameDevice) {
                            dispatchAction(1);
                        }else {
                            if(gatt != null){
                                disconnectGatt();
                                needReconnect = true;
                            }
                            startScanTask();
                        }
                    }else {
                        Logger2.forTag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                        startScanTask();

                        needReconnect = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                // Only the failure paths report; a decrypt failure on success is only printed.
                if(generalCallback != null) {
                    generalCallback.onError(errCode, errMessage);
                }
                Logger2.forTag("LKBleManager").debug(errMessage);

            }

            @Override
            public void onWrong(int wrongCode, String message) {
                if(generalCallback != null) {
                    generalCallback.onError(wrongCode, message);
                }
                Logger2.forTag("LKBleManager").debug(message);

            }

        });
    }


    /**
     * Opens a connection to targetDevice's address 50 ms later on the main handler.
     */
    private void connectGattDelayed() {
        if(targetDevice == null) {
            return;
        }

        final BluetoothDevice remoteDevice =
                bluetoothAdapter.getRemoteDevice(targetDevice.getAddress());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatt = connectGatt(remoteDevice);
            }
        }, 50);
    }



    /**
     * Builds batch_opt_key from batchKeyInfo and keeps the request, so handleBatchOptKey can send
     * the same params to the server once the lock confirms.
     */
    private void sendBatchOptKeyCommand() {


        Logger2.forTag("LKBleManager").debug("sendGetFingerPrintListFromLockCommand");

        BatchOptKeyRequestInfo request = new BatchOptKeyRequestInfo();
        request.setMethod("batch_opt_key");

        request.setReqid( com.norbetro.ydbleapi.request.RequestIdGenerator.getInstance().nextRequestId());

        BatchOptKeyRequestInfo.Params params = new BatchOptKeyRequestInfo.Params();

        if(batchKeyInfo.getPermission() != null) {
            params.setPermission(batchKeyInfo.getPermission());
        }

        if(batchKeyInfo.getBackRentRemind() != null) {
            // Only 2 maps to true for remind and freeze; a null leaves the field unset.
            params.setBackRentRemind(batchKeyInfo.getBackRentRemind() == 2);
        }

        if(batchKeyInfo.getIsFreeze() != null) {
            params.setIsFreeze(batchKeyInfo.getIsFreeze() == 2);
        }

        if(batchKeyInfo.getKeyIdCnt() != null) {
            params.setKeyIdCnt(batchKeyInfo.getKeyIdCnt());
        }

        // The key id list is copied even when null.
        params.setKeyIdList(batchKeyInfo.getKeyIdList());

        if(batchKeyInfo.getKeyType() != null) {
            params.setKeyType(batchKeyInfo.getKeyType());
        }

        if(batchKeyInfo.getOption() != null) {
            params.setOption(batchKeyInfo.getOption());
        }

        if(batchKeyInfo.getState() != null) {
            params.setState(batchKeyInfo.getState());
        }

        request.setParams(params);

        batchKeyRequest = request;

        Gson gson = new Gson();
        String payload = gson.toJson(request);

        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), payload));

    }

    /**
     * Mode 11 battery query; the reply is uploaded and reported by handleGetBattery.
     */
    private void sendBatteryCommand() {
        GetBatteryRequestInfo info = new GetBatteryRequestInfo();
        info.setMethod("get_battery");
        info.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        GetBatteryRequestInfo.Params p = new GetBatteryRequestInfo.Params();
        info.setParams(p);
        Logger2.get("LKBleManager").debug("sendBatteryCommand-------------requestInfo:" + new Gson().toJson(info));
        writeBytes(BleCommandBuilder.encodeEchoCbor(this.lockMac.getBytes(), new Gson().toJson(info)));
    }

    /**
     * Requests a larger ATT MTU on API 21 and later. A value of 20 or less, an older API or no
     * connection returns false with no request; the granted size arrives in onMtuChanged, which
     * sets mtuPayload.
     */
    public boolean setMtu(int mtu) {
        Logger2.get("LKBleManager").debug("setMTU " + mtu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mtu > 20 && this.gatt != null) {
            boolean ret = this.gatt.requestMtu(mtu);
            Logger2.get("LKBleManager").debug("requestMTU " + mtu + " ret=" + ret);
            return ret;
        } else {
            return false;
        }
    }


    /**
     * Picks what to connect to after a scan window.
     */
    private void checkScanResult() {

        Logger2.get("LKBleManager").debug("checkScanResult()---------mIsScanBluetoothDevice:" + this.deviceFound);
        // Target mode: connects only when onLeScan saw bleMac; otherwise the timer keeps scanning
        // until the 30-second timeout.
        if (this.batteryQuery) {
            if (this.connectingDevice != null) {
                stopScanTask();
                // The connection is opened 50 ms after the scan task stops, on the main handler.
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        gatt = connectGatt(connectingDevice);
                    }
                }, 50L);
            }
        } else {
            // Nearest mode: the strongest collected DingDing device is used; with none collected
            // scanning continues.
            final BluetoothDevice device = findStrongestDevice();
            if (device != null) {
                stopScanTask();
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        gatt = connectGatt(device);
                    }
                }, 50L);
            } else {
                Logger2.get("LKBleManager").debug("not found device");
            }
        }
    }

    private void setActionMode(int mode) {
        Logger2.get("LKBleManager").info("setActionMode: " + mode);
        this.actionMode = mode;
    }

    private void handleCancelAddNfc(BasePayload response) {
        Logger2.get("LKBleManager").debug("handleCancelAddNFC:" + response.getData());
        int code = response.getCode();
        if (code != 0) {
            // generalCallback is used without a null check; success reports 6066 with the reply
            // data.
            this.generalCallback.onError(response.getCode(), "取消添加NFC失败");
        } else {
            this.generalCallback.onSuccess(6066, response.getData());
        }
    }

    private void handleConfigWifi(BasePayload response) {
        Logger2.get("LKBleManager").debug("handleConfigWifi:" + response.getData());
        int code = response.getCode();
        if (code != 0) {
            // generalCallback is used without a null check; success reports 6065 with the reply
            // data.
            this.generalCallback.onError(response.getCode(), "配网失败");
        } else {
            this.generalCallback.onSuccess(6065, response.getData());
        }
    }

    /**
     * Mode 15: reads the lock's device info so upgradeSender can check versions, reusing a link to
     * bleMac or scanning for it.
     */
    void getFirmwareInfo() {
        Logger2.get("LKBleManager").debug("开始取设备固件信息");
        setActionMode(15);
        mFetchingFirmware = true;
        try {
            if (this.gatt != null && this.connected) {
                Logger2.get("LKBleManager").debug("getFirmwareInfo start connect Gatt, mCurGatt has connected");
                Logger2.get("LKBleManager").debug("getFirmwareInfo mBleMac" + bleMac);
                Logger2.get("LKBleManager").debug("getFirmwareInfo mBleMac" + bluetoothDevice.getAddress());
                if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                    dispatchAction(15);
                } else {
                    if (this.gatt != null) {
                        // With the flag cleared, a mode 15 failure reported while switching
                        // devices is not forwarded to upgradeSender.
                        mFetchingFirmware = false;
                        disconnectGatt();
                    }
                    this.needReconnect = true;

                    startScanTask();

                }
            } else {
                Logger2.get("LKBleManager").debug("getFirmwareInfo start connect Gatt, mCurGatt is null");
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.get("LKBleManager").debug("upgradeMasterControl get bluetoothdevice failed");
        }

    }

    /**
     * On success reports the deletion as operation 2 to the server by key id; failures go to
     * operatePwdCallback. deviceId must be numeric.
     */
    private void handleDeletePwd(BasePayload response) {
        Logger2.get("LKBleManager").debug("handleDeletePwd" + response);
        int code = response.getCode();
        if (code == 0) {
            OptKeyResponse info = new Gson().fromJson(response.getData(), OptKeyResponse.class);
            int deviceId = Integer.parseInt(this.deviceId);
            int op = 2;
            int passwordId = info.getKeyId();
            SyncPwdByIdRequestInfo requestInfo = new SyncPwdByIdRequestInfo();
            requestInfo.setDeviceId(deviceId);
            requestInfo.setOperation(op);
            requestInfo.setPasswordId(passwordId);
            this.synchronizePwdById(requestInfo, 3);
        } else if (this.operatePwdCallback != null) {
            this.operatePwdCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DELETE_PWD_FAIl, ErrorMessages.getErrorMessage(response.getCode(), "密码删除失败"));
        }
    }

    /**
     * Routes one decoded lock response and always returns 0. In action mode 36, when the
     * pass-through manager exists and reports ready, every method except those of the session
     * set-up goes to that manager and skips the switch below. When it is not ready, the response falls
     * through to the normal handlers.
     */
    private int dispatchPayload2(BasePayload response, byte[] payload) {
        Logger2.get("LKBleManager").info("mainThreadReceiveData" + response.toString());
        if (this.actionMode == 36 && this.authHandler != null) {
            boolean result = false;
            String method = response.getMethod();
            // session set-up responses (key exchange, a Wi-Fi model's net info) are never handed to the pass-through manager
            boolean keyExchange = Objects.equals(method, "get_challengekey") || Objects.equals(method, "set_sessionkey") || Objects.equals(method, "get_net_info");
            if (!keyExchange && this.authHandler.isReady()) {
                result = true;
            } else {
                Logger2.get("LKBleManager").info("CEN 定位问题1");
            }

            if (result) {
                Logger2.get("LKBleManager").info("CEN 定位问题2");
                authHandler.handleLockResponse(response, payload);
                return 0;
            }
        }

        Logger2.get("LKBleManager").info("CEN 定位问题3");

        String method = response.getMethod();
        switch (method) {
            case "add_pwd":
                this.handleAddPwd(response);
                break;
            case "update_pwd":
                this.handleUpdatePwd(response);
                break;
            case "delete_pwd":
                this.handleDeletePwd(response);
                break;
            case "batch_opt_key":
                this.handleBatchOptKey(response);
                break;
            case "blekey_open_lock":
                this.handleOpenLock(response);
                break;
            case "ota_start":
            case "ota_ready":
            case "ota_update":
            case "ota_end":
            case "ota_query":
            case "ota_quit":
                this.handleOtaResponse(response);
                break;
            case "set_room_info":
                this.handleSetRoomInfo(response);
                break;
            case "get_battery":
                this.handleGetBattery(response);
                break;
            case "add_blekey":
                this.handleAddBleKey(response);
                break;
            case "delete_blekey":
                this.handleDeleteBleKey(response);
                break;
            case "add_nfc":
            case "add_fp":
            case "add_face":
                // Replies to add_nfc, add_fp and add_face are only logged here; generalCallback is
                // told by handleAddKeyResult when a BasePayloadDeviceActive message arrives.
                Logger2.get("LKBleManager").info("近场通信设备回复，app处理");
                break;
            case "cancel_nfc":
                this.handleCancelAddNfc(response);
                break;
            case "config_wifi":
                this.handleConfigWifi(response);
                break;
            case "delete_finger":
                this.handleFingerDeleteResult(response);
                break;
            case "update_finger":
                this.handleFingerUpdate(response);

                break;
            case "delete_face":
                this.handleFaceDeleteResult(response);
                break;
            case "update_face":
                this.handleFaceUpdate(response);
                break;
            case "sync_key_list":
                // NFC modes 35 and 48 use the overload that parses lists of strings.
                if (this.actionMode != 35 && this.actionMode != 48) {
                    this.handleSyncKeyList(response);
                } else {
                    this.handleSyncKeyList(response, payload);
                }
                break;
            case "get_event":
                this.handleSyncHistoryEvents(response);
                break;
            case "set_key_opt_result":
                Log.d("LKBleManager", "method: " + response.getMethod() + ", isPassThrough:" + (this.actionMode == 36));
                // In mode 36 the reply goes to the pass-through manager; modes 50 and 52 to 54
                // drop it, and other modes pass it to handleLockEvent.
                if (this.actionMode == 36) {
                    this.dispatchPayload(response, payload);
                } else if (this.actionMode != 52 && this.actionMode != 53 && this.actionMode != 54 && this.actionMode != 50) {
                    this.handleLockEvent(response);
                }
                break;
            case "get_key_opt_result":
            case "face_template_check":
            case "face_template_data":
            case "finger_template_check":
            case "finger_template_data":
            case "audio_file_check":
            case "audio_file_data":
            case "get_audio_update_result":
                Logger2.get("LKBleManager").info("CEN 定位问题4" + "method: " + response.getMethod() + ", isPassThrough:" + (this.actionMode == 36));
                Log.d("LKBleManager", "method: " + response.getMethod() + ", isPassThrough:" + (this.actionMode == 36));
                if (this.actionMode == 36) {
                    this.dispatchPayload(response, payload);
                } else {
                    this.handleLockEvent(response);
                }
                break;
            case "get_dev_server":
                BasePayload data = response;
                if (data.getCode() == 0) {
                    GetDeviceServerResponse deviceServer = new Gson().fromJson(data.getData(), GetDeviceServerResponse.class);
                    this.handleDeviceServer(deviceServer);
                } else if (this.generalCallback != null) {
                    this.generalCallback.onError(data.getCode(), "获取门锁服务错误");
                }
                break;
            case "get_dev_info":
                BasePayload payload2 = response;
                if (payload2.getCode() == 0) {
                    DevInfoResponse info = new Gson().fromJson(payload2.getData(), DevInfoResponse.class);
                    // One reply serves three flows: the OTA version check, the version upload and
                    // the NB activation seed.
                    if (this.actionMode == 15) {
                        this.dispatchDevInfo(info);
                    } else if (this.actionMode == 31) {
                        this.uploadVersionsToServer(info);
                    } else {
                        this.requestSeed(info);
                    }
                } else if (this.generalCallback != null) {
                    this.generalCallback.onError(payload2.getCode(), "获取门锁设备信息错误");
                }
                break;
            case "get_net_info":
                if (response.getCode() == 0) {
                    // Either way the stored action runs next; on success only after the Wi-Fi info
                    // is uploaded.
                    this.configWifi(response.getData());
                } else {
                    this.dispatchAction(actionMode);
                }
                break;
            case "set_lock_props":
                this.handleSetLongLink(response);
                break;
            case "get_bind_state":
                if (response.getCode() == 0) {
                    // Only mode 39 uses the bind state; other modes ignore a successful reply.
                    if (this.actionMode == 39) {
                        this.syncBindState(new Gson().fromJson(response.getData(), GetBindStateResponse.class));
                    }
                } else {
                    this.generalCallback.onError(response.getCode(), "获取门锁绑定状态错误");
                }
                break;
            case "synctime":
                if (response.getCode() == 0) {
                    Log.d("LKBleManager", "mainThreadReceiveData: " + "同步时间完成 " + response.getMethod());
                    if (this.actionMode == 39) {
                        // In mode 39 a successful time sync continues the activation chain with
                        // set_dev_info.
                        this.sendDevInfoToLockCommand();
                    } else if (this.actionMode == 19) {
                        Logger2.get("LKBleManager").info("同步服务器时间到锁成功");
                        if (this.actionCallback != null) {
                            this.actionCallback.onSuccess("同步服务器时间到锁成功");
                        }
                    }
                } else if (this.actionMode == 39) {
                    if (this.generalCallback != null) {
                        this.generalCallback.onError(response.getCode(), "门锁同步时间错误");
                    }
                } else if (this.actionMode == 19 && this.actionCallback != null) {
                    this.actionCallback.onError(6051, "同步时间失败");
                }
                break;
            case "set_dev_info":
                if (response.getCode() == 0) {
                    if (this.actionMode == 39) {
                        // fetchRoomInfo(true) falls back to get_bind_state when the server has no
                        // room info.
                        this.fetchRoomInfo(true);
                    }
                } else {
                    this.generalCallback.onError(response.getCode(), "设置门锁设备信息错误");
                }
                break;
            case "set_sessionkey":
                // A failed set_sessionkey fires no callback and does not run the action.
                if (response.getCode() == 0) {
                    // errorMessage holds the model passed to addLock.
                    if (CommonUtils.containsSubstring(Constants.SUPPORT_WIFI_MODEL_ARR, this.errorMessage)) {
                        // aesKey is cleared so receiveData decodes later replies with the session
                        // key in lockMac.
                        this.aesKey = null;
                        this.sendGetNetInfoCommand();
                    } else {
                        this.aesKey = null;
                        this.dispatchAction(actionMode);
                    }
                }
                break;
            case "set_net_link_info":
                if (response.getCode() == 0) {
                    if (this.actionMode == 39) {
                        this.sendGetDevInfoCommand();
                    }
                } else {
                    this.generalCallback.onError(response.getCode(), "门锁设置mqtt通信信息错误");
                }
                break;
            case "get_challengekey":
                if (response.getCode() == 0) {
                    // The challenge key arrives in Base64; its hex form becomes connectedAddress
                    // and is sent to the server for the session key.
                    GetChallengeCodeResponse challengeKeyInfo = new Gson().fromJson(response.getData(), GetChallengeCodeResponse.class);
                    Log.d("LKBleManager", "mainThreadReceiveData: " + challengeKeyInfo.getChallengekey());
                    String challengekey = challengeKeyInfo.getChallengekey();
                    byte[] decoded64Key = Base64.decode(challengekey, Base64.DEFAULT);
                    this.connectedAddress = HexUtil.toHex(decoded64Key);
                    Log.d("LKBleManager", "changeCode: " + this.connectedAddress);
                    this.getSessionKeyFromServer(1, this.connectedAddress);
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Returns the collected device with the highest RSSI, keeping the earlier one on ties, so -70,
     * -60, -60 gives the first -60 device. An empty list returns null.
     */
    private BluetoothDevice findStrongestDevice() {
        if (this.scanResults != null && this.scanResults.size() != 0) {
            int maxRssi = (this.scanResults.get(0)).getRssi();
            BluetoothDevice strongestDevice = (this.scanResults.get(0)).getBleDevice();

            for (ScanDeviceInfo item : this.scanResults) {
                if (maxRssi < item.getRssi()) {
                    maxRssi = item.getRssi();
                    strongestDevice = item.getBleDevice();
                }
            }

            Logger2.get("LKBleManager").debug("Max rssi device is:" + strongestDevice);
            return strongestDevice;
        } else {
            Logger2.get("LKBleManager").debug("mScanDeviceList is null");
            return null;
        }
    }
    public String lockName;

    /**
     * 发送下一条指令
     *
     * @return 0
     */
    private int sendNextRequest() {
        Logger2.getLogger("LKBleManager").info("doSendReq mActionMode:" + actionMode);
        int mode = actionMode;
        // Mode 29 reads the battery characteristic directly and needs no session.
        if (mode == 29) {
            if (batteryCallback != null) {
                readBatteryLevel();
            }
            return 0;
        }
        // Cases that build lastResponseBytes break out to the write at the end. Cases that hand
        // off to dispatchAction return without writing. The default also falls through to
        // the write, sending whatever lastResponseBytes already holds.
        switch (mode) {
            case 1:
                dispatchAction(1);
                return 0;
            case 2:
                // Mode 2 writes a ping built by BleCommandBuilder, with no session exchange.
                lastResponseBytes = BleCommandBuilder.buildPingCommand();
                break;
            case 3:
                Logger2.getLogger("LKBleManager").info("YD_BLE_MODE_MANAGER_PWD_UPLOAD");
                dispatchAction(3);
                return 0;
            case 4:
                dispatchAction(4);
                return 0;
            case 5:
                dispatchAction(5);
                return 0;
            case 6:
                Logger2.getLogger("LKBleManager").info("服务器最新历史记录时间 mHistoryLatestTime is: " + historyLatestTime);
                dispatchAction(6);
                return 0;
            case 7:
                Logger2.getLogger("LKBleManager").info("构建配置请求");
                // Mode 7 writes a plain command from BleCommandBuilder, with no session exchange.
                lastResponseBytes = BleCommandBuilder.buildSimpleCommand(1);
                break;
            case 10:
                lastResponseBytes = BleCommandBuilder.buildSyncBleKeyIdsCommand(indexList, uuid, keyCacheName);
                break;
            case 11:
                dispatchAction(11);
                return 0;
            case 12:
                Logger2.getLogger("LKBleManager").info("开始暗绑");
                // Mode 12 asks the server whether a dark bind exists; when not bound, the
                // decrypted auth token and the server time go to the lock in a 0x21 command.
                ApiRequests.fetchDarkBindState(deviceId, new HttpInterface.NetCallback<DarkBindStateResponseInfo>() {
                    @Override
                    public void onSuccess(final DarkBindStateResponseInfo darkBindStateResponseInfo) {
                        if (darkBindStateResponseInfo != null) {
                            if (!darkBindStateResponseInfo.isBind()) {
                                String encAuthToken = darkBindStateResponseInfo.getAuth_token();
                                // 解密
                                String token = null;
                                try {
                                    token = AesUtil.decrypt(encAuthToken, secretKey);
                                    // An empty decrypted token fails the bind; a decrypt exception
                                    // is only printed and the command is sent with a null token.
                                    if (TextUtils.isEmpty(token)) {
                                        bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                                        return;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Logger2.getLogger("LKBleManager").info("token is: " + (token == null ? "null" : "***"));
                                sendBindCmd(darkBindStateResponseInfo.getTime(), token);
                            } else {
                                // Already bound on the server also reports CONFIG_FAILED;
                                // bindLockCallback is used without a null check.
                                bindLockCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        bindLockCallback.onError(code, message);
                    }

                    @Override
                    public void onWrong(int code, String message) {
                        bindLockCallback.onError(code, message);
                    }
                });
                return 0;
            // Modes 15 and 31 share one dispatch path. dispatchActionMode also sends both to
            // sendGetDevInfoCommand.
            case 15:
            case 31:
                dispatchAction(15);
                return 0;
            case 18:
                dispatchAction(18);
                return 0;
            case 19:
                dispatchAction(19);
                return 0;
            case 20:
                dispatchAction(20);
                return 0;
            case 21:
                dispatchAction(21);
                return 0;
            case 22:
                dispatchAction(22);
                return 0;
            case 23:
                dispatchAction(23);
                return 0;
            case 24:
                dispatchAction(24);
                return 0;
            case 25:
                dispatchAction(25);
                return 0;
            case 27:
                dispatchAction(27);
                return 0;
            case 28: // 离线开门
                Logger2.getLogger("LKBleManager").info("离线开门 mCacheBleUsed:" + cacheBleUsed);
                // 1 means the cached key is already on the lock: unlock with it, or first renew
                // the session when keyUpdatePending is set. Any other value writes write_raw so
                // the lock learns the key.
                if (cacheBleUsed == 1) {
                    if (keyUpdatePending) {
                        Logger2.getLogger("LKBleManager").info("离线开门 mIsSessionKey:" + keyUpdatePending);
                        sendChallengeCodeCommand();
                        return 0;
                    }
                    // -255 and 1 are passed to the builder as they stand; a null result is logged
                    // and still written, and writeNextChunk then returns at once.
                    if ((lastResponseBytes = BleCommandBuilder.buildUnlockCommand(cachedKeyInfo, -255, 1)) == null) {
                        Logger2.getLogger("LKBleManager").error("sendData data" + lastResponseBytes);
                    }
                    break;
                }
                Logger2.getLogger("LKBleManager").info("离线开门 mCacheBleKeyInfo:" + cachedKeyInfo.getWrite_raw());
                writeKeyInfoToLock(cachedKeyInfo);
                return 0;
            case 30:
                dispatchAction(30);
                return 0;
            case 32:
                dispatchAction(32);
                return 0;
            case 33:
                dispatchAction(33);
                return 0;
            case 35:
                dispatchAction(35);
                return 0;
            case 36:
                dispatchAction(36);
                return 0;
            case 37:
                dispatchAction(37);
                return 0;
            case 38:
                dispatchAction(38);
                return 0;
            case 39:
                dispatchAction(39);
                return 0;
            case 40:
                dispatchAction(40);
                return 0;
            case 41:
                dispatchAction(41);
                return 0;
            case 42:
                dispatchAction(42);
                return 0;
            case 43:
                dispatchAction(43);
                return 0;
            case 44:
                dispatchAction(44);
                return 0;
            case 45:
                dispatchAction(45);
                return 0;
            case 46:
                dispatchAction(46);
                return 0;
            case 47:
                dispatchAction(47);
                return 0;
            case 48:
                dispatchAction(48);
                return 0;
            case 49:
                dispatchAction(49);
                return 0;
            case 50:
                dispatchAction(50);
                return 0;
            case 51:
                dispatchAction(51);
                return 0;
            case 52:
                dispatchAction(52);
                return 0;
            case 53:
                dispatchAction(53);
                return 0;
            case 54:
                dispatchAction(54);
                return 0;

            default:
                break;
        }
        writeBytes(lastResponseBytes);
        return 0;
    }

    /**
     * 从服务器获取蓝牙钥匙，获取失败时重置
     */
    private void fetchKeyFromServer() {

        // On success decrypts token and aesSecret with secretKey and saves the key; a null body or
        // onError resets the key, while onWrong only logs.
        ApiRequests.fetchBleKey(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
            @Override
            public void onSuccess(BleKeyInfo bleKeyInfo) {
                if (bleKeyInfo != null) {
                    Logger2.getLogger("LKBleManager").info(bleKeyInfo);
                    Logger2.getLogger("LKBleManager").info("从服务器上获取到蓝牙钥匙成功");
                    try {
                        String token = bleKeyInfo.getToken();
                        bleKeyInfo.setToken(AesUtil.decrypt(token, secretKey));
                        String aesSecret = bleKeyInfo.getAesSecret();
                        bleKeyInfo.setAesSecret(AesUtil.decrypt(aesSecret, secretKey));
                        CommandSender.this.bleKeyInfo = bleKeyInfo;
                        Logger2.getLogger("LKBleManager").info("从服务器上获取到蓝牙钥匙getUsed" + bleKeyInfo.getUsed());
                        bleKeyStore.saveBleKey(bleKeyInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger2.getLogger("LKBleManager").info("从服务器上没有获取到蓝牙钥匙，开始reset");
                    resetBleKey();
                }
            }

            @Override
            public void onError(int code, String message) {
                Logger2.getLogger("LKBleManager").info(message);
                resetBleKey();

            }

            @Override
            public void onWrong(int code, String message) {
                Logger2.getLogger("LKBleManager").info(message);
            }

            private void resetKey() {
                bleKeyInfo = null;
                bleKeyStore.removeBleKey(uuid);
                DiskCache diskCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                if (diskCache != null) {
                    BleKeyInfo keyBean = (BleKeyInfo) diskCache.getObject(uuid);
                    if (keyBean != null) {
                        diskCache.remove(uuid);
                    }
                }
                ApiRequests.fetchBleKeyInfo(deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                    @Override
                    public void onSuccess(BleKeyInfo bleKeyInfo) {
                        Logger2.getLogger("LKBleManager").info("reset 成功:");
                        try {
                            String token = bleKeyInfo.getToken();
                            String decryptToken = null;
                            decryptToken = AesUtil.decrypt(token, secretKey);
                            bleKeyInfo.setToken(decryptToken);
                            String aesSecret = bleKeyInfo.getAesSecret();
                            String decryptAesSecret = null;
                            decryptAesSecret = AesUtil.decrypt(aesSecret, secretKey);
                            bleKeyInfo.setAesSecret(decryptAesSecret);
                            CommandSender.this.bleKeyInfo = bleKeyInfo;
                            bleKeyStore.saveBleKey(bleKeyInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {

                    }

                    @Override
                    public void onWrong(int code, String message) {

                    }
                });
            }
        });
    }

    /**
     * Holds the same mode-to-command table as dispatchAction, but without the session check, so
     * commands go out with whatever lockMac holds.
     */
    private void dispatchActionMode() {
        Logger2.getLogger("LKBleManager").info("L2_CMD_ID_BLE_SET_SESSIONKEY-------------mActionMode:" + actionMode);
        int mode = actionMode;
        if (mode == 11) {
            sendBatteryCommand();
        } else if (mode == 1) {
            if (bleKeyInfo.getUsed() == 1) {
                sendUnlockCommand();
            } else {
                sendAddBleKeyCommand();
            }
        } else if (mode == 4) {
            sendAddPwdCommand(passwordInfo, uuid);
        } else if (mode == 5) {
            sendDelPwdCommand(uuid, pwdSlot);
        } else if (mode == 3) {
            sendGetPwdListCommand(uuid, keyCacheName);
        } else if (mode == 6) {
            long startTimestamp = historyLatestTime;
            // With no server time yet, events after the date parsed from "20010101", in seconds,
            // are requested.
            requestHistoryEvents(startTimestamp == 0L ? CommonUtils.parseDateToMillis("20010101", "yyyyMMdd") / 1000 : startTimestamp);
        } else if (mode == 15 || mode == 31) {
            sendGetDevInfoCommand();
        } else if (mode == 19) {
            syncHistoryTime();
        } else if (mode == 18) {
            sendLongConnectCommand();
        } else if (mode == 20) {
            sendUpdatePwdCommand(passwordInfo, operateMode, uuid);
        } else if (mode == 21 || mode == 23 || mode == 43 || mode == 45) {
            notifyDisconnected();
        } else if (mode == 22) {
            sendDeleteFingerPrintCommand(deleteIndex);
        } else if (mode == 24) {
            sendUpdateFpCommand(fingerPrintInfo, fpTemplateType);
        } else if (mode == 25) {
            sendGetFingerPrintListCommand();
        } else if (mode == 27) {
            sendDeleteBleKeyCommand();
        } else if (mode == 30) {
            sendUpdateBleKeyCommand();
        } else if (mode == 32) {
            sendRequestConfigCommand();
        } else if (mode == 33) {
            sendConfigCommand();
        } else if (mode == 35) {
            sendGetNfcListCommand();
        } else if (mode == 48) {
            sendGetBlackNfcCommand();
        } else if (mode == 36) {
            reportLockInfo();
        } else if (mode == 37) {
            notifyConnectionListener();
        } else if (mode == 38) {
            sendOtaQuitCommand();
        } else if (mode == 39) {
            requestKeyList();
        } else if (mode == 40) {
            sendBindNbLockCommand();
        } else if (mode == 41) {
            fetchRoomInfo(false);
        } else if (mode == 42) {
            sendBatchOptKeyCommand();
        } else if (mode == 44) {
            deleteFace(sSetType);
        } else if (mode == 46) {
            sendUpdateFaceCommand(faceInfo, batchSize);
        } else if (mode == 47) {
            sendGetFaceListCommand();
        } else if (mode == 49) {
            sendConfigWifiCommand();
        } else if (mode == 50) {
            sendMapParamsCommand("add_nfc", extraParams);
        } else if (mode == 51) {
            sendCancelAddNfcCommand();
        } else if (mode == 52) {
            sendMapParamsCommand("add_pwd", extraParams);
        } else if (mode == 53) {
            sendMapParamsCommand("add_fp", extraParams);
        } else if (mode == 54) {
            sendMapParamsCommand("add_face", extraParams);
        }
    }

    /**
     * Returns the lock model stored by addLock.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 发送数据，每次最多发送 mtuPayload 字节
     *
     * @return 0 成功，-1 失败
     */
    private int writeNextChunk(BluetoothGatt gatt) {
        // Nothing left to send. In mode 37, an OTA transfer that is still sending schedules
        // message 131 so its next block goes out.
        if (lastResponseBytes == null) {
            Logger2.getLogger("LKBleManager").debug("data null return");
            if (actionMode == 37) {
                if (upgradeSender != null && upgradeSender.isSending() && upgradeSender.getCount() > 0) {
                    Logger2.getLogger("LKBleManager").info("the upgrade package is being sent until this phase of sending is complete.");
                    handler.sendEmptyMessageDelayed(131, 50L);
                }
            } else if ((actionMode == 21 || actionMode == 23 || actionMode == 43 || actionMode == 45) && ackHandler != null) {
                throw null;
            }
            return -1;
        }

        Logger2.getLogger("LKBleManager").debug("sendData mData:" + HexUtil.toSpacedHex(lastResponseBytes));
        // With mtuPayload 180 and a 450-byte message, offsets 0 and 180 each send 180 bytes, then
        // the 90 left at offset 360 go as the last chunk and the state resets. Exactly 180 left
        // also goes as the last chunk, since the test is strictly greater.
        int sendBytes = lastResponseBytes.length - this.mtu;
        Logger2.getLogger("LKBleManager").debug("sendData mOffset = " + this.mtu);
        Logger2.getLogger("LKBleManager").debug("rest length = " + sendBytes);
        byte[] slice;
        if (sendBytes - this.mtuPayload > 0) {
            Logger2.getLogger("LKBleManager").debug("data rest length > " + this.mtuPayload);
            slice = new byte[this.mtuPayload];
            System.arraycopy(lastResponseBytes, this.mtu, slice, 0, this.mtuPayload);
            this.mtu += this.mtuPayload;
        } else {
            Logger2.getLogger("LKBleManager").debug("data rest length <= " + this.mtuPayload);
            slice = new byte[sendBytes];
            System.arraycopy(lastResponseBytes, this.mtu, slice, 0, sendBytes);
            lastResponseBytes = null;
            this.mtu = 0;
        }
        Logger2.getLogger("LKBleManager").info("send data every is: " + ByteUtils.bytesToHex(slice));
        boolean ret;
        // The chunk becomes the characteristic's value before the write.
        ret = this.notifyCharacteristic.setValue(slice);
        if (!ret) {
            Logger2.getLogger("LKBleManager").info("uart WR charactoristic setValue error");
            return -1;
        }
        if (gatt != null) {
            ret = gatt.writeCharacteristic(this.notifyCharacteristic);
            if (!ret) {
                Logger2.getLogger("LKBleManager").info("uart WR charactoristic write error");
                // One retry of the same chunk 200 ms later; if it also fails the connection is
                // released. The offset has already advanced, so the retry resends only this chunk.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.getLogger("LKBleManager").info("send data postDelayed");
                        if (CommandSender.this.gatt != null) {
                            boolean ret = CommandSender.this.gatt.writeCharacteristic(CommandSender.this.notifyCharacteristic);
                            if (!ret) {
                                release();
                            }
                        }
                    }
                }, 200);
                return -1;
            }
        }
        return 0;
    }

    /**
     * 连接并开始一个动作
     *
     * @param mode 动作指令
     */
    void connectForAction(int mode) {
        // Shared start for most actions: marks a target-by-address scan, stores the mode, and
        // reuses the link when it is to bleMac. Otherwise it scans, closing a link to another
        // device first.
        batteryQuery = true;
        setActionMode(mode);
        try {
            if (gatt != null && connected) {
                Logger2.getLogger("LKBleManager").info("start connect Gatt, mCurGatt has connected，mDevice.getAddress()" + bluetoothDevice.getAddress() + "，mBleMac" + bleMac + "，equal:" + CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac));
                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)) {
                    // dispatchAction runs the session exchange first when lockMac or
                    // connectedAddress is empty.
                    dispatchAction(mode);
                } else {
                    if (gatt != null) {
                        disconnectGatt();
                        needReconnect = true;
                        startScanTask();
                    }
                }
            } else {
                Logger2.getLogger("LKBleManager").info("start connect Gatt, mCurGatt is null");
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger2.getLogger("LKBleManager").info("get bluetoothdevice failed");
        }
    }

    /**
     * 同步版本号到服务器
     *
     * @param context  app上下文
     * @param bleMac   门锁mac
     * @param uuid
     * @param callback
     */
    @Override
    public void openLock(Context context, String bleMac, final String uuid, YDBleCallback.GeneralCallback callback) {
        // Starts mode 31: after connecting, get_dev_info is read from the lock and its versions
        // uploaded; results go to bindStateCallback.
        Logger2.getLogger("LKBleManager").info("call api syncLockVersionToServer------------");
        Logger2.getLogger("LKBleManager").info("同步版本号开始获取设备固件信息");
        this.context = context;
        this.bleMac = bleMac;
        batteryQuery = true;
        this.uuid = uuid;
        this.bindStateCallback = callback;
        setActionMode(31);
        try {
            Logger2.getLogger("LKBleManager").info("entry into syncLockVersionToServer, mCurGatt:" + gatt + "， mIsConnect：" + connected);
            if (gatt != null && connected) {
                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), this.bleMac)) {
                    dispatchAction(31);
                } else {
                    if (gatt != null) {
                        disconnectGatt();
                    }
                    needReconnect = true;
                    startScanTask();
                }
            } else {
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.getLogger("LKBleManager").info("get bluetooth device failed");
        }
    }

    /**
     * 取消主控ota
     *
     * @param context
     * @param bleMac
     * @param uuid
     * @param callback 取消成功或者失败的回调
     */
    @Override
    public void getLockVersion(Context context, String bleMac, final String uuid, YDBleCallback.GeneralCallback callback) {
        // Stores the target and callback, then connects for the cancel request.
        Logger2.getLogger("LKBleManager").info("call api cancelMasterControlFirmwareUpgradeNewApi-----------,mac" + bleMac);
        Logger2.getLogger("LKBleManager").info("取消主控ota------------");
        this.context = context;
        this.uuid = uuid;
        batteryQuery = true;
        this.bleMac = bleMac;
        this.cancelOtaCallback = callback;
        // After the connection step mode 38 sends ota_quit; its reply reaches cancelOtaCallback.
        connectForAction(38);
    }

    /**
     * 处理根据ID删除指纹的结果
     *
     * @param baseResp
     */
    private void handleFingerDeleteResult(BasePayload baseResp) {
        // Only a failure is reported, as DELETE_FP_FAIL; a code of 0 returns without any callback.
        Logger2.getLogger("LKBleManager").info("handleFingerDeleteResult" + baseResp);
        if (baseResp.getCode() == 0) {
            return;
        }
        if (fpCallback != null) {
            fpCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DELETE_FP_FAIL, ErrorMessages.getErrorMessage(baseResp.getCode(), "删除指纹失败"));
        }

    }

    /**
     * 获取本地log日志文件
     *
     * @return
     */
    public List<File> getLogFiles() {
        // Returns the log files Logger2 keeps; trackProgress checks this list before uploading.
        Logger2 logger = Logger2.getInstance();
        List<File> files = logger.getLogFiles();
        return files;
    }

    private void syncHistoryTime() {
        ApiRequests.fetchOpenDoorHistoryAll(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo syncOpenDoorHistoryInfo) {
                // Every failure to get the server time, including a null body, is reported as
                // 6051. actionCallback must be set before this runs; setLockStatus sets it.
                if (syncOpenDoorHistoryInfo != null) {
                    long time = syncOpenDoorHistoryInfo.getTime();
                    Logger2.getLogger("LKBleManager").info("从服务器获取时间成功" + time);
                    syncTime(time);
                } else {
                    actionCallback.onError(6051, "没有从服务器获取到时间");
                }
            }

            @Override
            public void onError(int code, String message) {
                actionCallback.onError(6051, message);
            }

            @Override
            public void onWrong(int code, String message) {
                actionCallback.onError(6051, message);
            }
        });
    }

    /**
     * 同步服务器时间到门锁
     *
     * @param context
     * @param bleMac
     * @param uuid
     * @param callback
     */
    @Override
    public void setLockStatus(Context context, String bleMac, final String uuid, YDBleCallback.GeneralCallback callback) {
        // Starts mode 19: after connecting, the server time is fetched and sent to the lock as
        // synctime, whose reply reports to actionCallback.
        Logger2.getLogger("LKBleManager").info("call syncServerTimeToLock matchLock------------uuid is:" + uuid);
        this.context = context;
        this.bleMac = bleMac;
        batteryQuery = true;
        this.uuid = uuid;
        this.actionCallback = callback;
        setActionMode(19);
        try {
            Logger2.getLogger("LKBleManager").info("syncServerTimeToLock, mCurGatt:" + gatt + "， mIsConnect：" + connected);
            if (gatt != null && connected) {
                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), this.bleMac)) {
                    dispatchAction(19);
                } else {
                    if (gatt != null) {
                        disconnectGatt();
                        needReconnect = true;
                        startScanTask();
                    }
                }
            } else {
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.getLogger("LKBleManager").info("get bluetooth device failed");
        }
    }
    private boolean bindPending;

    @Override
    public void setTimeout(int timeout) {
        // Stores the value in packetCount.
        packetCount = timeout;
    }

    /**
     * Prepares this sender for one lock and must run before the other calls. It rejects an empty
     * uuid, address, deviceId or access token with YD_BLE_INITIALIZE_FAILED, checks BLE support,
     * starts the asynchronous secret-key and key fetch, and gets the adapter. If Bluetooth is off
     * it calls enable() and blocks the calling thread for 3 seconds. Returns 0 on success.
     */
    @Override
    public int addLock(Context context,
                       String uuid,
                       String address,
                       String deviceId,
                       String lockModel,
                       String hardVersion) {
        this.context = context;
        this.uuid = uuid;
        this.deviceId = deviceId;
        this.bleMac = address;
        this.errorMessage = lockModel;
        Logger2.getLogger("LKBleManager").debug("initialize uuid is: " + uuid);
        Logger2.getLogger("LKBleManager").debug("initialize phone is: " +
                BleApiManager.getInstance().getPhoneNumber());
        Logger2.getLogger("LKBleManager").debug("initialize deviceId is: " + this.deviceId);
        Logger2.getLogger("LKBleManager").info("this hash :" + this.toString());
        Logger2.getLogger("LKBleManager").info("this bleVersion :" + hardVersion);
        Logger2.getLogger("LKBleManager").info("this bleMac :" + address);
        Logger2.getLogger("LKBleManager").info("this sdk " + getSdkVersion());
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (TextUtils.isEmpty(address)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (TextUtils.isEmpty(deviceId)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }

        if (TextUtils.isEmpty(BleApiManager.getInstance().getAccessToken())) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (!this.context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger2.getLogger("LKBleManager").debug("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }
        // Decides whether count-limited passwords are allowed for this lock.
        this.connecting = CommonUtils.isD2bNpSupported(lockModel, hardVersion);
        this.batteryQuery = false;
        this.bleKeyStore = DeviceInfoManager.getInstance(this.context);
        this.keyCacheName = "";
        // Asynchronous; secretKey stays null until it returns, and the key fetch follows it.
        getEncryptKey(this.context, uuid);
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(
                    Context.BLUETOOTH_SERVICE);//获取蓝牙管理器
            if (bluetoothManager == null) {
                Logger2.getLogger("LKBleManager").debug("initialize BluetoothManager failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();//获取本地设配器
            if (bluetoothAdapter == null) {
                Logger2.getLogger("LKBleManager").debug("get a BluetoothAdapter failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {//如果蓝牙不可用，强行开启
            bluetoothAdapter.enable();
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger2.getLogger("LKBleManager").debug(("initialize scanner successful."+ "BleAdapter is empty?"+(bluetoothAdapter == null)));
        return 0;
    }
    /**
     * Returns the host app's version name after a fixed label.
     */
    public String getSdkVersion() {
        return  " sdk version："
                + CommonUtils.getAppVersionName(context);
    }

    /**
     * Disconnects and closes the GATT client and clears connected; session fields are cleared
     * separately by the connection callback.
     */
    void disconnectGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connected = false;
    }

    /**
     * Sends the caller's params to the lock as add_face in mode 54; results reach cbQueryLockData.
     */
    @Override
    public void queryLockData(Context context, String bluetoothMac, String uuid,Map<String, Object> extraParams,
                              YDBleCallback.GeneralCallback cbQueryLockData) {
        Logger2.getLogger("LKBleManager").debug("call api addPwd2Lock----------"+
                "mac :"+bluetoothMac+",uuid:" + uuid
                +",keyInfo:"+gson.toJson(extraParams));
        this.needReconnect = true;
        this.context = context;
        this.bleMac = bluetoothMac;
        this.uuid = uuid;
        this.extraParams = extraParams;
        this.generalCallback = cbQueryLockData;
        connectForAction(54);
    }

    private boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }


    /**
     * Reads the battery level characteristic in mode 29. With a link open it reads at once,
     * without checking the address; otherwise it scans for bluetoothMac.
     */
    @Override
    public void rebootLock(Context context,String bluetoothMac, String uuid,
                           YDBleCallback.GeneralCallback cbRebootLock) {
        Logger2.getLogger("LKBleManager").debug("call api getBatteryOffline----------" +
                ",mac" + bluetoothMac);
        this.context = context;
        this.bleMac = bluetoothMac;
        this.uuid = uuid;
        batteryQuery = true;
        batteryCallback = cbRebootLock;
        setActionMode(29);

        try {
            if (gatt != null && connected) {
                readBatteryLevel();
            } else {
                Logger2.getLogger("LKBleManager").debug("entry into getBatteryInfo" +
                        ", bleMAC is:" + bluetoothMac + "mCurGatt is null");
                disconnectGatt();
                needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.getLogger("LKBleManager").debug("get bluetooth device failed");
        }
    }



    // returns 0 when already connected, 1 when a reconnect was started, -1 otherwise
    private int reconnect() {
        int result = -1;
        if (actionMode == 1
                || actionMode == 17
                || actionMode == 18
                || actionMode == 21
                || actionMode == 23
                || actionMode == 24
                || actionMode == 22
                || actionMode == 25
                || actionMode == 42
                || actionMode == 43
                || actionMode == 45
                || actionMode == 46
                || actionMode == 44
                || actionMode == 47
                || actionMode == 27
                || actionMode == 49
                || actionMode == 50
                || actionMode == 51
                || actionMode == 52
                || actionMode == 53
                || actionMode == 54) {
            //重连
            if (gatt == null || !connected) {
                // Each call while disconnected counts one attempt: calls 1 to 4 reconnect to
                // bluetoothDevice and check again in 8 seconds through message 105, and the 5th
                // gives up, resets the count and reports modes 1 and 17.
                connectRetries++;
                connectRetries2 = connectRetries;
                if (connectRetries < 5) {
                    disconnectGatt();
                    Logger2.getLogger("LKBleManager").debug("重连" + "第"+connectRetries + "次");
                    gatt = bluetoothDevice.connectGatt(context,
                            false, new GattCallback());
                    handler.sendEmptyMessageDelayed(105,
                            8000L);
                    result = 1;
                } else {
                    Logger2.getLogger("LKBleManager").debug("重连" + "第" + connectRetries + "次, " +
                            "停止重连");
                    connectRetries2 = connectRetries;
                    connectRetries = 0;
                    handler.removeMessages(105);
                    if (actionMode == 1) {
                        Logger2.getLogger("LKBleManager").debug("开锁连接失败");
                        release();
                        if (generalCallback != null) {
                            generalCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                        }
                        generalCallback = null;
                    } else if (actionMode == 17) {
                        release();
                        connectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if (actionMode == 1) {
                        uploadLog("connectionLog - connect fail - actionMode = 1", 3, "连接门锁失败", "connect fail" + " -- onSuccess", "connect fail" + " -- onError ", "connect fail" + " -- onWrong ");
                    }

                }
            } else {
                Logger2.getLogger("LKBleManager").debug("重连" + "第" + connectRetries +
                        "次，" + " " + "已连接上");
                connectRetries2 = connectRetries;
                connectRetries = 0;
                handler.removeMessages(105);
                result = 0;
            }
        }
        return result;
    }

    /**
     * Reports a timeout of -1 to each listed callback that is set, whatever operation it belongs
     * to, then adds one mode-specific report with 5039. Callbacks left from earlier operations are
     * told too.
     */
    private void callbackScanTimeout() {
        Logger2.getLogger("LKBleManager").debug(("callbackScanTimeout mActionMode="+ actionMode));
        if (generalCallback != null) {
            Logger2.getLogger("LKBleManager").debug(("开锁连接超时了，开始回调."));
            generalCallback.onError(-1, "连接超时");
        }
        if (bindCallback2 != null) {
            bindCallback2.onError(-1, "连接超时");
        }
        if (bindLockCallback != null) {
            bindLockCallback.onError(-1, "连接超时");
        }
        if (operatePwdCallback != null) {
            operatePwdCallback.onError(-1, "连接超时");
        }
        if (historyCallback != null) {
            historyCallback.onError(-1, "连接超时");
        }
        if (batteryCallback != null) {
            batteryCallback.onError(-1, "连接超时");
        }
        if (bindCallback != null) {
            bindCallback.onError(-1, "连接超时");
        }
        if (connectCallback != null) {
            connectCallback.onError(-1, "连接超时");
        }
        if (actionCallback != null) {
            actionCallback.onError(-1, "连接超时");
        }
        if (fpCallback != null) {
            fpCallback.onError(-1, "连接超时");
        }
        if (matchLockCallback != null) {
            Logger2.getLogger("LKBleManager").debug(("配置连接门锁超时了，开始回调"));
            matchLockCallback.onError(-1, "连接超时");
        }

        if (actionMode == 28
                && keyListCallback != null) {
            Logger2.getLogger("LKBleManager").debug(("离线开门连接门锁超时了，开始回调"));
            keyListCallback.onError(5039, "离线开门连接超时");
        } else if (actionMode == 29
                && batteryCallback != null) {
            Logger2.getLogger("LKBleManager").debug(("离线获取电量超时了，开始回调"));
            batteryCallback.onError(5039, "离线获取电量连接超时");
        } else if (nfcCallback != null && (actionMode == 35
                || actionMode == 34
                || actionMode == 48)) {
            Logger2.getLogger("LKBleManager").debug(("nfc操作连接超时."));
            nfcCallback.onError(5039, "nfc操作连接超时");
        } else if (configCallback != null && (actionMode == 33 || actionMode == 32)) {
            Logger2.getLogger("LKBleManager").debug(("配置操作连接超时."));
            configCallback.onError(5039, "配置操作连接超时");
        } else if (firmwareCallback != null && actionMode == 40) {
            Logger2.getLogger("LKBleManager").debug(("绑定NB门锁连接超时."));
            firmwareCallback.onError(5039, "绑定NB门锁连接超时");
        } else if (roomInfoCallback != null && actionMode == 41) {
            Logger2.getLogger("LKBleManager").debug(("绑定NB门锁连接超时."));
            roomInfoCallback.onError(5039, "发送卡房信息连接超时");
        } else if (actionMode == 36 &&
                authHandler != null) {
            Logger2.getLogger("LKBleManager").debug("透传指令操作连接超时.");
            authHandler.fail(5039, "透传指令操作连接超时");
        } else if ((actionMode == 1 || actionMode == 17) && !bindInProgress) {
            uploadLog("connectionLog - device not find  -  actionMode = 1", 3, "未找到设备", "device not find" + " -- onSuccess", "device not find" + " -- onError ", "device not find" + " -- onWrong ");
        }
    }



    /**
     * Reads the battery characteristic and takes the first byte unsigned, so 0x50 gives 80 and
     * 0xC8 gives 200, which is out of range. Only 1 to 100 is reported, as 6048.
     */
    private void readBatteryLevel() {
        readGattCharacteristic("00004000-0000-6b63-6f6c-2e6b636f6f6c",
                "00002a19-0000-6b63-6f6c-2e6b636f6f6c",
                new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onError(int code, String message) {
                        batteryCallback.onError(code, message);
                    }

                    @Override
                    public void onSuccess(Object... args) {
                        try {
                            int battery = ((byte[]) args[0])[0] & 0xff;
                            Logger2.getLogger("LKBleManager").verbose("lock battery: " + battery);
                            if (battery <= 0 || battery > 100) {
                                batteryCallback.onError(-1, "获取电量异常");
                            } else {
                                batteryCallback.onSuccess(
                                        6048, "" + battery);
                            }
                        } catch (Exception e) {
                            Logger2.getLogger("LKBleManager").debug("e: " + e);
                            batteryCallback.onError(-1, e.toString());
                        }
                    }
                });
    }
    /**
     * Connects straight to bleMac without scanning. bindPending makes a failed or dropped link
     * fall back to message 130, which disconnects and starts a scan task.
     */
    private void connectToDevice() {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bleMac);
        if (device == null) {
            handler.sendEmptyMessage(130);
            return;
        }
        connectingDevice = device;
        bindPending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatt = connectGatt(device);
            }
        }, 100L);
    }

    /**
     * NFC variant for modes 35 and 48, with the same total-serial package rules for nfc and
     * black_nfc lists of strings.
     */
    private void handleSyncKeyList(BasePayload payload, byte[] rawBytes) {
        Logger2.getLogger("LKBleManager").debug(("handleSyncKeyList" + payload));
        SyncKeyListResponseNFC data = new Gson().fromJson(payload.getData(),
                SyncKeyListResponseNFC.class);
        String keyType = data.getKeyType();
        if (payload.getCode() != 0) {
            if (handleSyncError(payload.getCode(), keyType,null)) {
                return;
            }
        }

        String packageInfo = data.getPackageInfo();
        if (TextUtils.isEmpty(packageInfo)) {
            if (handleSyncError(payload.getCode(), keyType, null)) {
                return;
            }
        }

        String[] packageStr = packageInfo.split("-");
        int totalPackage = Integer.parseInt(packageStr[0]);
        int serialPackage = Integer.parseInt(packageStr[1]);
        if (Objects.equals(keyType, "nfc")) {
            if (serialPackage == 1) {
                nfcKeyList.clear();
            }
            if (totalPackage!=0) {
                nfcKeyList.addAll(data.getList());
            } else{
                nfcKeyList.clear();
            }
        }else if (Objects.equals(keyType, "black_nfc")) {
            if (serialPackage == 1) {
                mBlackNfcList.clear();
            }
            if (totalPackage!=0) {
                mBlackNfcList.addAll(data.getList());
            }else{
                mBlackNfcList.clear();
            }
        }
        if (serialPackage >= totalPackage){
            if (Objects.equals(keyType, "nfc")) {
                syncNfcListToServer();
            }else if (Objects.equals(keyType, "black_nfc")) {
                uploadBlackNfcList();
            }
        }
    }

    /**
     * After the lock deletes a key, tells the server with a single-key del batch for the same id,
     * then removes the local key when its id and uuid both match.
     */
    private void handleDeleteBleKey(BasePayload payload){
        Logger2.getLogger("LKBleManager").debug("handleDeleteBleKey"+payload);
        if (payload.getCode()==0){
            final OptKeyResponse optKeyResponse = new Gson().fromJson(payload.getData(),
                    OptKeyResponse.class);
            BatchOptKeyRequestInfo.Params params = new BatchOptKeyRequestInfo.Params();
            params.setOption("del");
            params.setKeyIdCnt(1);
            ArrayList<Integer> ints = new ArrayList<>();
            ints.add(optKeyResponse.getKeyId());
            params.setKeyIdList(ints);
            params.setKeyType("blekey");
            ApiRequests.batchOptKey(deviceId, params, new HttpInterface.NetCallback<BatchOptKeyResponse>() {
                @Override
                public void onSuccess(BatchOptKeyResponse response) {
                    Logger2.getLogger("LKBleManager").debug("handleBatchOptKey: onSuccess"+ response);
                    if (bindCallback != null) {
                        bindCallback.onSuccess(5053, "删除蓝牙钥匙成功");
                    }
                    if (uuid==null){
                        return;
                    }
                    BleKeyInfo key = bleKeyStore.getBleKeyByUuid(uuid);
                    if (key.getId()==optKeyResponse.getKeyId()
                            &&key.getUuid().equals(uuid)){
                        bleKeyStore.removeBleKey(uuid);
                    }
                }

                @Override
                public void onError(int code, String errorMsg) {
                    Logger2.getLogger("LKBleManager").debug("handleBatchOptKey: onError"+ errorMsg);
                    if (bindCallback != null) {
                        bindCallback.onError(5052, errorMsg);
                    }
                }

                @Override
                public void onWrong(int errorCode, String errorMsg) {
                    Logger2.getLogger("LKBleManager").debug("handleBatchOptKey: onWrong"+ errorMsg);
                    if (bindCallback != null) {
                        bindCallback.onError(5052, errorMsg);
                    }
                }
            });
        }else if (bindCallback != null) {
            bindCallback.onError(5052,
                    ErrorMessages.getErrorMessage(payload.getCode(), "删除蓝牙钥匙失败"));
        }
    }

    /**
     * Starts mode 18, which asks the lock for a long-lived BLE link via set_lock_props; the reply
     * reaches cbCloseLock.
     */
    @Override
    public void closeLock(Context context, String bluetoothMac,String mac,
                          final YDBleCallback.GeneralCallback cbCloseLock) {
        this.context = context;
        bleMac = bluetoothMac;
        batteryQuery = true;
        bindCallback2 = cbCloseLock;
        setActionMode(18);

        if (gatt != null && connected) {
            if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)) {
                dispatchAction(18);
            } else {
                if (gatt != null) {
                    disconnectGatt();
                    needReconnect = true;
                    startScanTask();
                }
            }
        } else {
            needReconnect = true;
            startScanTask();
        }
    }

    private void sendDeleteFingerPrintCommand(int fingerPrintId) {
        com.norbetro.ydbleapi.util.Logger2.getLogger("LKBleManager").debug("发送sendDeleteFingerPrintCommand");
        com.norbetro.ydbleapi.request.DeleteKeyRequestInfo requestInfo = new com.norbetro.ydbleapi.request.DeleteKeyRequestInfo();
        requestInfo.setMethod("delete_finger");
        requestInfo.setReqid(com.norbetro.ydbleapi.request.RequestIdGenerator.getInstance().nextRequestId());
        com.norbetro.ydbleapi.request.DeleteKeyRequestInfo.Params params = new com.norbetro.ydbleapi.request.DeleteKeyRequestInfo.Params();
        // fingerPrintId comes from the static deleteIndex in mode 22.
        params.setKeyId(fingerPrintId);
        requestInfo.setParams(params);
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo)));
    }
    /**
     * Starts mode 7 with a scan. Mode 7 is not a target-address mode, so the strongest DingDing
     * device nearby is connected and sent the plain command built by buildSimpleCommand(1).
     */
    @Override
    public void bindLock(Context context, String uuid, final YDBleCallback.BindLockCallback cbBindLock) {
        this.context = context;
        this.uuid = uuid;

        this.bindLockCallback = cbBindLock;

        setActionMode(7);
        startScanTask();
    }

    /**
     * On success reports the new password as operation 1 to the server by key id; failures go to
     * operatePwdCallback. passwordInfo must be set and deviceId must be numeric.
     */
    private void handleAddPwd(BasePayload basePayload) {
        Logger2.get("LKBleManager").info("handleAddPwd" + basePayload);
        if (basePayload.getCode() == 0) {
            //同步密码列表
            OptKeyResponse optKeyResponse = new Gson().fromJson(basePayload.getData(), OptKeyResponse.class);
            SyncPwdByIdRequestInfo syncPwdByIdRequestInfo = new SyncPwdByIdRequestInfo();
            syncPwdByIdRequestInfo.setDeviceId(Integer.parseInt(deviceId));
            syncPwdByIdRequestInfo.setName(passwordInfo.getName());
            syncPwdByIdRequestInfo.setOperation(1);
            syncPwdByIdRequestInfo.setPasswordId(optKeyResponse.getKeyId());
            if (passwordInfo.getPermission() != null) {
                syncPwdByIdRequestInfo.setPermission(passwordInfo.getPermission());
            }
            if (passwordInfo.getBack_rent_remind() != null) {
                syncPwdByIdRequestInfo.setBack_rent_remind(passwordInfo.getBack_rent_remind());
            }
            if (passwordInfo.getPeriodLimit() != null) {
                syncPwdByIdRequestInfo.setPeriodLimit(passwordInfo.getPeriodLimit());
            }
            synchronizePwdById(syncPwdByIdRequestInfo, 2);
        } else {
            if (operatePwdCallback != null) {
                operatePwdCallback.onError(Constants.YD_BLE_PROGRESS_CODE_ADD_PWD_FAIl, ErrorMessages.getErrorMessage(basePayload.getCode(), "密码添加失败"));
            }
        }
    }

    /**
     * Server-only call: sends the permission as JSON to updateUserPermission with no Bluetooth
     * step.
     */
    @Override
    public void setPermissionByCode(final Context context, String uuid, String lockName, String needToAddPhoneNumber, YDPermission ydPermission, final YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api sendBleKey2User-------------");
        this.context = context;
        this.uuid = uuid;
        this.lockName2 = lockName;
        String permission = new Gson().toJson(ydPermission);
        httpClient.updateUserPermission(context, uuid, lockName, needToAddPhoneNumber, permission, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... result) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String response) {
                callback.onError(code, response);
            }

            @Override
            public void onWrong(String response) {
                callback.onError(-1, response);
            }
        });
    }

    /**
     * Opens a GATT connection with autoConnect false, over LE transport on API 23 and later, and
     * returns the client, or null when Bluetooth is off or the device is null. It also assigns
     * gatt itself, so callers' assignments store the same value.
     */
    private BluetoothGatt connectGatt(BluetoothDevice bluetoothDevice) {
        Logger2.get("LKBleManager").info("-------------开始连接--------------");
        if (!isBluetoothEnabled()) {
            Logger2.get("LKBleManager").info("connectGatt ble is disable");
            return null;
        }

        if (bluetoothDevice == null) {
            Logger2.get("LKBleManager").info("connectGatt device is null");
            return null;
        }
        this.bluetoothDevice = bluetoothDevice;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = bluetoothDevice.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = bluetoothDevice.connectGatt(context, false, new GattCallback());
            }
        } catch (Exception e) {
            Logger2.get("LKBleManager").info("ble connect exception: " + e);
            onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
        }
        return gatt;
    }

    /**
     * Registers the device info with the server and stores the returned seed; an empty seed ends
     * the chain with -1, otherwise get_dev_server follows.
     */
    private void requestSeed(DevInfoResponse devInfoResponse) {
        ApiRequests.registerSubDevice(deviceId, devInfoResponse, new HttpInterface.NetCallback<RegisterSubDeviceResponse>() {
            @Override
            public void onSuccess(RegisterSubDeviceResponse result) {
                deviceName = result.getSeed();
                if (TextUtils.isEmpty(deviceName)) {
                    if (generalCallback != null) {
                        generalCallback.onError(-1, "seed is empty");
                    }
                    return;
                }
                sendGetDevServerCommand();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (actionMode == 39) {
                    if (generalCallback != null) {
                        generalCallback.onError(errorCode, errorMsg);
                    }
                }
            }

            @Override
            public void onWrong(int errorCode, String reason) {
                if (actionMode == 39) {
                    if (generalCallback != null) {
                        generalCallback.onError(errorCode, reason);
                    }
                }
            }
        });
    }

    /**
     * Uploads the lock's Wi-Fi info; every outcome, success or failure, runs the stored action
     * next.
     */
    private void configWifi(String data) {
        ConfigWifiResponse configWifiResponse = new Gson().fromJson(data, ConfigWifiResponse.class);
        ApiRequests.uploadWifiConfig(deviceId, configWifiResponse, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                dispatchAction(actionMode);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                dispatchAction(actionMode);
            }

            @Override
            public void onWrong(int errorCode, String reason) {
                dispatchAction(actionMode);
            }
        });

    }


    /**
     * Mode 32: connects and sends the signed request-config opcode; failures go to configCallback.
     */
    @Override
    public void querySoftSync(Context context, String macAddress, String uuid, YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api getConfigFromLock ------------");
        this.context = context;
        bleMac = macAddress;
        this.uuid = uuid;
        configCallback = callback;
        connectForAction(32);
    }

    /**
     * timeStamp is divided by 1000, so 1,500,000 becomes 1500; the time zone is sent as the fixed
     * string "800".
     */
    private void syncTime(long timeStamp) {
        SyncTimeRequestInfo syncTimeRequestInfo = new SyncTimeRequestInfo();
        syncTimeRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        syncTimeRequestInfo.setMethod("synctime");
        SyncTimeRequestInfo.SyncTime syncTime = new SyncTimeRequestInfo.SyncTime();
        syncTime.setTime(timeStamp / 1000);
        syncTime.setTimeZone("800");
        syncTimeRequestInfo.setParams(syncTime);
        byte[] cbor = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(syncTimeRequestInfo));
        writeBytes(cbor);
    }

    /**
     * faceId comes from the static sSetType in mode 44.
     */
    private void deleteFace(int faceId) {
        Logger2.get("LKBleManager").info("发送sendDeleteFingerPrintCommand");

        DeleteKeyRequestInfo deleteKeyRequestInfo = new DeleteKeyRequestInfo();
        deleteKeyRequestInfo.setMethod("delete_face");
        deleteKeyRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        DeleteKeyRequestInfo.Params params = new DeleteKeyRequestInfo.Params();
        params.setKeyId(faceId);
        deleteKeyRequestInfo.setParams(params);
        byte[] cbor = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(deleteKeyRequestInfo));
        writeBytes(cbor);
    }


    /**
     * Posted to the main handler; uploads one connection log carrying the reconnect count in
     * connectRetries2, and resets both counters only when the upload succeeds.
     */
    private void uploadLog(final String s, final int type, final String log, final String successMsg, final String failedMsg, final String wrongMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger2.get("LKBleManager").debug(s);
                ApiRequests.uploadConnectionLog(uuid, type, connectRetries2, 0, log, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Logger2.get("LKBleManager").log(successMsg);
                        connectRetries = 0;
                        connectRetries2 = 0;
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Logger2.get("LKBleManager").log(failedMsg + errorCode + " " + errorMsg);
                    }

                    @Override
                    public void onWrong(int errorCode, String reason) {
                        Logger2.get("LKBleManager").log(wrongMsg + errorCode + " " + reason);
                    }
                });
            }
        });
    }

    /**
     * 16402 is treated like 0, so both count as the key being on the lock.
     */
    private void handleAddBleKey(BasePayload basePayload) {
        Logger2.get("LKBleManager").info("handleAddBleKey" + basePayload);
        if (basePayload.getCode() == 0 || basePayload.getCode() == 16402) {
            Logger2.get("LKBleManager").info("添加完蓝牙钥匙后，更新钥匙状态");
            // The server update runs alongside the unlock below; its failure is reported only
            // outside mode 28.
            ApiRequests.fetchStringByKey(deviceId, new HttpInterface.NetCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Logger2.get("LKBleManager").log("开门更新蓝牙钥匙状态成功");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Logger2.get("LKBleManager").log("开门更新蓝牙钥匙状态失败");
                    if (actionMode != 28) {
                        Logger2.get("LKBleManager").log("离线开门     更新蓝牙钥匙状态失败");
                        if (generalCallback != null) {
                            generalCallback.onError(errorCode, errorMsg);
                        }
                    }
                }

                @Override
                public void onWrong(int errorCode, String reason) {
                    Logger2.get("LKBleManager").log("开门更新蓝牙钥匙状态失败");
                }
            });
            // In mode 28 the cached key is marked used and saved before the unlock, or the
            // challenge when a key update is pending.
            if (actionMode == 28) {
                cachedKeyInfo.setUsed(1);
                bleKeyCache.put(uuid, cachedKeyInfo);
                Logger2.get("LKBleManager").info("onffline open trans_key is not null ");
                if (keyUpdatePending) {
                    sendChallengeCodeCommand();
                } else {
                    sendUnlockCommand();
                }
            } else {
                Logger2.get("LKBleManager").info("handleAddBleKey mBleKey=" + bleKeyInfo);
                bleKeyInfo.setUsed(1);
                bleKeyStore.saveBleKey(bleKeyInfo);
                sendUnlockCommand();
                // The disk-cached copy of this key gets the new used flag and the decrypted
                // secrets.
                DiskCache cache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
                BleKeyInfo cachedKeyInfo = (BleKeyInfo) cache.getObject(uuid);
                if (cachedKeyInfo != null) {
                    cachedKeyInfo.setUsed(1);
                    cachedKeyInfo.setToken(bleKeyInfo.getToken());
                    cachedKeyInfo.setAesSecret(bleKeyInfo.getAesSecret());
                    DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber()).put(uuid, cachedKeyInfo);
                }
            }
        } else {
            if (generalCallback != null) {
                generalCallback.onError(6027, ErrorMessages.getErrorMessage(basePayload.getCode(), "蓝牙钥匙开锁失败"));
            }
        }
    }

    /**
     * Decodes one notification as CBOR. The key is aesKey during the session exchange, then the
     * session key in lockMac, or none when both are empty. Returns -1 when decoding fails and 0
     * otherwise; routing runs on the main thread.
     */
    private int receiveData(final byte[] data) {
        Logger2.get("LKBleManager").debug(" receiveData");
        byte[] key = null;
        if (aesKey != null && aesKey.length > 0) {
            key = aesKey;
        } else {
            if (!TextUtils.isEmpty(lockMac)) {
                key = lockMac.getBytes();
            }
        }
        final BaseResponse response = BleCommandBuilder.parseCborResponse(data, key);
        if (response == null) {
            Logger2.get("LKBleManager").debug(" response parse cbor fail");
            return -1;
        }
        Logger2.get("LKBleManager").debug("response parse cbor result(1):" + new Gson().toJson(response) + " classname:" + response.getClass().getSimpleName());
        Logger2.get("LKBleManager").debug("response instanceof BasePayload" + (response instanceof BasePayload));
        Logger2.get("LKBleManager").debug("response instanceof BasePayloadDeviceActive" + (response instanceof BasePayloadDeviceActive));
        if (response instanceof BasePayload) {
            Logger2.get("LKBleManager").debug(" handle BasePayload " + new Gson().toJson(response));
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    BasePayload basePayload = (BasePayload) response;
                    dispatchPayload2(basePayload, data);
                }
            });

        } else if (response instanceof BasePayloadDeviceActive) {
            Logger2.get("LKBleManager").debug(" handle BasePayloadDeviceActive " + new Gson().toJson(response));
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger2.get("LKBleManager").debug(" handle BasePayloadDeviceActive ");
                    handleAddKeyResult(deviceId, (BasePayloadDeviceActive) response, data);
                }
            });
        }
        return 0;
    }

    /**
     * Runs the password list sync of clearPasswords with isPwdSync set, so afterwards
     * clearAllPasswords also reports the server's password list.
     */
    @Override
    public void deletePassword(Context context, String uuid, YDBleCallback.OperatePwdCallback operatePwdCallback) {
        Logger2.get("LKBleManager").info("call api getPasswordsFromServer----------");
        this.context = context;
        this.uuid = uuid;
        this.operatePwdCallback = operatePwdCallback;
        isPwdSync = true;
        clearPasswords(context, uuid, operatePwdCallback);
    }

    /**
     * Not supported here: reports -1 at once.
     */
    @Override
    public void unbindFace(Context context, String uuid, String deviceId, String macAddress, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    /**
     * Sends the caller's params to the lock as add_pwd in mode 52; results reach the callback.
     */
    @Override
    public void getLockParams(Context context, String bleMac, String uuid, Map<String, Object> extraParams, final YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api addPwd2Lock----------mac :" + bleMac + ",uuid:" + uuid + ",keyInfo:" + this.gson.toJson(extraParams));
        this.needReconnect = true;
        this.context = context;
        this.bleMac = bleMac;
        this.uuid = uuid;
        this.extraParams = extraParams;
        this.generalCallback = callback;
        connectForAction(52);
    }

    /**
     * Starts mode 17, a plain connect; success is reported from notifyConnectState once the link
     * is up.
     */
    @Override
    public void disconnectLock(Context context, String macAddress, YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api connectLock------------,mac" + macAddress);
        this.context = context;
        this.bleMac = macAddress;
        this.batteryQuery = true;
        connectCallback = callback;
        setActionMode(17);
        startScanTask();
    }

    @Override
    public void unbindFingerprint(Context context, String uuid, String deviceId, String macAddress, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    /**
     * Fetches secretKey, then loads this device's key from the server; failures are only logged.
     */
    private void getEncryptKey(Context context, String macAddress) {
        ApiRequests.fetchDefaultValue(new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger2.get("LKBleManager").debug("get encryptKey success");
                secretKey = result;
                fetchKeyFromServer();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger2.get("LKBleManager").info("获取encryptkey失败" + errorCode + " - " + errorMsg);
            }

            @Override
            public void onWrong(int errorCode, String reason) {
                Logger2.get("LKBleManager").info("获取encryptkey失败");
            }
        });
    }

    /**
     * Reports one error to every callback that is set, whatever operation it belongs to.
     */
    private void notifyAllError(int errorCode, String errorMsg){
        if (bindLockCallback != null) {
            bindLockCallback.onError(errorCode, errorMsg);
        }
        if (generalCallback != null) {
            generalCallback.onError(errorCode, errorMsg);
        }
        if (operatePwdCallback != null) {
            operatePwdCallback.onError(errorCode, errorMsg);
        }
        if (historyCallback != null) {
            historyCallback.onError(errorCode, errorMsg);
        }
        if (batteryCallback != null) {
            batteryCallback.onError(errorCode, errorMsg);
        }
        if (connectCallback != null) {
            connectCallback.onError(errorCode, errorMsg);
        }
        if (deleteCallback != null) {
            deleteCallback.onError(errorCode, errorMsg);
        }
        if (fpCallback != null) {
            fpCallback.onError(errorCode, errorMsg);
        }
        if (faceCallback != null) {
            faceCallback.onError(errorCode, errorMsg);
        }

        if (nfcCallback != null) {
            nfcCallback.onError(errorCode, errorMsg);
        }

        if (firmwareCallback != null) {
            firmwareCallback.onError(errorCode, errorMsg);
        }
        if (bindStateCallback != null) {
            bindStateCallback.onError(errorCode, errorMsg);
        }
    }

    // An error code of -1 passes the reason through unchanged.
    private boolean handleSyncError(int errorCode, String syncType, String reason) {
        // Checks fp, face, pwd, nfc and black_nfc in that order and returns true once a matching
        // callback was told, false when none is set. For codes other than -1 the reason gets a
        // default and goes through ErrorMessages with the code.
        if (fpCallback != null && Objects.equals(syncType, "fp")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步指纹列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            fpCallback.onError(Constants.YD_BLE_PROGRESS_CODE_SYNC_FP_LIST_FAIL, reason);
            return true;
        }
        if (faceCallback != null && Objects.equals(syncType, "face")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步人脸列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            faceCallback.onError(Constants.YD_BLE_PROGRESS_CODE_SYNC_FACE_LIST_FAIL, reason);
            return true;
        }
        if (operatePwdCallback != null && Objects.equals(syncType, "pwd")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步密码列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            operatePwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, reason);
            return true;
        }

        if (nfcCallback != null && Objects.equals(syncType, "nfc")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步NFC列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            nfcCallback.onError(6062, reason);
            return true;
        }

        if (nfcCallback != null && Objects.equals(syncType, "black_nfc")) {
            if (errorCode != -1) {
                if (TextUtils.isEmpty(reason)) {
                    reason = "同步NFC黑名单列表失败";
                }
                reason = ErrorMessages.getErrorMessage(errorCode, reason);
            }
            nfcCallback.onError(6063, reason);
            return true;
        }
        return false;
    }
    private YDBleCallback.GeneralCallback offlineOpenCallback;

    /**
     * Uploads the lock's bind state; the result reaches generalCallback only in mode 39, where it
     * ends the activation chain.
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
     * Loads room info; when present it is sent as set_room_info, when null mode 39 continues with
     * get_bind_state and the room callback gets 6130.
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
     * Uploads the lock's server info, then requests the server time to continue the chain;
     * failures reach generalCallback only in mode 39.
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
     * Writes the network link array to the lock; in mode 39 its reply leads to get_dev_info.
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
     * Hands a key-operation reply to the pass-through manager when one exists.
     */
    private void dispatchPayload(final BasePayload payload, final byte[] data) {
        if (authHandler != null) {
            authHandler.handleDeviceResponse(payload, data);
        }
    }

    /**
     * Removes each given uuid from the offline key cache, then reports success.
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
        // A missing or unreadable error_code leaves errCode at 0 and is treated as success.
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
                generalCallback.onError(errCode, payload.getParams().toString());
            }
        }
    }

    /**
     * Routes a connection failure to the callback of the current mode; the disconnect code and
     * 5051 get their own descriptions.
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

                // After mode 3 fails, a pending password clear still runs once.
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
                    final String msg = errorDesc;

                    // In dark bind a disconnect is reported 5 seconds later.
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
                generalCallback = null;
            }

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
            if (upgradeSender != null && !upgradeSender.isAwaitingReply()) {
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
            if (generalCallback != null) {
                generalCallback.onError(errorCode, errorDesc);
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
            // A failure reaches upgradeSender only while mFetchingFirmware is set; the flag is
            // then set true for the next attempt.
            if (mFetchingFirmware && upgradeSender != null) {
                upgradeSender.notifyError(errorCode, errorDesc);
            }
            mFetchingFirmware = true;
        } else if (actionMode == 31) {
            // 同步版本号
            Logger2.tag("LKBleManager").error("同步版本号失败");
            if (bindStateCallback != null) {
                bindStateCallback.onError(errorCode, errorDesc);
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
                authHandler.fail(errorCode, errorDesc);
            }
        } else if (actionMode == 40) {
            //绑定nb门锁
            Logger2.tag("LKBleManager").error("绑定NB门锁失败");
            if (firmwareCallback != null) {
                firmwareCallback.onError(errorCode, errorDesc);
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

    private String mSecondParam;

    /**
     * Writes ENABLE_NOTIFICATION_VALUE to the CCCD, then turns on local delivery. The descriptor
     * write completes in onDescriptorWrite, which starts the action; the enable flag affects only
     * setCharacteristicNotification.
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null) {
            return false;
        }

        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null) {
            return false;
        }
        if (!clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        if (!gatt.writeDescriptor(clientConfig)) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        Logger2.tag("LKBleManager").debug("set Characteristic Notification successful");
        return true;
    }

    /**
     * Walks the AD structures of length, type and data. For the record 02 01 06 03 FF 12 34, the
     * first structure has type 01 and is skipped, the next starts at index 3 with type FF and
     * returns 12 34. A zero length or a structure past the end returns null.
     */
    private byte[] findAdvField(byte type, byte[] scanRecord) {
        try{
            int positionIndex = 0;
            while (positionIndex < scanRecord.length - 1) {
                /* scanRecord format:
                 * 1 byte:  length
                 * 1 byte:  AD Type
                 * n bytes: AD Data
                 */
                int length = scanRecord[positionIndex] & 0xFF;
                if (length == 0 || positionIndex + length >= scanRecord.length) {
                    return null;
                }
                int dataIndex = positionIndex + 1;
                if (scanRecord[dataIndex] == type) {
                    byte[] data = new byte[length - 1];
                    for (int i = 0; i < length - 1; i++) {
                        data[i] = scanRecord[dataIndex + 1 + i];
                    }
                    return data;
                }
                positionIndex += length + 1;
            }
            return null;
        }catch (ArrayIndexOutOfBoundsException e){
            Logger2.tag("LKBleManager").debug("adv_report_parse e:"+e);
            return null;
        }
    }

    /**
     * Adds a device once per address, compared case-insensitively, and only at RSSI -95 or above.
     */
    private void addScanDevice(BluetoothDevice bleDevice, int rssi) {
        if (scanResults == null) {
            scanResults = new ArrayList<>();
        }
        boolean isExist = false;

        for (ScanDeviceInfo scanInfo : scanResults) {
            if (CommonUtils.isSameIgnoreCase(scanInfo.getBleDevice().getAddress(), bleDevice.getAddress())) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            if (rssi >= -95) {
                ScanDeviceInfo scanInfo = new ScanDeviceInfo();
                scanInfo.setBleDevice(bleDevice);
                scanInfo.setRssi(rssi);
                scanResults.add(scanInfo);
            }
        }
    }

    /**
     * Asks the lock for the history events recorded after the given time.
     */
    private void requestHistoryEvents(long afterTime) {
        SyncHistoryEventsRequestInfo requestInfo = new SyncHistoryEventsRequestInfo();
        requestInfo.setMethod("get_event");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        SyncHistoryEventsRequestInfo.Params params = new SyncHistoryEventsRequestInfo.Params();
        params.setAftertime(afterTime);
        requestInfo.setParams(params);
        // Like every lock request, it is encoded with the session key's bytes.
        writeBytes(BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo)));
    }

    /**
     * Opens the lock in mode 1 for bleMac. It uses the local key for the id in deviceId, or
     * fetches one from the server for this.deviceId, then reuses or creates the link. A missing
     * key on the server starts resetBleKey.
     */
    @Override
    public void setLockInfo(Context context, String lockMac, String deviceId, String deviceName, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api openLock-------------,mac" + lockMac);
        this.context = context;
        this.bleMac = lockMac;
        this.batteryQuery = true;
        this.uuid = deviceId;
        this.mSecondParam = deviceName;
        generalCallback = callback;
        this.needReconnect = true;
        this.bindInProgress = false;
        this.lastOperateTime = System.currentTimeMillis();
        Logger2.tag("LKBleManager").debug("start open lock, uuid is: " + deviceId);
        setActionMode(1);
        BleKeyInfo bleKey = bleKeyStore.getBleKeyByUuid(deviceId);
        Logger2.tag("LKBleManager").debug("openLock mBleKey" + bleKey);
        if (null == bleKey) {
            Logger2.tag("LKBleManager").debug("本地没有蓝牙钥匙，开始从服务器上取钥匙");
            ApiRequests.fetchBleKey(this.deviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                @Override
                public void onSuccess(BleKeyInfo data) {
                    if (null != data) {
                        Logger2.tag("LKBleManager").debug(data);
                        Logger2.tag("LKBleManager").debug("从服务器上获取到蓝牙钥匙");
                        try {
                            data.setToken(AesUtil.decrypt(data.getToken(), secretKey));
                            data.setAesSecret(AesUtil.decrypt(data.getAesSecret(), secretKey));
                            bleKeyInfo = data;
                            bleKeyStore.saveBleKey(bleKeyInfo);
                            if (CommandSender.this.gatt != null && CommandSender.this.connected) {
                                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is connected");
                                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)) {
                                    CommandSender.this.dispatchAction(1);
                                } else {
                                    if (gatt != null) {
                                        CommandSender.this.disconnectGatt();
                                    }
                                    CommandSender.this.startScanTask();
                                }
                            } else {
                                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                                CommandSender.this.startScanTask();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (generalCallback != null) {
                                generalCallback.onError(-1, e.toString());
                            }
                        }
                    } else {
                        CommandSender.this.resetBleKey();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Logger2.tag("LKBleManager").debug(msg);
                    CommandSender.this.resetBleKey();
                }

                @Override
                public void onWrong(int code, String msg) {
                    if (generalCallback != null) {
                        generalCallback.onError(code, msg);
                    }
                    Logger2.tag("LKBleManager").debug(msg);
                }
            });
            return;
        }
        Logger2.tag("LKBleManager").debug("获取蓝牙钥匙id = " + bleKey.getId());
        this.bleKeyInfo = bleKey;
        if (null != this.gatt && this.connected) {
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(1);
            } else {
                // Only disconnects, without close or clearing connected, then scans.
                BluetoothGatt bluetoothGatt = this.gatt;
                if (null != bluetoothGatt) {
                    bluetoothGatt.disconnect();
                }
                startScanTask();
            }
        } else {
            disconnectGatt();
            Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
            startScanTask();
        }
    }

    /**
     * Asks the server for device info and reports it to generalCallback; a nonzero status reports
     * success with no data.
     */
    private void queryDeviceInfo(Context context, String uuid) {
        httpClient.getDeviceInfo(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onError(int code, String msg) {
                if (generalCallback != null) {
                    generalCallback.onError(code, msg);
                }
            }

            @Override
            public void onSuccess(Object... resultArgs) {
                int statusCode = (int) resultArgs[0];
                if (statusCode == 0) {
                    DeviceInfo deviceInfoObj = (DeviceInfo) resultArgs[1];
                    if (null != generalCallback) {
                        generalCallback.onSuccess(deviceInfoObj);
                    }
                } else {
                    if (null != generalCallback) {
                        generalCallback.onSuccess();
                    }
                }
            }

            @Override
            public void onWrong(String msg) {
                // onWrong retries 3 seconds later through message 103, with no limit.
                Message message = new Message();
                message.what = 103;
                handler.sendMessageDelayed(message, 3000);
            }
        });
    }

    /**
     * Closes the GATT link; the public name for disconnectGatt.
     */
    @Override
    public void release() {
        Logger2.tag("LKBleManager").info("-------------call api stopConnect-------------mCurGatt: " + this.gatt);
        disconnectGatt();
    }

    /**
     * Adds a password in mode 4. pwdInfo's permission is read without a null check, so it must be
     * set.
     */
    @Override
    public void updatePassword(Context context, String lockMac, String deviceId, LockPasswordInfo pwdInfo, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag("LKBleManager").debug("call api writePassword2Lock----------,mac" + lockMac);
        this.context = context;
        this.bleMac = lockMac;
        this.batteryQuery = true;
        this.uuid = deviceId;
        this.passwordInfo = pwdInfo;
        this.operatePwdCallback = callback;
        List<List<Long>> list = this.mTimeLists;
        if (null != list) {
            list.clear();
        }
        setActionMode(4);
        // status 5 is a password limited by use count
        if (pwdInfo.getPermission().getStatus() == 5 && !this.connecting) {
            YDBleCallback.OperatePwdCallback operatePwdCallback2 = this.operatePwdCallback;
            if (operatePwdCallback2 != null) {
                operatePwdCallback2.onError(-1, "该门锁不支持添加次数密码");
                return;
            }
            return;
        }
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt has connected");
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(4);
            } else if (null != this.gatt) {
                this.disconnectGatt();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag("LKBleManager").debug("get bluetoothdevice failed");
        }
    }

    /**
     * Deletes the password with id pwdId in mode 5; isEnabled is only stored in mDelPwdFlag.
     */
    @Override
    public void setPasswordEnabled(Context context, String deviceId, int pwdId, boolean isEnabled, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag("LKBleManager").debug("call api delPasswordOfLock----------");
        this.context = context;
        this.uuid = deviceId;
        pwdSlot = pwdId;
        Logger2.tag("LKBleManager").debug("pwdId:" + pwdSlot);
        this.mDelPwdFlag = isEnabled;
        this.operatePwdCallback = callback;
        List<List<Long>> list = this.mTimeLists;
        if (null != list) {
            list.clear();
        }
        setActionMode(5);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt has connected");
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(5);
            } else if (null != this.gatt) {
                this.disconnectGatt();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag("LKBleManager").debug("get bluetoothdevice failed");
        }
    }

    /**
     * Mode 48: reads the black NFC list from the lock and uploads it; results reach the callback.
     */
    @Override
    public void deleteNfcCard(Context context, String lockMac, String deviceId, YDBleCallback.OperateNFCCallback callback) {
        Logger2.tag("LKBleManager").debug("call api updateBlackNFCs2Server ------------,mac" + lockMac);
        this.context = context;
        this.bleMac = lockMac;
        this.uuid = deviceId;
        this.nfcCallback = callback;
        this.mBlackNfcList.clear();
        connectForAction(48);
    }

    /**
     * NB activation, mode 39: set_net_link_info, get_dev_info, seed registration, get_dev_server,
     * server time and synctime, set_dev_info, room info and set_room_info, then get_bind_state,
     * whose upload reports success. Each step waits for the previous reply, and failures reach the
     * callback.
     */
    @Override
    public void getLockInfo(Context context, String lockMac, String deviceId, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api setNBActive ------------,mac" + lockMac);
        this.needReconnect = true;
        this.context = context;
        this.bleMac = lockMac;
        this.uuid = deviceId;
        this.generalCallback = callback;
        connectForAction(39);
    }

    /**
     * Mode 40: sends the signed bind opcode 140 to the lock last set in bleMac.
     */
    @Override
    public void stopScan(YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api ble bind nb lock ------------");
        this.firmwareCallback = callback;
        connectForAction(40);
    }

    /**
     * 发送透传命令
     * @param cmdBytes 命令字节数组
     */
    protected void sendPassThrough(byte[] cmdBytes, long delay) {
        // Writes the raw command after delay ms with no re-encoding.
        Logger2.tag("LKBleManager").debug("发送 透传命令" + HexUtil.toSpacedHex(cmdBytes));
        writeBytesDelayed(cmdBytes, delay);
    }

    private void sendBindCmd(String time, String token) {
        Logger2.tag("LKBleManager").debug("发送 暗绑 命令");
        byte[] cmd = BleCommandBuilder.buildTimeSyncCommand(0x21, time, token);
        writeBytes(cmd);
    }

    /**
     * Updates an existing password in mode 20; opMode goes to the static operateMode, which picks
     * isFreeze and the server operation.
     */
    @Override
    public void addPassword(Context context, String deviceId, LockPasswordInfo pwdInfo, int opMode, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag("LKBleManager").debug("call api updatePassword2Lock----------" + pwdInfo);
        this.context = context;
        this.uuid = deviceId;
        this.passwordInfo = pwdInfo;
        pwdSlot = pwdInfo.getId();
        Logger2.tag("LKBleManager").debug("pwdId:" + pwdSlot);
        this.operateMode = opMode;
        this.operatePwdCallback = callback;
        List<List<Long>> list = this.mTimeLists;
        if (null != list) {
            list.clear();
        }

        Logger2.tag("LKBleManager").debug("updatePassword2Lock type is: " + opMode);
        Logger2.tag("LKBleManager").debug("updatePassword2Lock pwdInfo is: " + pwdInfo);
        setActionMode(20);
        if (opMode == 5 && !this.connecting) {
            YDBleCallback.OperatePwdCallback operatePwdCallback2 = this.operatePwdCallback;
            if (operatePwdCallback2 != null) {
                operatePwdCallback2.onError(-1, "该门锁不支持修改密码次数");
                return;
            }
            return;
        }
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag("LKBleManager").debug("updatePassword2Lock start connect Gatt, mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                Logger2.tag("LKBleManager").debug("updatePassword2Lock start connect Gatt, mCurGatt has connected");
                dispatchAction(20);
            } else if (null != this.gatt) {
                this.disconnectGatt();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag("LKBleManager").debug("updatePassword2Lock get bluetoothdevice failed");
        }
    }

    /**
     * Mode 3: fetches the server's passwords, then reads the lock's list with sync_key_list and
     * uploads it. The server request uses this.deviceId, while the argument goes to uuid.
     */
    @Override
    public void clearPasswords(Context context, String deviceId, YDBleCallback.OperatePwdCallback callback) {
        Logger2.tag("LKBleManager").debug("call api updatePasswords2Server----------");
        this.context = context;
        this.uuid = deviceId;
        this.operatePwdCallback = callback;
        List<List<Long>> list = this.mTimeLists;
        if (null != list) {
            list.clear();
        }
        setActionMode(3);
        ApiRequests.fetchPwdAndFp(this.deviceId, new HttpInterface.NetCallback<PwdAndFp>() {
            @Override
            public void onSuccess(PwdAndFp data) {
                CommandSender.this.mPasswordList.clear();
                CommandSender.this.mPasswordList.addAll(data.getInfo().getPasswords());
                try {
                    if (CommandSender.this.gatt == null || !CommandSender.this.connected) {
                        Logger2.tag("LKBleManager").debug("updatePasswords2Server start connect Gatt, mCurGatt is null");
                        CommandSender.this.needReconnect = true;
                        CommandSender.this.startScanTask();
                        return;
                    }
                    if (CommonUtils.isSameIgnoreCase(CommandSender.this.bluetoothDevice.getAddress(), CommandSender.this.bleMac)) {
                        Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt has connected");
                        CommandSender.this.dispatchAction(3);
                    } else if (null != CommandSender.this.gatt) {
                        CommandSender.this.disconnectGatt();
                        CommandSender.this.needReconnect = true;
                        CommandSender.this.startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    Logger2.tag("LKBleManager").debug("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (CommandSender.this.operatePwdCallback != null) {
                    CommandSender.this.operatePwdCallback.onError(5050, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                if (CommandSender.this.operatePwdCallback != null) {
                    CommandSender.this.operatePwdCallback.onError(5050, msg);
                }
            }
        });
    }

    /**
     * Mode 42: clears the static pending data and the last batch request, then connects and sends
     * batch_opt_key.
     */
    @Override
    public void batchOptionKeys(Context context, String lockMac, String deviceId, String lockName, BatchOptionKeyInfo batchKeyInfo, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api batchOptionKey------------mac :" + lockMac + ",uuid:" + deviceId + ",phone:" + lockName);
        BleCommandBuilder.pendingData = null;
        this.batchKeyRequest = null;
        this.context = context;
        this.bleMac = lockMac;
        this.batteryQuery = true;
        this.uuid = deviceId;
        this.lockName2 = lockName;
        this.generalCallback = callback;
        this.batchKeyInfo = batchKeyInfo;
        connectForAction(42);
    }

    /**
     * Not supported here: reports -1 at once.
     */
    @Override
    public void addFaceWithId(Context context, String lockMac, String lockModel, String deviceId, int index, FaceInfo faceInfo, String lockName, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void addFace(Context context, String lockMac, String lockModel, String deviceId, int index, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void updateFace(Context context, String lockMac, String lockModel, String deviceId, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    /**
     * Mode 47: reads the lock's face list and uploads it; results reach the callback.
     */
    @Override
    public void deleteFace(Context context, String lockMac, String deviceId, String lockName, YDBleCallback.OperateFaceCallback callback) {
        Logger2.tag("LKBleManager").debug("call api syncFaceList------------ mac :" + lockMac + ",uuid:" + deviceId + ",phone:" + lockName);
        // Same reset of the static pending data as in batchOptionKeys.
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = lockMac;
        this.batteryQuery = true;
        this.uuid = deviceId;
        this.lockName2 = lockName;
        this.faceCallback = callback;
        this.faceIds.clear();
        connectForAction(47);
    }

    /**
     * Mode 27: deletes the key with id cmdId from the lock that bleMac already names, since bleMac
     * is not set here.
     */
    @Override
    public void sendLockCmd(Context context, String lockMac, String deviceId, String lockName, int cmdId, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api deleteBleKey----------mac :" + lockMac + ",uuid:" + deviceId + ",phone:" + lockName);
        this.context = context;
        this.uuid = deviceId;
        this.deleteKeyId = cmdId;
        this.bindCallback = callback;
        setActionMode(27);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            Logger2.tag("LKBleManager").debug("start connect Gatt, mCurGatt has connected");
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(27);
            } else if (null != this.gatt) {
                this.disconnectGatt();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.tag("LKBleManager").debug("get bluetoothdevice failed");
        }
    }

    /**
     * Mode 49 Wi-Fi setup. Arguments map as: lockSerial is the SSID, firmwareVersion the password,
     * encrypted the static-IP flag, hardwareVersion the IP, lockModel the mask, smartToken the DNS
     * and lockName the gateway.
     */
    @Override
    public void setLockSettings(Context context, String lockMac, String deviceId, String lockSerial, String firmwareVersion, boolean encrypted, String hardwareVersion, String lockModel, String lockName, String smartToken, YDBleCallback.GeneralCallback callback) {
        Logger2.tag("LKBleManager").debug("call api setWifiConfig----------mac :" + lockMac + ",uuid:" + deviceId + ",ssid:" + lockSerial);
        this.needReconnect = true;
        this.context = context;
        this.bleMac = lockMac;
        this.uuid = deviceId;
        this.mWifiPassword = firmwareVersion;
        this.adminCode = lockSerial;
        this.encrypted = encrypted;
        this.lockSerial = hardwareVersion;
        this.lockModel = lockModel;
        this.firmwareVersion = lockName;
        this.hardwareVersion = smartToken;
        this.generalCallback = callback;
        connectForAction(49);
    }

    /**
     * Mode 51 sends cancel_nfc; deviceId is taken as the address and lockMac as the uuid.
     */
    @Override
    public void setLockAdmin(Context context, String deviceId, String lockMac, YDBleCallback.GeneralCallback callback) {
        this.needReconnect = true;
        this.context = context;
        this.bleMac = deviceId;
        this.uuid = lockMac;
        this.generalCallback = callback;
        connectForAction(51);
    }

    /**
     * 匹配门锁，直接回调门锁已绑定
     * @param context
     * @param bleMac
     * @param uuid
     * @param matchCallback 回调
     */
    @Override
    public void matchLock(final Context context, String bleMac, String uuid, final YDBleCallback.matchLockCallback matchCallback) {
        Logger2.tag("LKBleManager").log("call api matchLock------------uuid is:" + uuid);
        this.context = context;
        this.uuid = uuid;
        matchCallback.onSuccess("门锁已绑定");
    }

    /**
     * 判断本地保存的映射中是否存在该MAC
     * @param deviceMac 门锁MAC
     * @return true-存在, false-不存在
     */
    @Override
    public boolean isLockOnline(String deviceMac) {
        // The map file is named from lockName2, so the result depends on the last call that set
        // it.
        if(FileUtils.loadMap(context, lockName2 + "_uuid_addr").containsKey(deviceMac)){
            return true;
        }
        return false;
    }

    /**
     * Mode 53 sends keyInfo as add_fp; uuid is taken as the address and lockName as the uuid.
     */
    @Override
    public void setLockParams(Context context, String uuid, String lockName, Map<String, Object> keyInfo, YDBleCallback.GeneralCallback callback) {

        Logger2.tag("LKBleManager").log("call api addPwd2Lock----------mac :" + uuid + ",uuid:" + lockName + ",keyInfo:" + gson.toJson(keyInfo));
        needReconnect = true;
        this.context = context;
        this.bleMac = uuid;
        this.uuid = lockName;
        this.extraParams = keyInfo;
        generalCallback = callback;

        connectForAction(53);
    }

    /**
     * Mode 6 history read: fetches the server's latest time, then connects and requests events
     * after it.
     */
    @Deprecated
    @Override
    public void queryHistoryByTime(Context context, String lockMac, String uuid, long startTime, int curPage, int pageSize, final YDBleCallback.HistoryCallback historyCallback) {
        Logger2.tag("LKBleManager").log("call api getOpenDoorHistoryFromServer----------");

        this.context = context;
        this.bleMac = lockMac;
        batteryQuery = true;
        this.uuid = uuid;
        historySyncType = 1;
        //清空历史同步的记录缓存
        historyRecords.clear();
        this.historyCallback = historyCallback;

        setActionMode(6);

        ApiRequests.fetchOpenDoorHistory(deviceId, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo response) {
                historyLatestTime = response.getTime();
                Logger2.tag("LKBleManager").log("从服务器上取得的历史记录时间戳是："+response.getTime());
                try {
                    if (gatt != null && connected) {
                        Logger2.tag("LKBleManager").log("start connect Gatt, mCurGatt has connected");
                        if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)){
                            dispatchAction(6);
                        }else if (gatt != null){
                            disconnectGatt();
                            needReconnect = true;
                            startScanTask();
                        }
                    }else {
                        Logger2.tag("LKBleManager").log("start connect Gatt, mCurGatt is null");
                        needReconnect = true;
                        startScanTask();
                    }
                } catch (IllegalArgumentException exception) {
                    Logger2.tag("LKBleManager").log("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String availableVersion) {
                // Errors go to onStage, not onError; onWrong reports nothing.
                historyCallback.onStage(code, availableVersion);
            }

            @Override
            public void onWrong(int errcode, String errmsg) {

            }
        });
    }

    /**
     * Mode 6 history read by page type curPage: fetches the server's latest time, then connects
     * and requests events after it.
     */
    @Override
    public void queryHistory(Context context, String lockMac, String uuid, int curPage, final YDBleCallback.HistoryCallback historyCallback) {
    this.context = context;
        historySyncType = curPage;

        this.uuid = uuid;
        this.bleMac = lockMac;

        batteryQuery = true;
        authenticated = false;
        this.context = context;

        this.historyCallback = historyCallback;

        historyRecords.clear();

        setActionMode(6);

        ApiRequests.fetchOpenDoorHistoryPage(deviceId, curPage, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo response) {
                historyLatestTime = response.getTime();
                Logger2.tag("LKBleManager").log("uploadOpenDoorHistory2Server 从服务器上取得的历史记录时间戳是 * 1000：" + historyLatestTime);

                try {
                    if (gatt != null && connected) {
                        if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)){
                            dispatchAction(6);
                        }else if (gatt != null){
                            disconnectGatt();
                            needReconnect = true;
                            startScanTask();
                        }

                    }else {
                        needReconnect = true;
                        startScanTask();
                    }
                }catch (IllegalArgumentException exception) {
                    CommandSender.this.historyCallback.onError(6053, "上传开门历史记录失败");
                    Logger2.tag("LKBleManager").log("uploadOpenDoorHistory2Server get bluetooth device failed");
                }
            }

            @Override
            public void onError(int code, String error) {
              CommandSender.this.historyCallback.onError(code, "上传开门历史记录失败");
                Logger2.tag("LKBleManager").log("uploadOpenDoorHistory2Server onError code:"+code+ ", error:"+ error);
            }

            @Override
            public void onWrong(int errcode, String errmsg) {
                CommandSender.this.historyCallback.onError(errcode, "上传开门历史记录失败");
                Logger2.tag("LKBleManager").log("uploadOpenDoorHistory2Server onWrong error:"+ errmsg);
            }
        });
    }

    /**
     * Sends the collected records to the server in one batch. The next step,
     * notifyHistoryUploadFinished, runs only when the server accepts them.
     */
    private void uploadHistoryRecords(List<String> historyList) {
        Logger2.tag("LKBleManager").log("开始向服务器上传历史记录");
        SyncHistory.Params params = new SyncHistory.Params();
        params.setData(historyList);
        ApiRequests.uploadSyncHistory(deviceId, params, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                historyCallback.onStage(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS, "上传开门历史记录成功");
                // authenticated is set only after the stage callback and only on upload success.
                // Both failure paths leave it false and skip notifyHistoryUploadFinished.
                authenticated = true;
                Logger2.tag("LKBleManager").log("向锁发送删除锁里的旧的记录的命令 mSyncHistoryType: " + historySyncType);
                notifyHistoryUploadFinished();
            }

            @Override
            public void onError(int code, String error) {
                historyCallback.onError(code, error);
            }

            @Override
            public void onWrong(int errcode, String errmsg) {
                Logger2.tag("LKBleManager").log("upload history: inform server failed");
                historyCallback.onError(errcode, "更新历史失败");
            }
        });
    }

    /**
     * The request carries only keyType pwd.
     */
    private void sendGetPwdListCommand(String mac, String uuid) {
        Logger2.tag("LKBleManager").log("sendGetPwdListCommand");
        SyncKeyListRequestInfo requestInfo = new SyncKeyListRequestInfo();
        requestInfo.setMethod("sync_key_list");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        SyncKeyListRequestInfo.Params params = new SyncKeyListRequestInfo.Params();
        params.setKeyType("pwd");
        requestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo));
        writeBytes(bytes);
    }

    /**
     * keyId is the lock slot to delete.
     */
    private void sendDelPwdCommand(String mac, int keyId) {
        Logger2.tag("LKBleManager").log("sendDelPwdCommand");
        DeleteKeyRequestInfo requestInfo = new DeleteKeyRequestInfo();
        requestInfo.setMethod("delete_pwd");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        DeleteKeyRequestInfo.Params params = new DeleteKeyRequestInfo.Params();
        params.setKeyId(keyId);
        requestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo));
        writeBytes(bytes);
    }

    private void sendAddPwdCommand(LockPasswordInfo pwdInfo, String mac) {
        Logger2.tag("LKBleManager").log("pwd info:  " + pwdInfo);
        PasswordRequestInfo passwordAddRequestInfo = new PasswordRequestInfo();
        passwordAddRequestInfo.setMethod("add_pwd");
        passwordAddRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        PasswordRequestInfo.Params params = new PasswordRequestInfo.Params();
        params.setKeyId(pwdInfo.getId());

        // Key id 999 marks the admin password.
        params.setAdmin(pwdInfo.getId() == 999);
        params.setUserId(0);
        params.setMemberId(255);
        params.setIsCoerce(false);

        if (pwdInfo.getBack_rent_remind() != null) {
            params.setBackRentRemind(pwdInfo.getBack_rent_remind() == 2);
        } else {
            params.setBackRentRemind(false);
        }
        params.setPwdValue(pwdInfo.getPwdValue());

        // A null permission or status 0 sends state 1.
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 0) {
            params.setState(pwdInfo.getPermission().getStatus());
        }else{
            params.setState(1);
        }

        //密码冻结状态
        params.setIsFreeze(pwdInfo.getPwd_state() == 5);

        YDPermission keyDateInfo = new YDPermission();
        // Status 1 sends empty times; any other status copies begin and end converted from ms to
        // s.
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 1) {
            copyPermissionTime(keyDateInfo, pwdInfo.getPermission());
        }
        params.setPermission(keyDateInfo);
        passwordAddRequestInfo.setParams(params);
        // 日志中不输出密码内容
        Logger2.tag("LKBleManager").log("passwordAddRequestInfo: method add_pwd, keyId " + pwdInfo.getId());

        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(passwordAddRequestInfo));
        writeBytes(bytes);
    }

    /**
     * Only a failure is reported; a code of 0 sends no callback.
     */
    private void handleFaceDeleteResult(BasePayload basePayload) {
        Logger2.tag("LKBleManager").log("handleFaceDeleteResult" + basePayload);
        if (basePayload.getCode() == 0) {
        } else {
            if (faceCallback != null) {
                faceCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DELETE_FACE_FAIL, ErrorMessages.getErrorMessage(basePayload.getCode(), "删除人脸失败"));
            }
        }
    }

    /**
     * 删除服务器上的蓝牙钥匙
     * @param context
     * @param uuid
     * @param lockMac
     * @param callback
     */
    @Override
    public void getBattery(Context context, final String uuid, String lockMac, final YDBleCallback.GeneralCallback callback) {
        // Server-only call to unbindSlave for uuid and lockMac; onWrong reports nothing.
        Logger2.tag("LKBleManager").log("call api delBleKeyOfServer----------");

        this.context = context;
        this.uuid = uuid;
        this.lockName2 = lockMac;
        generalCallback = callback;

        httpClient.unbindSlave(context, uuid, lockMac, new HttpInterface.GeneralCallback() {


            @Override
            public void onSuccess(Object... response) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                callback.onError(code, error);
            }

            @Override
            public void onWrong(String errmsg) {

            }
        });
    }

    /**
     * Integer division drops the milliseconds, so a begin of 86,400,999 ms becomes 86,400 s.
     */
    private void copyPermissionTime(YDPermission dstKeyDateInfo, YDPermission srcKeyDateInfo) {
        dstKeyDateInfo.setBegin(srcKeyDateInfo.getBegin() / 1000);
        dstKeyDateInfo.setEnd(srcKeyDateInfo.getEnd() / 1000);
    }



    /**
     * Builds update_pwd; the static operateMode, not operateFlag, picks isFreeze.
     */
    private void sendUpdatePwdCommand(LockPasswordInfo pwdInfo, int operateFlag, String mac) {
        if (pwdInfo.getPermission() != null) {
            Logger2.tag("LKBleManager").log("sendUpdatePwdCommand: pwd status is: " + pwdInfo.getPermission().getStatus() + " start is:" + pwdInfo.getPermission().getBegin() + " end:" + pwdInfo.getPermission().getEnd());
        }
        PasswordRequestInfo passwordAddRequestInfo = new PasswordRequestInfo();
        passwordAddRequestInfo.setMethod("update_pwd");
        passwordAddRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        PasswordRequestInfo.Params params = new PasswordRequestInfo.Params();
        params.setKeyId(pwdInfo.getId());
        params.setUserId(0);
        params.setMemberId(255);
        params.setIsCoerce(false);
        if (operateMode == 1) {
            params.setIsFreeze(false);
        } else if (operateMode == 2) {
            params.setIsFreeze(true);
        }

        if (pwdInfo.getBack_rent_remind() != null) {
            params.setBackRentRemind(pwdInfo.getBack_rent_remind() == 2);
        }
        if (pwdInfo.getPwdValue() != null) {
            params.setPwdValue(pwdInfo.getPwdValue());
        }
        // Unlike add_pwd, status 0 leaves state unset instead of sending 1.
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 0) {
            params.setState(pwdInfo.getPermission().getStatus());
        }
        YDPermission keyDateInfo = new YDPermission();
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 1) {
            copyPermissionTime(keyDateInfo, pwdInfo.getPermission());
        }
        params.setPermission(keyDateInfo);
        passwordAddRequestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(passwordAddRequestInfo));
        writeBytes(bytes);
    }

    /**
     * 升级固件，本类不支持单独升级，只输出日志
     * @param context
     * @param deviceId
     * @param uuid
     * @param slaveVersion
     * @param firmwareUrl
     * @param otaCallback
     */
    @Override
    public void upgradeFirmware(Context context, String deviceId, String uuid, String slaveVersion, String firmwareUrl, YDBleCallback.OtaCallback otaCallback) {
        // Only logs; no upgrade runs and the callback is not called.
        Logger2.tag("LKBleManager").log("lk management class is not suitable for an independent update firmware upgrade ");
    }

    /**
     * Sends the server's room info and NFC public key to the lock.
     */
    private void sendRoomInfoCommand(RoomInfoNew roomInfo) {
        GetRoomInfoRequestInfo roomInfoRequestInfo = new GetRoomInfoRequestInfo();
        roomInfoRequestInfo.setMethod("set_room_info");
        roomInfoRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        GetRoomInfoRequestInfo.Params params = new GetRoomInfoRequestInfo.Params();
        params.setRoomInfo(roomInfo.getRoomInfo());
        params.setNfcPublicKey(roomInfo.getNfcPublicKey());
        roomInfoRequestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(roomInfoRequestInfo));
        writeBytes(bytes);
    }

    /**
     * 添加指纹（暂不支持）
     * @param context
     * @param deviceId
     * @param uuid
     * @param lockMac
     * @param category
     * @param fingerPrintInfo
     * @param fingerId
     * @param callback
     */
    @Override
    public void addFingerprintWithId(Context context, String deviceId, String uuid, String lockMac, int category, FingerPrintInfo fingerPrintInfo, String fingerId, YDBleCallback.OperateFpCallback callback) {
        // Not supported here: reports -1 at once.
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void updateFingerprint(Context context, String deviceId, String uuid, String lockMac, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    @Override
    public void addFingerprint(Context context, String deviceId, String uuid, String lockMac, int category, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        callback.onError(-1, "暂不支持");
    }

    /**
     * Mode 25: reads the lock's fingerprint list and uploads it. uuid is taken as the address and
     * lockMac as the uuid.
     */
    @Override
    public void deleteFingerprint(Context context, String uuid, String lockMac, String lockName, YDBleCallback.OperateFpCallback callback) {
        Logger2.tag("LKBleManager").log("call api syncFingerprintList-----------,mac"+ uuid);
        BleCommandBuilder.pendingData = null;
        this.context = context;
        this.bleMac = uuid;
        batteryQuery = true;
        this.uuid = lockMac;
        this.lockName2 = lockName;
        fpCallback = callback;
        fingerLists.clear();

        connectForAction(25);
    }

    @Override
    public void startOta(Context context, String deviceId, String uuid, String lockMac, int type, String firmwareUrl, YDBleCallback.OtaCallback otaCallback) {
        Logger2.tag("LKBleManager").log("lk management class is not suitable for an independent master control upgrade ");
    }
    @Override
    public void startOtaWithInfo(Context context, String deviceId, String uuid, String lockMac, int type, String firmwareUrl, String productKey, String productModel, YDBleCallback.OtaCallback otaCallback) {
        Logger2.tag("LKBleManager").log("lk management class is not suitable for an independent new api upgrade ");
    }

    /**
     * Creates the upgrade helper with the current context and deviceId; later modes 15, 37 and 38
     * forward to it.
     */
    @Override
    public void checkFirmwareVersion(final YDBleCallback.FirmwareCallback firmwareCallback) {
        Logger2.tag("LKBleManager").log("call api firmware upgrade, get the lock version before you update the firmware------------");
        batteryQuery = true;
        upgradeSender = new OtaManager(context, this, firmwareCallback, deviceId);
    }

    /**
     * Copies the map, turning each Double into a long and normalizing nested maps recursively, so
     * 5.0 becomes 5; lists are copied as they are.
     */
    public Map<String, Object> normalizeParams(Map<String, Object> params) {
        Map<String, Object> normalized = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String valueType = value != null ? value.getClass().getSimpleName() : "null";
            Logger2.tag("LKBleManager").logDetail("entry key: " + key + ", entry value type: " + valueType);

            // 检查每个 value 的类型并进行适当的处理
            Object normalizedValue = normalizeValue(value);
            normalized.put(key, normalizedValue);
        }
        return normalized;
    }

    private Object normalizeValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Double) {
            // Truncates toward zero, so 3.9 becomes 3.
            return ((Double) value).longValue(); // 转换为 long
        } else if (value instanceof Map) {
            return normalizeParams((Map<String, Object>) value); // 递归处理嵌套的 Map
        }
        return value; // 默认返回原值
    }

    /**
     * Sends params under the given method after normalizing its numbers.
     */
    private void sendMapParamsCommand(String method, Map<String, Object> params) {

        Map<String, Object> normalizedParams = normalizeParams(params);

        MapParamsRequestInfo requestInfo = new MapParamsRequestInfo();
        requestInfo.setMethod(method);
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        requestInfo.setParams(normalizedParams);
        Logger2.tag("LKBleManager").log("sendMapParamsRequestCommand-------------method:" + method);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(requestInfo));
        writeBytes(bytes);
    }

    private void sendUpdateFpCommand(FingerPrintInfo pwdInfo, int operateFlag) {
        Logger2.tag("LKBleManager").log("sendUpdateFpCommand pwdId: " + pwdInfo.getId() + " type:" + operateFlag);
        UpdateFingerRequestInfo passwordAddRequestInfo = new UpdateFingerRequestInfo();
        passwordAddRequestInfo.setMethod("update_finger");
        passwordAddRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        UpdateFingerRequestInfo.Params params = new UpdateFingerRequestInfo.Params();
        params.setKeyId(pwdInfo.getId());
        if (pwdInfo.getBack_rent_remind() != null) {
            params.setBackRentRemind(pwdInfo.getBack_rent_remind() == 2);
        }
        // fp_state 5 sends isFreeze true.
        params.setIsFreeze(pwdInfo.getFp_state() == 5);
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 0) {
            params.setState(pwdInfo.getPermission().getStatus());
        }
        YDPermission keyDateInfo = new YDPermission();
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 1) {
            copyPermissionTime(keyDateInfo, pwdInfo.getPermission());
        }
        params.setPermission(keyDateInfo);
        passwordAddRequestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(passwordAddRequestInfo));
        writeBytes(bytes);
    }

    private void sendUpdateFaceCommand(FaceInfo pwdInfo, int operateFlag) {
        Logger2.tag("LKBleManager").log("sendUpdateFpCommand pwdId: " + pwdInfo.getId() + " type:" + operateFlag);
        UpdateFingerRequestInfo passwordAddRequestInfo = new UpdateFingerRequestInfo();
        passwordAddRequestInfo.setMethod("update_face");
        passwordAddRequestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        UpdateFingerRequestInfo.Params params = new UpdateFingerRequestInfo.Params();
        params.setKeyId(pwdInfo.getId());
        if (pwdInfo.getBack_rent_remind() != null) {
            params.setBackRentRemind(pwdInfo.getBack_rent_remind() == 2);
        }
        // faceState 5 sends isFreeze true.
        params.setIsFreeze(pwdInfo.getFaceState() == 5);
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 0) {
            params.setState(pwdInfo.getPermission().getStatus());
        }
        YDPermission keyDateInfo = new YDPermission();
        if (pwdInfo.getPermission() != null && pwdInfo.getPermission().getStatus() != 1) {
            copyPermissionTime(keyDateInfo, pwdInfo.getPermission());
        }
        params.setPermission(keyDateInfo);
        passwordAddRequestInfo.setParams(params);
        byte[] bytes = BleCommandBuilder.encodeEchoCbor(lockMac.getBytes(), new Gson().toJson(passwordAddRequestInfo));
        writeBytes(bytes);
    }

    /**
     * Sends the session key to the lock, encoded with StringCodec and encrypted with aesKey,
     * together with key_auth.
     */
    private void sendSessionKeyCommand(String sessionkey, final byte[] aesKey, final int key_auth) {
        try {
            Logger2.get("LKBleManager").info("sendSessionKeyCommand----key_auth " + key_auth);
            SetSessionKeyRequestInfo request = new SetSessionKeyRequestInfo();
            SetSessionKeyRequestInfo.SessionKey data = new SetSessionKeyRequestInfo.SessionKey();
            byte[] session_key_raw = sessionkey.getBytes();
            String base64Raw = StringCodec.encode(session_key_raw, "utf-8");
            data.setSessionkey(base64Raw);
            data.setKey_auth(key_auth);
            request.setParams(data);
            request.setReqid(RequestIdGenerator.getInstance().nextRequestId());
            request.setMethod("set_sessionkey");
            String json = new Gson().toJson(request);
            byte[] bytes = BleCommandBuilder.encodeEchoCbor(aesKey, json);
            writeBytes(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Trades the challenge hex for the session key and AES key. Mode value 1 with a link open then
     * sends set_sessionkey; failures go to every callback.
     */
    private void getSessionKeyFromServer(final int actionModeTemp, String mac) {
        ApiRequests.fetchV2SessionKey(deviceId, mac, new HttpInterface.NetCallback<V2SessionKeyInfo>() {
            @Override
            public void onSuccess(V2SessionKeyInfo v2SessionKeyInfo) {
                Logger2.get("LKBleManager").debug("getSessionKeyFromServer： permission " + v2SessionKeyInfo.getPermission());
                // From here on the session key in lockMac is the CBOR key for requests.
                lockMac = v2SessionKeyInfo.getSession_key();
                aesKey = Base64.decode(v2SessionKeyInfo.getAes_key(), Base64.DEFAULT);
                Logger2.get("LKBleManager").debug("getSessionKeyFromServer 成功");
                if (actionModeTemp == 1 && gatt != null) {
                    sendSessionKeyCommand(v2SessionKeyInfo.getSession_key(), aesKey, v2SessionKeyInfo.getPermission());
                }
            }

            @Override
            public void onError(int ret_code, String desc) {
                notifyAllError(ret_code, desc);
            }

            @Override
            public void onWrong(int ret_code, String desc) {
                notifyAllError(ret_code, desc);
            }
        });

    }

    /**
     * Reports a password change to the server; syncActionMode 2, 3 and 4 mean add, delete and
     * update for the messages.
     */
    private void synchronizePwdById(SyncPwdByIdRequestInfo pwdInfo, final int syncActionMode) {
        ApiRequests.syncPwdById(deviceId, pwdInfo, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Logger2.get("LKBleManager").debug("synchronizeByPwdid： onSuccess");
                if (operatePwdCallback != null) {
                    switch (syncActionMode) {
                        case 2:
                            // Add
                            operatePwdCallback.onSuccess("添加密码成功，上传服务器成功");
                            break;
                        case 3:
                            // Delete
                            operatePwdCallback.onSuccess("删除密码成功，上传服务器成功");
                            break;
                        case 4:
                            // Update
                            operatePwdCallback.onSuccess("更新密码成功, 上传密码到服务器成功");
                            break;
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
                Logger2.get("LKBleManager").debug("synchronizeByPwdid： onError" + code + ",error" + error);
                notifyPwdOperateResult(code, syncActionMode);
            }

            @Override
            public void onWrong(int code, String error) {
                Logger2.get("LKBleManager").debug("synchronizeByPwdid： onWrong" + code + ",error" + error);
                notifyPwdOperateResult(code, syncActionMode);
            }
        });
    }

    /**
     * The lock change already succeeded; only the server upload failed.
     */
    private void notifyPwdOperateResult(int code, int syncActionMode) {
        switch (syncActionMode) {
            case 2:
                if (operatePwdCallback != null) {
                    operatePwdCallback.onError(Constants.YD_BLE_PROGRESS_CODE_ADD_PWD_FAIl, "添加密码成功, 上传密码到服务器失败");
                }
                break;
            case 3:
                if (operatePwdCallback != null) {
                    operatePwdCallback.onError(Constants.YD_BLE_PROGRESS_CODE_DELETE_PWD_FAIl, "删除密码成功, 上传密码到服务器失败");
                }
                break;
            case 4:
                if (operatePwdCallback != null) {
                    operatePwdCallback.onError(Constants.YD_BLE_PROGRESS_CODE_UPDATE_PWD_FAIl, "更新密码成功, 上传密码到服务器失败");
                }
                break;
        }
    }

    /**
     * Builds the offline key cache from the server. At most 10 entries are allowed, each with a
     * valid time in seconds from 3 to 30 days.
     */
    @Override
    public void setLockLongParams(Context context, String cloudId, HashMap<String, Long> validTimes, final YDBleCallback.GeneralCallback callback) {
        if (validTimes != null) {
            if (validTimes.size() > 10) {
                callback.onError(5025, "缓存失败：缓存总个数超过10个");
                return;
            }

            List<String> bindKey = new ArrayList<>();
            Set<String> keys = validTimes.keySet();
            for (String key : keys) {
                long time = validTimes.get(key);
                // 259,200 s is 3 days and 2,592,000 s is 30 days, so 86,400 is rejected and
                // 604,800 accepted.
                if (time < (3 * 24 * 60 * 60) || time > (30 * 24 * 60 * 60)) {
                    callback.onError(5026, "缓存失败：设置的有效时长不在有效范围内");
                    return;
                }
                bindKey.add(key);
            }

            bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());

            ApiRequests.fetchCachedLocks(cloudId, bindKey, new HttpInterface.NetCallback<List<CacheLockInfo>>() {
                @Override
                public void onSuccess(List<CacheLockInfo> response) {
                    if (response != null) {
                        List<String> deleteCacheUUID = new ArrayList<>();
                        List<BleKeyInfo> bleKeyInfoList = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.size(); i++) {
                                BleKeyInfo bleKeyInfo;
                                CacheLockInfo cacheLockInfo = response.get(i);
                                boolean dark_bind = cacheLockInfo.isDark_bind();
                                boolean is_session_key = cacheLockInfo.isIs_session_key();
                                Logger2.get("LKBleManager").warn("dark_bind = " + dark_bind + "---is_session_key = " + is_session_key);
                                if (dark_bind || is_session_key) {
                                    bleKeyInfo = cacheLockInfo.getBle();
                                } else {
                                    bleKeyInfo = new BleKeyInfo();
                                }
                                bleKeyInfo.setMac(cacheLockInfo.getHardware_info().getMac());
                                bleKeyInfo.setUuid(cacheLockInfo.getUuid());
                                bleKeyInfo.setDark_bind(cacheLockInfo.isDark_bind());
                                bleKeyInfo.setIs_session_key(cacheLockInfo.isIs_session_key());
                                long timeout = validTimes.get(cacheLockInfo.getUuid());
                                // A zero time falls back to 3 days.
                                if (timeout == 0) {
                                    timeout = 3 * 24 * 60 * 60L;
                                }
                                long addTime = System.currentTimeMillis() / 1000 + timeout;

                                bleKeyInfo.setValid_duration(addTime);

                                BleKeyInfo cacheKeyInfo = (BleKeyInfo) bleKeyCache.getObject(cacheLockInfo.getUuid());
                                if (dark_bind) {
                                    if (cacheKeyInfo != null && TextUtils.equals(cacheKeyInfo.getToken(), bleKeyInfo.getToken())) {
                                        if (cacheKeyInfo.getUsed() == 1 || bleKeyInfo.getUsed() == 1) {
                                            bleKeyInfo.setUsed(1);
                                        }

                                        if (bleKeyInfo.getUsed() != 1) {
                                            deleteCacheUUID.add(cacheLockInfo.getUuid());
                                        }
                                    }
                                }
                                bleKeyInfoList.add(bleKeyInfo);
                            }

                            // The whole cache is replaced by the new list.
                            bleKeyCache.clear();
                            for (int i = 0; i < bleKeyInfoList.size(); i++) {
                                bleKeyCache.put(bleKeyInfoList.get(i).getUuid(), bleKeyInfoList.get(i));
                            }
                        } catch (Exception e) {
                            Logger2.get("LKBleManager").info("exception:" + e);
                            callback.onError(5027, "缓存失败：解析异常");
                            e.printStackTrace();
                            return;
                        }

                        // Dark-bind keys not yet used on the lock are reported to the server;
                        // either outcome reports success.
                        if (deleteCacheUUID.size() > 0) {
                            uploadCacheUuids(deleteCacheUUID, new YDBleCallback.GeneralCallback() {
                                @Override
                                public void onError(int errorCode, String message) {
                                    callback.onSuccess();
                                }

                                @Override
                                public void onSuccess(Object... result) {
                                    callback.onSuccess();
                                }
                            });
                        } else {
                            callback.onSuccess();
                        }
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Logger2.get("LKBleManager").info("onError code:" + code + ", error:" + error);
                    callback.onError(5028, "缓存失败：" + error);
                }

                @Override
                public void onWrong(int code, String error) {
                    Logger2.get("LKBleManager").info("onWrong code:" + code + ", error:" + error);
                    callback.onError(5028, "缓存失败：" + error);
                }
            });
        } else {
            callback.onError(5025, "缓存失败：缓存总数为0");
        }
    }

    /**
     * Sends uuids to the server's cache-delete endpoint.
     */
    private void uploadCacheUuids(List<String> uuids, final YDBleCallback.GeneralCallback callback) {
        ApiRequests.deleteCachedLocks(uuids, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                callback.onError(code, error);
            }

            @Override
            public void onWrong(int code, String error) {
                callback.onError(code, error);
            }
        });
    }

    /**
     * Reports, per uuid, whether its cached key is still valid, meaning now in seconds is below
     * valid_duration.
     */
    @Override
    public void deleteLocks(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {
        if (bleKeyCache == null) {
            bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }
        List<String> cacheUuids = Arrays.asList(uuids);
        if (cacheUuids != null && cacheUuids.size() > 0) {
            HashMap<String, Boolean> validMap = new HashMap<>();
            for (int i = 0; i < cacheUuids.size(); i++) {
                String uuid = cacheUuids.get(i);
                long validTime = 0L;
                BleKeyInfo bleKeyInfo = (BleKeyInfo) bleKeyCache.getObject(uuid);
                if (bleKeyInfo != null) {
                    validTime = bleKeyInfo.getValid_duration();
                }
                if (System.currentTimeMillis() / 1000 < validTime) {
                    validMap.put(uuid, true);
                } else {
                    validMap.put(uuid, false);
                }
            }
            callback.onSuccess(validMap);
        } else {
            callback.onError(5045, "查询有效缓存失败：传入uuids为空");
        }
    }

    /**
     * Decodes write_raw with StringCodec and writes the bytes as they are.
     */
    private void writeKeyInfoToLock(BleKeyInfo ble) {
        try {
            byte[] consumeBytes = ble.getWrite_raw().getBytes("UTF-8");
            byte[] bytes = StringCodec.decode(consumeBytes);
            writeBytes(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectLock(Context context, String cloudId, YDBleCallback.GeneralCallback success) {
        // Not supported here: reports -1 at once.
        success.onError(-1, "暂不支持");
    }

    //对ble对象进行operation,这里直接调用底层gatt读取特征值
    private void readGattCharacteristic(String uuidService, String uuidCharacteristic, final YDBleCallback.GeneralCallback stateCallback) {
        // A missing service logs the services found and returns without calling the callback.
        readCallback = stateCallback;
        BluetoothGattService serviceRead = gatt.getService(UUID.fromString(uuidService));
        if (serviceRead == null) {
            for (int i = 0; i < gatt.getServices().size(); i++) {
                Logger2.get("LKBleManager").debug("service:" + gatt.getServices().get(i).getUuid());
            }
            Logger2.get("LKBleManager").info("not get dingding service");
            return;
        }
        BluetoothGattCharacteristic charaRead = serviceRead.getCharacteristic(UUID.fromString(uuidCharacteristic));
        boolean readResult = gatt.readCharacteristic(charaRead);
        Logger2.get("LKBleManager").debug("read characteristic readResult: " + readResult);
        if (!readResult) {
            if (readCallback != null) {
                readCallback.onError(5042, "read characteristic fail");
                readCallback = null;
            }
        }
    }

    @Override
    public void setPermission(Context context, String cloudId, int userType, int nickName, YDPermission ydPermissionRoom, YDBleCallback.GeneralCallback callback) {
        // Not supported by this lock: reports -1 at once.
        callback.onError(-1, "该门锁不支持该操作");
        Logger2.get("LKBleManager").info("updateBleKeys()-------------");
    }

    /**
     * Calls the hidden refresh method by reflection; any failure returns false.
     */
    public boolean refreshGattCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    return ((Boolean) localMethod.invoke(gatt));
                }
            } catch (Exception localException) {
                Logger2.get("LKBleManager").warn("An exception occured while refreshing device");
            }
        }
        return false;
    }

    /**
     * Uploads Logger2's log data for this device; no log files reports 5046.
     */
    @Override
    public void trackProgress(Context context, String cloudId, String userId, final YDBleCallback.ProgressCallback callback) {
        Logger2.get("LKBleManager").info("call api uploadLogFiles ------------");
        this.context = context;
        List<File> files = getLogFiles();
        if (files.size() <= 0) {
            Logger2.get("LKBleManager").warn("没有日志文件");
            callback.onError(5046, "本地没有日志文件");
            return;
        }

        ApiRequests.uploadLogFile(deviceId, cloudId, userId, Logger2.getInstance().getLogData(), new HttpInterface.ProgressCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                Logger2.get("LKBleManager").warn("日志错误 code：" + code + "，error：" + error);
                callback.onError(code, error);
            }

            @Override
            public void onProgress(int percent) {
                Logger2.get("LKBleManager").warn("日志进度 ：" + percent);
                callback.onProgress(percent);
            }

            @Override
            public void onWrong(int code, String error) {
                Logger2.get("LKBleManager").warn("日志错误 code：" + code + "，error：" + error);
                callback.onError(code, error);
            }
        });
    }

    /**
     * Mode 33: writes config to the lock; cloudId is taken as the address and macAddress as the
     * uuid.
     */
    @Override
    public void setLockConfig(Context context, String cloudId, String macAddress,
                              LockConfigInfo config, YDBleCallback.GeneralCallback stateCallback) {
        Logger2.get("LKBleManager").info("call api setConfig2Lock ------------");
        this.context = context;
        bleMac = cloudId;
        uuid = macAddress;
        configCallback = stateCallback;
        lockConfig = config;
        connectForAction(33);
    }

    /**
     * Mode 35: reads the lock's NFC list and uploads it; cloudId is taken as the address and
     * macAddress as the uuid.
     */
    @Override
    public void addNfcCard(Context context, String cloudId, String macAddress, YDBleCallback.OperateNFCCallback callback) {
        Logger2.get("LKBleManager").info("call api updateNFCs2Server ------------,mac" + cloudId);
        this.context = context;
        bleMac = cloudId;
        uuid = macAddress;
        nfcCallback = callback;
        //清除房卡信息
        nfcKeyList.clear();
        connectForAction(35);

    }

    @Override
    public void sendPassThroughCmd(Context context, String cloudId, String macAddress, YDBleCallback.OperatePassThoughtCmdCallback callback) {
        Logger2.get("LKBleManager").info("call api downloadPassThroughCommand2Lock ------------bleMAC" + cloudId);
        this.context = context;
        bleMac = cloudId;
        uuid = macAddress;
        // The manager captures the session values as they are now; reportLockInfo updates it with
        // the values of the new session.
        authHandler = new PassThroughManager(this, deviceId, lockMac, connectedAddress, callback);
        batteryQuery = true;
        setActionMode(36);
        try {
            if (gatt != null && connected) {
                Logger2.get("LKBleManager").info("start connect Gatt, mCurGatt has connected，mDevice.getAddress()" + bluetoothDevice.getAddress() + "，mBleMac" + bleMac + "，equal:" + CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac));
                if (CommonUtils.isSameIgnoreCase(bluetoothDevice.getAddress(), bleMac)) {
                    dispatchAction(36);
                } else {
                    if (gatt != null) {
                        disconnectGatt();
                        needReconnect = true;
                    }
                    connectToDevice();
                }
            } else {
                Logger2.get("LKBleManager").info("start connect Gatt, mCurGatt is null");
                connectToDevice();
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            Logger2.get("LKBleManager").info("get bluetoothdevice failed");
        }
    }

    /**
     * Mode 41: connects and sends the server's room info to the lock.
     */
    @Override
    public void getLockList(YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api send room card info ------------");
        roomInfoCallback = callback;
        connectForAction(41);
    }

    //消息写入
    void writeBytes(final byte[] bytes) {
        writeBytesDelayed(bytes, 0);
    }

    /**
     * Posts the write to the main handler; a missing link, service or characteristic drops the
     * message with only a log.
     */
    private void writeBytesDelayed(final byte[] bytes, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleCommandBuilder.pendingData = null;
                lastResponseBytes = bytes;
                if (gatt == null) {
                    Logger2.get("LKBleManager").info("mCurGatt null return");
                    return;
                }
                gattService = gatt.getService(UUID.fromString("00005000-0000-6b63-6f6c-2e6b636f6f6c"));
                if (gattService == null) {
                    Logger2.get("LKBleManager").info("get mUartService null");
                    return;
                }

                notifyCharacteristic = gattService.getCharacteristic(UUID.fromString("00000002-0000-6b63-6f6c-2e6b636f6f6c"));
                if (notifyCharacteristic == null) {
                    Logger2.get("LKBleManager").info("get mUartROCharatoristic null");
                    return;
                }
                notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mtu = 0;// set default value
                writeNextChunk(gatt);
            }
        }, delay);
    }

    /**
     * Hands the lock's device info to the upgrade helper for its version check.
     */
    void dispatchDevInfo(DevInfoResponse devInfo) {
        if (devInfo != null) {
            if (upgradeSender != null) {
                upgradeSender.checkDeviceVersion(devInfo);
            }
        }
    }
    private static int currentIndex = -1;
    private YDBleCallback.GeneralCallback unlockCallback;
    private YDBleCallback.GeneralCallback addKeyCallback;
    private YDBleCallback.GeneralCallback deleteKeyCallback;
    private YDBleCallback.GeneralCallback syncTimeCallback;
    private YDBleCallback.GeneralCallback wifiCallback;
    private YDBleCallback.GeneralCallback bindNbCallback;
    private TimerTask timeoutTask;
    private int connectRetryCount;
    private int scanRetryCount;
    private boolean scanning;

    /**
     * On lock success, sends the stored batch params to the server; generalCallback is used
     * without a null check on lock failure.
     */
    private void handleBatchOptKey(BasePayload basePayload) {
        Logger2.get("LKBleManager").info("handleBatchOptKey" + basePayload);
        if (basePayload.getCode() != 0) {
            this.generalCallback.onError(6251, ErrorMessages.getErrorMessage(basePayload.getCode(), "批量修改钥匙失败"));
            return;
        }
        ApiRequests.batchOptKey(CommandSender.this.deviceId, this.batchKeyRequest.getParams(), new HttpInterface.NetCallback<BatchOptKeyResponse>() {
            @Override
            public void onSuccess(BatchOptKeyResponse response) {
                Logger2.get("LKBleManager").info("handleBatchOptKey: onSuccess" + response);
                if (CommandSender.this.generalCallback != null) {
                    CommandSender.this.generalCallback.onSuccess(6250, "批量处理钥匙成功，上传服务器成功");
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Logger2.get("LKBleManager").info("handleBatchOptKey: onError" + error);
                if (CommandSender.this.generalCallback != null) {
                    CommandSender.this.generalCallback.onError(6251, error);
                }
            }

            @Override
            public void onWrong(int errorCode, String error) {
                Logger2.get("LKBleManager").info("handleBatchOptKey: onWrong" + error);
                if (CommandSender.this.generalCallback != null) {
                    CommandSender.this.generalCallback.onError(6251, error);
                }
            }
        });
    }

    /**
     * Fetches the server's password list for this.deviceId and reports it to pwdCallback.
     */
    @Override
    public void clearAllPasswords(Context context, String uuid, final YDBleCallback.OperatePwdCallback pwdCallback) {
        //通过接口获取服务器上 uuid 的密码列表
        Logger2.get("LKBleManager").info("call api getPasswordsFromServerWithoutUpdate----------");
        Logger2.get("LKBleManager").info("开始从服务器读取密码列表");
        ApiRequests.fetchPwdAndFp(deviceId, new HttpInterface.NetCallback<PwdAndFp>() {
            @Override
            public void onSuccess(PwdAndFp result) {
                if (result != null && result.getInfo() != null && result.getInfo().getPasswords() != null && pwdCallback != null) {
                    pwdCallback.onSuccess(result.getInfo().getPasswords());
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (pwdCallback != null) {
                    pwdCallback.onError(errorCode, error);
                }
            }

            @Override
            public void onWrong(int errorCode, String error) {
                if (pwdCallback != null) {
                    pwdCallback.onError(-1, error);
                }
            }
        });

    }

    /**
     * Mode 50 sends params as add_nfc; results reach the callback.
     */
    @Override
    public void syncLockData(Context context, String bleMAC, String uuid,
                             Map<String, Object> params, YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api addNFC2Lock----------mac :" + bleMAC + ",uuid:" +
                uuid + ",keyInfo:" + gson.toJson(params));
        this.needReconnect = true;
        this.context = context;
        this.bleMac = bleMAC;
        this.uuid = uuid;
        this.extraParams = params;
        this.generalCallback = callback;
        connectForAction(50);
    }

    /**
     * Mode 11: reads the battery level with a get_battery command and uploads it.
     */
    @Override
    public void syncTime(Context context, String bleMAC,  String uuid, YDBleCallback.GeneralCallback callback) {
        Logger2.get("LKBleManager").info("call api getBatteryInfo---------,mac" + bleMAC);
        this.context = context;
        this.bleMac = bleMAC;
        this.batteryQuery = true;
        this.uuid = uuid;
        this.batteryCallback = callback;
        setActionMode(11);
        try {
            if (this.gatt == null || !this.connected) {
                Logger2.get("LKBleManager").info("getBatteryInfo, bleMAC is:" + bleMAC + "mCurGatt is null");
                this.needReconnect = true;
                startScanTask();
                return;
            }
            Logger2.get("LKBleManager").info("getBatteryInfo, device is:" + this.bluetoothDevice.toString()
                    + "mCurGatt has connected");
            if (CommonUtils.isSameIgnoreCase(this.bluetoothDevice.getAddress(), this.bleMac)) {
                dispatchAction(11);
                return;
            }
            if (this.gatt != null) {
                // connected to another lock: drop it and scan for the requested one
                this.disconnectGatt();
                this.needReconnect = true;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            Logger2.get("LKBleManager").info("get bluetooth device failed");
        }
    }

    /**
     * Pushes the firmware versions read from the lock to the server. A null response is reported
     * to bindStateCallback as error -1 without any request.
     */
    private void uploadVersionsToServer(DevInfoResponse response) {
        Logger2.get("LKBleManager").info("同步版本号开始向服务器上传固件版本信息");
        if (response == null) {
            Logger2.get("LKBleManager").info("upload versions to server fail: versions null");
            if (this.bindStateCallback != null) {
                this.bindStateCallback.onError(-1, "versions null");
            }
            return;
        }
        ApiRequests.uploadVersion(this.deviceId, response.getApp_version(), response.getZigbee_version(),
                response.getHardware_version(), response.getProtocol_version(), response.getBle_version(),
                response.getFp_version(), response.getFace_version(), response.getRadar_version(), response.getNbInfo(),
                new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger2.get("LKBleManager").info("同步版本号成功: ");
                if (CommandSender.this.bindStateCallback != null) {
                    CommandSender.this.bindStateCallback.onSuccess(1, "同步版本号成功");
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Logger2.get("LKBleManager").info("upload versions to server: " + error);
                if (CommandSender.this.bindStateCallback != null) {
                    CommandSender.this.bindStateCallback.onError(errorCode, error);
                }
            }

            @Override
            public void onWrong(int errorCode, String error) {
                Logger2.get("LKBleManager").info("pload versions to server: " + error);
                if (CommandSender.this.bindStateCallback != null) {
                    CommandSender.this.bindStateCallback.onError(-1, error);
                }
            }
        });
    }

    /**
     * Main action table; the session check comes first, and once set_sessionkey succeeds the same
     * mode is dispatched again.
     */
    private void dispatchAction(int actionMode) {
        // no session with the lock yet: start with the challenge code exchange
        if (TextUtils.isEmpty(this.connectedAddress) || TextUtils.isEmpty(this.lockMac)) {
            sendChallengeCodeCommand();
            return;
        }
        switch (actionMode) {
            case 1:
                // bleKeyInfo must be set; a used key unlocks, a new key is added first.
                if (bleKeyInfo.getUsed() == 1) {
                    sendUnlockCommand();
                } else {
                    sendAddBleKeyCommand();
                }
                return;
            case 3:
                sendGetPwdListCommand(this.uuid, this.keyCacheName);
                return;
            case 4:
                sendAddPwdCommand(this.passwordInfo, this.uuid);
                return;
            case 5:
                sendDelPwdCommand(this.uuid, pwdSlot);
                return;
            case 6:
                long latestTime = this.historyLatestTime;
                // With no server time yet, events after the date parsed from "20010101", in
                // seconds, are requested.
                requestHistoryEvents(latestTime == 0L ? CommonUtils.parseDateToMillis("20010101", "yyyyMMdd") / 1000 : latestTime);
                return;
            case 11:
                sendBatteryCommand();
                return;
            case 15:
            case 31:
                sendGetDevInfoCommand();
                return;
            case 18:
                sendLongConnectCommand();
                return;
            case 19:
                syncHistoryTime();
                return;
            case 20:
                sendUpdatePwdCommand(this.passwordInfo, operateMode, this.uuid);
                return;
            case 21:
            case 23:
            case 43:
            case 45:
                notifyDisconnected();
                return;
            case 22:
                sendDeleteFingerPrintCommand(deleteIndex);
                return;
            case 24:
                sendUpdateFpCommand(this.fingerPrintInfo, fpTemplateType);
                return;
            case 25:
                sendGetFingerPrintListCommand();
                return;
            case 27:
                sendDeleteBleKeyCommand();
                return;
            case 30:
                sendUpdateBleKeyCommand();
                return;
            case 32:
                sendRequestConfigCommand();
                return;
            case 33:
                sendConfigCommand();
                return;
            case 35:
                sendGetNfcListCommand();
                return;
            case 36:
                reportLockInfo();
                return;
            case 37:
                notifyConnectionListener();
                return;
            case 38:
                sendOtaQuitCommand();
                return;
            case 39:
                requestKeyList();
                return;
            case 40:
                sendBindNbLockCommand();
                return;
            case 41:
                fetchRoomInfo(false);
                return;
            case 42:
                sendBatchOptKeyCommand();
                return;
            case 44:
                deleteFace(sSetType);
                return;
            case 46:
                sendUpdateFaceCommand(this.faceInfo, batchSize);
                return;
            case 47:
                sendGetFaceListCommand();
                return;
            case 48:
                sendGetBlackNfcCommand();
                return;
            case 49:
                sendConfigWifiCommand();
                return;
            // Modes 50 and 52 to 54 send extraParams as they are. It must be set before
            // connecting, as syncLockData does.
            case 50:
                sendMapParamsCommand("add_nfc", this.extraParams);
                return;
            case 51:
                sendCancelAddNfcCommand();
                return;
            case 52:
                sendMapParamsCommand("add_pwd", this.extraParams);
                return;
            case 53:
                sendMapParamsCommand("add_fp", this.extraParams);
                return;
            case 54:
                sendMapParamsCommand("add_face", this.extraParams);
                return;
            default:
                return;
        }
    }

    /**
     * Reports, per uuid, the cached key's expiry in ms, or 0 when not cached.
     */
    @Override
    public void resetLocks(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {
        if (this.bleKeyCache == null) {
            this.bleKeyCache = DiskCache.open(context, BleApiManager.getInstance().getPhoneNumber());
        }
        List<String> uuidList = Arrays.asList(uuids);
        if (uuidList != null) {
            Map<String, Long> map = new HashMap<>();
            for (int i = 0; i < uuidList.size(); i++) {
                String uuid = uuidList.get(i);
                long cacheExpireTime = 0;
                BleKeyInfo info = (BleKeyInfo) this.bleKeyCache.getObject(uuid);
                if (info != null) {
                    cacheExpireTime = info.getValid_duration() * 1000L;
                }
                Logger2.get("LKBleManager").info("getCacheExpireTime:" + cacheExpireTime);
                map.put(uuid, cacheExpireTime);
            }
            callback.onSuccess(map);
            return;
        }
        callback.onError(5032, "获取指定缓存有效期失败：传入uuids为空");
    }

    /**
     * Reports a successful connect to the callback of the current mode and cancels connect
     * timeouts for modes 1, 17 and 18.
     */
    private void notifyConnectState() {
        if (this.actionMode == 4 || this.actionMode == 5 || this.actionMode == 20 || this.actionMode == 3) {
            if (this.operatePwdCallback != null) {
                this.operatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }

        if (this.actionMode == 6) {
            if (this.historyCallback != null) {
                this.historyCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }

        if (this.actionMode == 1 || this.actionMode == 18) {
            this.handler.removeMessages(104);
            this.handler.removeMessages(105);
        }

        if (this.actionMode == 17) {
            if (this.connectCallback != null) {
                Logger2.get("LKBleManager").info("连接成功！！！");
                this.connectCallback.onSuccess();
            }
            this.handler.removeMessages(104);
        }
    }

    /**
     * GATT callbacks for one connection; a new instance is made per connect.
     */
    private class GattCallback extends BluetoothGattCallback {
        private int connectionCount = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger2.get("LKBleManager").info(
                    "onConnectionStateChanged status: " + status
                            + " newState: " + newState
                            + " addr:" + gatt.getDevice().getAddress()
                            + ", count:" + connectionCount++
                            + " mActionMode:" + CommandSender.this.actionMode);
            // Posted, so the session clear runs on the main thread after work already queued
            // there; any state change starts a new session.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectedAddress = null;
                    lockMac = null;
                }
            });
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CommandSender.this.needReconnect = false;
                // A connect with an error status, like a drop, falls back to a rescan when
                // connectToDevice started it.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (bindPending) {
                        bindPending = false;
                        handler.sendEmptyMessage(130);
                        return;
                    }
                    CommandSender.this.onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
                    Logger2.get("LKBleManager").info("connection is wrong, status is: " + status);
                    gatt.disconnect();
                    gatt.close();
                    CommandSender.this.release();
                    connected = false;
                    connectedAddress = null;
                    lockMac = null;
                    return;
                }

                CommandSender.this.gatt = gatt;
                connected = true;
                bindPending = false;
                notifyConnectState();
                try {
                    // Sleeps 300 ms on the callback thread before discovery.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                gatt.discoverServices();
                // service discovery timeout
                CommandSender.this.handler.sendEmptyMessageDelayed(113, 3000);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger2.get("LKBleManager").info("BluetoothProfile.STATE_DISCONNECTED " + gatt +
                        ", mNotScanConnect: " + bindPending +
                        ", mIsFirstDisconnect: " + needReconnect);

                if (bindPending) {
                    bindPending = false;
                    handler.sendEmptyMessage(130);
                    return;
                }

                // retry once after a typical transient GATT error
                if (CommandSender.this.needReconnect && (status == 133 || status == 62)) {
                    CommandSender.this.needReconnect = false;
                    handler.sendEmptyMessageDelayed(130, 1500);
                } else {
                    CommandSender.this.onDisconnectOrFail(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT);
                    gatt.disconnect();
                    gatt.close();
                    CommandSender.this.release();
                    // Clears the cached services after the link closes.
                    refreshGattCache(gatt);
                    connected = false;
                    connectedAddress = null;
                    lockMac = null;
                }
            }
        }

        /**
         * A granted MTU of 183 gives 180-byte chunks, since the ATT header takes 3 bytes.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Logger2.get("LKBleManager").info("onMtuChanged " + mtu);
            CommandSender.this.mtuPayload = mtu - 3;
            if (Build.VERSION.SDK_INT >= 21) {
                CommandSender.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger2.get("LKBleManager").info("onServiceDiscovered status: " + status);
            CommandSender.this.handler.removeMessages(113);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 183 is requested; the chunk size follows what the lock grants.
                setMtu(183);

                // short pause after the MTU request
                connectState = 200;
                try {
                    Thread.sleep(connectState);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                UUID serviceUUID = UUID.fromString("00005000-0000-6b63-6f6c-2e6b636f6f6c");
                BluetoothGattService service = gatt.getService(serviceUUID);
                if (service == null) {
                    for (int i = 0; i < gatt.getServices().size(); ++i) {
                        Logger2.get("LKBleManager").verbose("service:" + gatt.getServices().get(i).getUuid());
                    }

                    Logger2.get("LKBleManager").info("not get dingding service");
                    return;
                }

                // Enable notify service
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00000003-0000-6b63-6f6c-2e6b636f6f6c"));
                // Setup stops here when notifications cannot be enabled.
                if (!enableNotification(gatt, characteristic, true)) {
                    Logger2.get("LKBleManager").info("setCharacteristicNotification error");
                    return;
                }

            } else {
                // A failed discovery reports to bindLockCallback and drops the link.
                if (CommandSender.this.bindLockCallback != null) {
                    CommandSender.this.bindLockCallback.onError(
                            Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                }
                CommandSender.this.gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger2.get("LKBleManager").debug(
                    "onCharacteristicRead serviceUuid: " + characteristic.getService().getUuid().toString()
                            + ", characteristicUuid: " + characteristic.getUuid().toString()
                            + ", status: " + status);
            // The value and uuid are passed on whatever the status.
            if (CommandSender.this.readCallback != null) {
                CommandSender.this.readCallback.onSuccess(characteristic.getValue(), characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger2.get("LKBleManager").verbose("onCharacteristicChanged: " + HexUtil.toSpacedHex(characteristic.getValue()));
            String characteristicUuid = characteristic.getUuid().toString();
            if ("00000003-0000-6b63-6f6c-2e6b636f6f6c".equals(characteristicUuid)) {
                // Only the notify characteristic carries replies.
                receiveData(characteristic.getValue());
            } else {
                Logger2.get("LKBleManager").info(" onCharacteristicChanged not support charactoristic: " + characteristicUuid);
            }
        }

        /**
         * Each successful chunk write posts the next chunk; a failed status only logs, leaving the
         * rest unsent.
         */
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String characteristicUuid = characteristic.getUuid().toString();
            if ("00000002-0000-6b63-6f6c-2e6b636f6f6c".equals(characteristicUuid)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    CommandSender.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            writeNextChunk(gatt);
                            Logger2.get("LKBleManager").info("onCharacteristicWrite write data");
                        }
                    });
                    return;
                }
                Logger2.get("LKBleManager").info("onCharacteristicWrite write failed");
                return;
            }
            Logger2.get("LKBleManager").info(" onCharacteristicWrite not support characteristic: " + characteristicUuid);
        }

        /**
         * The notify descriptor write ends setup; success starts the stored action via
         * sendNextRequest.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger2.get("LKBleManager").info("onDescriptorWrite descriptor:" + descriptor.getUuid().toString()
                    + " in charatoristic:" + descriptor.getCharacteristic().getUuid().toString());
            String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();

            if ("00000003-0000-6b63-6f6c-2e6b636f6f6c".equals(characteristicUuid)) {
                Logger2.get("LKBleManager").info("write uart rx charactor notify status:" + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Runs the stored action now that replies can arrive.
                    CommandSender.this.sendNextRequest();
                } else {
                    CommandSender.this.gatt.disconnect();
                    if (CommandSender.this.bindLockCallback != null) {
                        CommandSender.this.bindLockCallback.onError(
                                Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                    if (CommandSender.this.generalCallback != null) {
                        CommandSender.this.generalCallback.onError(
                                Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }

                }
            } else {
                Logger2.get("LKBleManager").info("should not write to this charactoristic: " + characteristicUuid);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger2.get("LKBleManager").info("onReadRemoteRssi rssi=" + rssi + " status=" + status);
        }
    }
}
