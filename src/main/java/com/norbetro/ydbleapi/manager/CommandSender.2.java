package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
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
import com.norbetro.ydbleapi.response.SyncKeyListResponse;
import com.norbetro.ydbleapi.response.SyncKeyListResponseNFC;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the scan callback for the adapter and as the sender of lock commands. Each send method
 * reads its inputs from the fields, so those fields must be set before the method runs.
 */
public class CommandSender implements BluetoothAdapter.LeScanCallback, LockOperations {

    private static final String TAG = "LKBleManager";

    /**
     * Both serials start at -1 and are shared across all CommandSender instances, because they are
     * static.
     */
    private static int configSerial = -1;
    private static int bindSerial = -1;

    private Timer mTimer;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    public Context context;
    private List<String> scannedAddresses;
    private List<ScanDeviceInfo> scanResults;
    private Handler handler;
    private BluetoothDevice bluetoothDevice;
    private int actionMode;
    private LockConfigInfo lockConfig;
    private UpdateBlekeyInfo keyUpdateInfo;
    private BleKeyInfo bleKeyInfo;
    private boolean deviceFound;
    private String connectedAddress;
    private byte[] lastResponseBytes;
    private boolean batteryQuery;
    private boolean encrypted;
    private String lockMac;
    private boolean bindInProgress;
    private String uuid;
    public String deviceName;
    private int connectState;
    private TimerTask timerTask;
    private int connectRetries2;
    private int connectRetries;
    private BluetoothDevice connectingDevice;
    private Gson gson;
    private boolean isPwdSync;
    private List<List<String>> nfcKeyList;
    private List<List<Long>> mTimeLists;
    private int deleteKeyId;
    private String lockModel;
    private String hardwareVersion;
    private String firmwareVersion;
    private String adminCode;
    private String mWifiPassword;
    private String lockSerial;
    private String bleMac;
    public String deviceId;

    PlaceholderHolder ackHandler;
    OtaManager upgradeSender;
    PassThroughManager authHandler;

    // Callbacks
    private YDBleCallback.GeneralCallback actionCallback;
    private YDBleCallback.OperateFaceCallback faceCallback;
    private YDBleCallback.OperatePwdCallback operatePwdCallback;
    private YDBleCallback.OperateFpCallback fpCallback;
    private YDBleCallback.OperateNFCCallback nfcCallback;
    private YDBleCallback.GeneralCallback deleteCallback;
    private YDBleCallback.GeneralCallback readCallback;
    private YDBleCallback.GeneralCallback bindStateCallback;
    private YDBleCallback.GeneralCallback configCallback;
    private YDBleCallback.GeneralCallback firmwareCallback;
    private YDBleCallback.GeneralCallback keyListCallback;
    private YDBleCallback.GeneralCallback cancelOtaCallback;
    private YDBleCallback.GeneralCallback generalCallback;
    private YDBleCallback.GeneralCallback roomInfoCallback;

    private void syncNfcListToServer() {
        // nfcKeyList must be non-null, since it is logged with toString before the upload.
        Logger2.tag(TAG).debug("updateNFCList2Server list: " + nfcKeyList.toString());
        SyncKeyListResponseNFC syncKeyListResponse = new SyncKeyListResponseNFC();
        syncKeyListResponse.setData(nfcKeyList);
        // The request carries the time of this call, not the time the list was read from the lock.
        ApiRequests.syncNfcKeyList(deviceId,
                syncKeyListResponse, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponseNFC>() {
                    @Override
                    public void onSuccess(SyncKeyListResponseNFC syncKeyListResponse) {
                        Logger2.tag(TAG).debug("syncNFCs: onSuccess" + syncKeyListResponse);
                        if (nfcCallback != null) {
                            nfcCallback.onSuccess(6061, "同步NFC列表成功，上传服务器成功");
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        Logger2.tag(TAG).debug("syncNFCs: onError" + s);
                        // The server's status code is not forwarded; handleSyncError always
                        // receives -1 with the "nfc" tag.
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
        // mTimeLists must be non-null, since it is logged with toString before the upload.
        Logger2.tag(TAG).debug("updatePwdList2Server list: " + mTimeLists.toString());
        SyncKeyListResponse syncKeyListResponse = new SyncKeyListResponse();
        syncKeyListResponse.setData(mTimeLists);
        ApiRequests.syncKeyList(deviceId,
                syncKeyListResponse, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncKeyListResponse>() {
                    @Override
                    public void onSuccess(SyncKeyListResponse syncKeyListResponse) {
                        Logger2.tag(TAG).debug("handleSyncKeyList: onSuccess" + syncKeyListResponse);
                        // The success callback fires before any pending clear-all starts, so a
                        // caller sees the upload result first.
                        if (operatePwdCallback != null) {
                            operatePwdCallback.onSuccess(6052, "同步密码列表成功，上传服务器成功");
                        }
                        if (isPwdSync) {
                            // The flag is cleared before the clear-all call starts, so a later
                            // successful upload does not clear the passwords again. The clear runs
                            // only after the upload succeeded and after the success callback. On
                            // error or a wrong response, the flag stays set.
                            isPwdSync = false;
                            clearAllPasswords(context, uuid, operatePwdCallback);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        Logger2.tag(TAG).debug("handleSyncKeyList: onError" + s);
                        // As with the NFC sync, the status code is replaced by -1, here with the
                        // "pwd" tag. Any pending clear is skipped.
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
        // The 0xFF advertising field is looked up, but its hex form is not kept.
        byte[] infoBytes = findAdvField((byte)0xFF, scanRecord);
        if (infoBytes != null) {
            HexUtil.toHex(infoBytes);
        }
        
        int mode = this.actionMode;
        
        // Any mode not listed here falls through to collecting nearby devices by name and signal
        // strength.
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
                || mode == 49 || mode == 50 || mode == 6066 
                || mode == 52 || mode == 53 || mode == 54) {
            
            // This list keeps each address once and only decides whether to log it. It does not
            // affect the match below.
            if (!scannedAddresses.contains(btDevice.getAddress())) {
                Logger2.tag(TAG).debug("扫描到的设备: mActionMode:" + mode + ", name:" + btDevice.getName() + ", address:" + btDevice.getAddress());
                scannedAddresses.add(btDevice.getAddress());
            }
            // batteryQuery is set on every scan result in these modes, whether or not the address
            // matches.
            batteryQuery = true;
            // The address match ignores case. deviceFound makes only the first matching result
            // store the device, send message 109 and drop the pending 102. Repeated scan hits for
            // the same lock are ignored until deviceFound is reset.
            if (CommonUtils.isSameIgnoreCase(btDevice.getAddress(), bleMac)) {
                if (!deviceFound) {
                    connectingDevice = btDevice;
                    deviceFound = true;
                    Logger2.tag(TAG).debug("onLeScan--------mBleMac:" + bleMac + ", bluetoothDevice.getAddress():" + btDevice.getAddress());
                    handler.sendEmptyMessage(109);
                    handler.removeMessages(102);
                }
            }
            return;
        }
        
        batteryQuery = false;
        Logger2.tag(TAG).debug("rssi is: " + rssi);
        
        // The name must be exactly "DingDing", compared case-sensitively. The bound is strict, so
        // an rssi of -85 is dropped and -84 is kept.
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
        // The opcode is sent with an empty params map. lockMac and connectedAddress go to the
        // builder as given.
        byte[] cmd = BleCommandBuilder.buildSignedCommandAlt(lockMac, connectedAddress, 140, params);
        // The serial is read from bytes 6 and 7 of the command just built, before it is written.
        // bindSerial is static, so every instance shares the last value. It stays -1 until this
        // first runs.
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
        // Each request takes a fresh id from the shared generator, so ids are never reused across
        // the request types here.
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        
        AddBleKeyRequestInfo.Params params = new AddBleKeyRequestInfo.Params();
        params.setIsAdmin(bleKeyInfo.isAdmin());
        
        // BackRentRemind mapping
        if (bleKeyInfo.getBack_rent_remind() != null) {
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
            // getBytes() uses the platform default charset. The "utf-8" name is given only to
            // StringCodec. A null token or secret throws here and is not caught.
            String token = StringCodec.encode(bleKeyInfo.getToken().getBytes(), "utf-8");
            String secret = StringCodec.encode(bleKeyInfo.getSecret().getBytes(), "utf-8");
            
            params.setToken(token);
            params.setSecret(secret);
            
        } catch (UnsupportedEncodingException e) { 
            Logger2.tag(TAG).debug("sendBleKeyNewProtocolCommand setToken error------------" + e.toString());
        }
        
        // The null check comes first, so the Integer is never unboxed while null. Both null and 0
        // are sent as 1; any other state is passed unchanged.
        if (bleKeyInfo.getState() == null || bleKeyInfo.getState() == 0) {
            params.setState(1);
        } else {
             params.setState(bleKeyInfo.getState());
        }
        
        requestInfo.setParams(params);
        
        String json = new Gson().toJson(requestInfo);
        // lockMac must be non-null. Its bytes are the key for the encoding, as in every JSON
        // request here except the challenge request.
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
        // This is the only request here encoded with a null key instead of the lockMac bytes.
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

        // Base64.DEFAULT wraps lines and adds a trailing newline, so "abc" is sent as "YWJj\n". A
        // null adminCode or mWifiPassword throws before anything is written.
        params.setSsid(Base64.encodeToString(adminCode.getBytes(), Base64.DEFAULT));
        params.setPwd(Base64.encodeToString(mWifiPassword.getBytes(), Base64.DEFAULT));
        
        // The static-IP flag and the address fields come from encrypted, lockSerial, lockModel,
        // hardwareVersion and firmwareVersion, matching the labels in the log line above.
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
        // deleteKeyId must be set before this runs. The field is not reset after sending.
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
        params.setUuid(uuid);
        // pwdseed is filled from deviceName.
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
     * Opcode 0x26; the config serial is taken from the last response.
     */
    private void sendRequestConfigCommand() {
        Logger2.tag(TAG).debug("发送 请求配置 命令");
        // Same empty params as the bind command, but with opcode 0x26.
        HashMap params = new HashMap();
        byte[] cmd = BleCommandBuilder.buildSignedCommandAlt(lockMac, connectedAddress, 0x26, params);
        
        // Needs lastResponseBytes to be non-null and at least 8 bytes long, or this throws before
        // the command is written. The serial comes from bytes 6 and 7 of the last response, not
        // from the command built just above.
        configSerial = ByteUtils.packShortBE(lastResponseBytes[6], lastResponseBytes[7]);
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
        requestInfo.setMethod("get_net_info");
        requestInfo.setReqid(RequestIdGenerator.getInstance().nextRequestId());
        requestInfo.setParams(new CommonRequestInfo.Params());

        Logger2.tag(TAG).debug("sendGetNetInfo-------------requestInfo:" + new Gson().toJson(requestInfo));
        String json = new Gson().toJson(requestInfo);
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
        ApiRequests.submitPlainRequest(deviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger2.tag(TAG).info("发送nb激活指令给服务器成功");
                // actionMode is read when the server answers, not when the request is sent. If the
                // mode changes in between, the callback is skipped.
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
        // Without an upgrade sender, no query is sent and nothing is reported.
        if (upgradeSender != null) {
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
        
        // The token must be non-null and at least 16 characters long, or substring throws and
        // nothing is sent. Only the part after index 16 is passed on, so a 48-character token
        // yields 32 characters.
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
        writeBytes(cmd);
    }

    /**
     * setRoomInfo
     *
     * Outside action mode 41 a successful result continues with the bind state query.
     */
    private void setRoomInfo() {
        ApiRequests.deleteResource(deviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger2.tag(TAG).info("set room info success");
                // Outside mode 41, success goes on to the bind state query and roomInfoCallback is
                // not called. In mode 41, only the callback is told.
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

}
