package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.request.GetBatteryRequestInfo;
import com.norbetro.ydbleapi.request.RequestIdGenerator;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.DevInfoResponse;
import com.norbetro.ydbleapi.response.GetBindStateResponse;
import com.norbetro.ydbleapi.response.GetChallengeCodeResponse;
import com.norbetro.ydbleapi.response.GetDeviceServerResponse;
import com.norbetro.ydbleapi.response.OptKeyResponse;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.ErrorMessages;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

/**
 * Handles BLE scan results and connection state for one lock at a time, and dispatches lock
 * responses according to the current action mode.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {

    private final String tag;
    private static CommandSender sInstance;
    private byte[] aesKey;
    public String deviceName;
    private String connectedAddress;
    private String bleMac;
    private String lockMac;
    private boolean needReconnect;
    private boolean mFetchingFirmware;
    private boolean batteryQuery;
    private String errorMessage;
    private byte[] lastResponseBytes;

    private static BleApiClient httpClient = new BleApiClient();
    private boolean deviceFound;
    private List<ScanDeviceInfo> scanResults;
    private BluetoothDevice connectingDevice;

    private int connectState;
    private boolean connected;

    private static int batchSize = 1;
    private static int bindSerial = -1;
    private Handler handler;
    private Timer mTimer;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothGatt gatt;
    private BluetoothDevice bluetoothDevice;
    public String deviceId;
    public Context context;
    private int actionMode;
    PassThroughManager mPasswordManager;
    private YDBleCallback.OperatePwdCallback operatePasswordCallback;
    private YDBleCallback.GeneralCallback generalCallback;
    private YDBleCallback.GeneralCallback readCallback;
    private YDBleCallback.GeneralCallback firmwareCallback;

    private YDBleCallback.GeneralCallback actionCallback;
    private YDBleCallback.GeneralCallback bindCallback2;

    /**
     * Each call takes a fresh request id. lockMac must be non-null, since its bytes are passed to
     * the echo CBOR encoder along with the JSON request.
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
     * Needs API 21 or higher, an MTU above 20 and an open GATT, and returns false otherwise. True
     * only means the request was queued. The negotiated size arrives later through the GATT
     * callback.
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
     * The scan is stopped before the connect is posted, and the connect runs 50 ms later on the
     * handler, which assigns gatt there. In battery-query mode only the device already chosen is
     * used. If that device is null, nothing happens and scanning goes on.
     */
    private void checkScanResult2() {

        Logger2.get("LKBleManager").debug("checkScanResult()---------mIsScanBluetoothDevice:" + this.deviceFound);
        if (this.batteryQuery) {
            if (this.connectingDevice != null) {
                stopScanTask();
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        gatt = connectGatt(connectingDevice);
                    }
                }, 50L);
            }
        } else {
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

    /**
     * A non-zero code passes the lock's own code to onError. Success reports 6066. generalCallback
     * must be set.
     */
    private void handleCancelAddNfc(BasePayload response) {
        Logger2.get("LKBleManager").debug("handleCancelAddNFC:" + response.getData());
        int code = response.getCode();
        if (code != 0) {
            this.generalCallback.onError(response.getCode(), "取消添加NFC失败");
        } else {
            this.generalCallback.onSuccess(6066, response.getData());
        }
    }

    /**
     * A non-zero code passes the lock's own code to onError. Success reports 6065. generalCallback
     * must be set.
     */
    private void handleConfigWifi(BasePayload response) {
        Logger2.get("LKBleManager").debug("handleConfigWifi:" + response.getData());
        int code = response.getCode();
        if (code != 0) {
            this.generalCallback.onError(response.getCode(), "配网失败");
        } else {
            this.generalCallback.onSuccess(6065, response.getData());
        }
    }

    /**
     * The mode and flag are set before any connection work, so a later get_dev_info reply is
     * routed to the firmware path. An existing connection is reused only when its address matches
     * bleMac, ignoring case. Otherwise it is disconnected, needReconnect is set and a new scan
     * starts.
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
                    // The fetching flag is cleared only on this path, before the disconnect.
                    if (this.gatt != null) {
                        mFetchingFirmware = false;
                        gatt.disconnect();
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
     * Success is not reported here. The deleted key id is synced to the server with operation 2,
     * and deviceId must be numeric or parseInt throws NumberFormatException. On failure a null
     * callback means the error is dropped.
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
        } else if (this.operatePasswordCallback != null) {
            this.operatePasswordCallback.onError(6313, ErrorMessages.getErrorMessage(response.getCode(), "密码删除失败"));
        }
    }

    /**
     * Routes one decoded lock response and always returns 0. In action mode 36, when the
     * pass-through manager exists and reports ready, every method except the two key-exchange ones
     * goes to that manager and skips the switch below. When it is not ready, the response falls
     * through to the normal handlers.
     */
    private int dispatchPayload2(BasePayload response, byte[] payload) {
        Logger2.get("LKBleManager").info("mainThreadReceiveData" + response.toString());
        if (this.actionMode == 36 && this.mPasswordManager != null) {
            boolean result = false;
            String method = response.getMethod();
            // key exchange responses are never handed to the pass-through manager
            boolean keyExchange = Objects.equals(method, "get_challengekey") || Objects.equals(method, "set_sessionkey");
            if (!keyExchange && this.mPasswordManager.isReady()) {
                result = true;
            } else {
                Logger2.get("LKBleManager").info("CEN 定位问题1");
            }

            if (result) {
                Logger2.get("LKBleManager").info("CEN 定位问题2");
                mPasswordManager.handleLockResponse(response, payload);
                return 0;
            }
        }

        Logger2.get("LKBleManager").info("CEN 定位问题3");

        String method = response.getMethod();
        // A switch on a String throws NullPointerException when the method is null. Unknown
        // methods fall to default and are ignored.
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
            // These replies are only logged here and produce no callback.
            case "add_nfc":
            case "add_fp":
            case "add_face":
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
                // Modes 35 and 48 need the raw payload, so they use the two-argument overload.
                if (this.actionMode != 35 && this.actionMode != 48) {
                    this.handleSyncKeyList(response);
                } else {
                    this.handleSyncKeyList(response, payload);
                }
                break;
            case "get_event":
                this.handleSyncHistoryEvents(response);
                break;
            // In pass-through mode this result is forwarded with its raw payload. In modes 50, 52,
            // 53 and 54 it is dropped. Every other mode treats it as a lock event.
            case "set_key_opt_result":
                Log.d("LKBleManager", "method: " + response.getMethod() + ", isPassThrough:" + (this.actionMode == 36));
                if (this.actionMode == 36) {
                    this.dispatchPayload(response, payload);
                } else if (this.actionMode != 52 && this.actionMode != 53 && this.actionMode != 54 && this.actionMode != 50) {
                    this.handleLockEvent(response);
                }
                break;
            // Unlike set_key_opt_result, these methods have no mode in which they are dropped.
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
                    // Mode 15 is set by getFirmwareInfo, so its device info goes to the firmware
                    // path. Mode 31 uploads versions, and any other mode continues to the seed
                    // request.
                    if (this.actionMode == 15) {
                        this.dispatchDevInfo(info);
                    } else if (this.actionMode == 31) {
                        this.uploadVersions(info);
                    } else {
                        this.requestSeed(info);
                    }
                } else if (this.generalCallback != null) {
                    this.generalCallback.onError(payload2.getCode(), "获取门锁设备信息错误");
                }
                break;
            // A failed network-info query still continues with the pending action, just without
            // Wi-Fi configuration.
            case "get_net_info":
                if (response.getCode() == 0) {
                    this.configWifi(response.getData());
                } else {
                    this.dispatchActionMode();
                }
                break;
            case "set_lock_props":
                this.handleSetLongLink(response);
                break;
            // Mode 39 runs a chain of steps: bind state, then time sync, then setting device info,
            // then room info. A successful bind state outside mode 39 is ignored.
            case "get_bind_state":
                if (response.getCode() == 0) {
                    if (this.actionMode == 39) {
                        this.syncBindState(new Gson().fromJson(response.getData(), GetBindStateResponse.class));
                    }
                } else {
                    this.generalCallback.onError(response.getCode(), "获取门锁绑定状态错误");
                }
                break;
            // Mode 39 moves on to sending device info. Mode 19 is a stand-alone time sync and
            // reports to actionCallback, with 6051 on failure. Other modes get no reply.
            case "synctime":
                if (response.getCode() == 0) {
                    Log.d("LKBleManager", "mainThreadReceiveData: " + "同步时间完成 " + response.getMethod());
                    if (this.actionMode == 39) {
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
                        this.fetchRoomInfo(true);
                    }
                } else {
                    this.generalCallback.onError(response.getCode(), "设置门锁设备信息错误");
                }
                break;
            // The AES key is cleared on both branches. When errorMessage matches an entry of the
            // Wi-Fi model list, network info is fetched before the pending action continues. A
            // non-zero code is dropped with no callback, so the caller gets no reply.
            case "set_sessionkey":
                if (response.getCode() == 0) {
                    if (CommonUtils.containsSubstring(Constants.SUPPORT_WIFI_MODEL_ARR, this.errorMessage)) {
                        this.aesKey = null;
                        this.sendGetNetInfoCommand();
                    } else {
                        this.aesKey = null;
                        this.dispatchActionMode();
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
            // The challenge key arrives as Base64, is re-encoded as hex into connectedAddress and
            // sent to the server for a session key. For example, "AQI=" decodes to the two bytes
            // 0x01 0x02, giving four hex characters. A non-zero code is ignored. Malformed Base64
            // makes Base64.decode throw IllegalArgumentException.
            case "get_challengekey":
                if (response.getCode() == 0) {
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
     * Returns the scanned device with the highest RSSI. RSSI is in negative dBm, so values nearer
     * zero win. Because the comparison is strict, a tie keeps the earlier entry: for -70, -55, -55
     * the second entry is chosen. Returns null when the list is null or empty.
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

}
