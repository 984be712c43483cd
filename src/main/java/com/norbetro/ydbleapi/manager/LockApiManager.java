/*
 * Exposes the lock SDK's public API as a thin facade over one stored operations object. initialize
 * picks one of two implementations from the model and version and keeps it in the operations
 * field. Nearly every lock call then checks that field, reports error 5043 through its callback if
 * initialize has not run, and otherwise forwards its arguments unchanged to one method of the
 * stored object. Token, app-mark and log settings skip that check and go straight to the
 * BleApiManager singleton, so they work before initialize. initialize must precede all other lock
 * calls, and calling it again switches every later call to the newly chosen implementation.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;

import com.norbetro.ydbleapi.bean.BatchOptionKeyInfo;
import com.norbetro.ydbleapi.bean.FaceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * The public method reached is fixed only by the call in each body, and that call's name often
 * differs from the public method's name. Trace the body, not the name, when changing behaviour.
 * The class holds no state besides the chosen implementation.
 */
public class LockApiManager extends YDApartmentSDK {
    /**
     * Log tag for every line this class writes through Logger2. Each public method logs its banner
     * before any check, so calls are traced even when they fail for lack of initialization.
     */
    private static final String TAG = "com.norbetro.ydbleapi.manager.j";
    /**
     * Stays null until initialize runs, and that null is the only thing isUninitialized tests.
     * Nothing here sets it back to null; release in disconnectBle and stopConnect leaves the
     * reference in place, so calls after a disconnect still pass the check.
     */
    private LockOperations operations = null;

    /**
     * Protected, so only code in this package or a subclass can create the facade; it does no
     * setup, leaving operations null until initialize.
     */
    protected LockApiManager() {

    }


    /**
     * Result arrives through the callback, either from operations.matchLock or as the 5043 error
     * when initialize has not run.
     */
    @Override
    public void matchLock(Context context, String deviceType, String btMac, YDBleCallback.matchLockCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api matchLock-------------");
        if (isUninitialized()) {
            // 5043 is the only error code this class produces itself, and its message asks the
            // caller to call initialize. The callback is dereferenced directly, so passing null
            // here throws NullPointerException instead of reporting the error.
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.matchLock(context, deviceType, btMac, callback);
    }

    /**
     * Returns whatever addLock on the chosen implementation returns, so the meaning of the int
     * comes from that implementation.
     */
    @Override
    public int initialize(Context context, String apiKey, String secret, String accessToken, String model, String version) {
        Logger2.getLogger(TAG).log("-------------call api initialize-------------");
        // pick the implementation matching the lock's protocol version
        if (CommonUtils.getModelLevel(model, version) > 1){
            // Any model level above 1, for example 2, selects the CommandSender singleton for all
            // later calls.
            operations = CommandSender.getInstance();
        }else {
            // A level of 1 or below, for example 1 or 0, selects the LegacyOperatorFactory
            // singleton; no other condition is checked.
            operations = LegacyOperatorFactory.getInstance();
        }
        // The field is assigned before addLock runs, so later calls pass the initialization check
        // even if addLock reports a failure. All six arguments reach addLock in the same order.
        return operations.addLock(context, apiKey, secret, accessToken, model, version);
    }

    /**
     * No initialization check: the token goes to the BleApiManager singleton whichever
     * implementation is chosen, so it can be set before or after initialize.
     */
    @Override
    public void setAccessToken(Context context, String accToken, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api setAccessToken-------------");
        BleApiManager.getInstance().setAccessToken(context, accToken, callback);
    }

    /**
     * Like setAccessToken, this bypasses the operations field and needs no prior initialize; the
     * three strings pass to BleApiManager in the same order.
     */
    @Override
    public void setYDAppMark(String appClient, String appID, String appSecret) {
        Logger2.getLogger(TAG).log("-------------call api setYDAppMark-------------");
        BleApiManager.getInstance().setYDAppMark(appClient, appID, appSecret);
    }

    /**
     * 断开蓝牙
     */
    @Override
    public void disconnectBle() {
        Logger2.getLogger(TAG).log("-------------call api disconnectBle-------------");
        // Before initialize there is nothing to release, so the call returns silently; there is no
        // callback to receive a 5043 error.
        if (isUninitialized()) {
            return;
        }
        // Only the current implementation is released; if initialize was called twice with
        // different model levels, the earlier implementation is not reached from here.
        operations.release();
    }

    /**
     * Same effect as disconnectBle: the direct null test is the same condition isUninitialized
     * checks, so a current implementation is released and an absent one is skipped without error.
     */
    @Override
    public void stopConnect() {
        Logger2.getLogger(TAG).log("-------------call api stopConnect-------------");
        if (null != operations){
            operations.release();
        }
    }

    /**
     * pageIndex reaches queryHistory untouched; this method applies no paging rule or range check
     * of its own.
     */
    @Override
    public void uploadOpenDoorHistory2Server(Context context, String deviceType, String btMac, int pageIndex, YDBleCallback.HistoryCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api uploadOpenDoorHistory2Server-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.queryHistory(context, deviceType, btMac, pageIndex, callback);
    }

    /**
     * start, action and pageSize pass to queryHistoryByTime in the same order without validation,
     * so a zero or negative pageSize reaches the implementation as given.
     */
    @Override
    public void getOpenDoorHistoryFromServer(Context context, String deviceType, String btMac, long start, int action, int pageSize, YDBleCallback.HistoryCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api getOpenDoorHistoryFromServer-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.queryHistoryByTime(context, deviceType, btMac, start, action, pageSize, callback);
    }

    /**
     * Takes no Bluetooth MAC, unlike writePassword2Lock. Only deviceType, the password object and
     * the int type reach operations.addPassword.
     */
    @Override
    public void updatePassword2Lock(Context context, String deviceType, LockPasswordInfo pwd, int type, YDBleCallback.OperatePwdCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api updatePassword2Lock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.addPassword(context, deviceType, pwd, type, callback);
    }

    /**
     * Includes btMac and hands all of it to operations.updatePassword; the password object is
     * passed as the same reference.
     */
    @Override
    public void writePassword2Lock(Context context, String deviceType, String btMac, LockPasswordInfo pwd, YDBleCallback.OperatePwdCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api writePassword2Lock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.updatePassword(context, deviceType, btMac, pwd, callback);
    }

    /**
     * Keyed only by deviceId; operations.clearPasswords does the work.
     */
    @Override
    public void updatePasswords2Server(Context context, String deviceId, YDBleCallback.OperatePwdCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api updatePasswords2Server-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.clearPasswords(context, deviceId, callback);
    }

    /**
     * btMac and mac are separate parameters and are forwarded separately to operations.startOta,
     * along with softwareType and the local filePath. Progress and errors come back through the
     * OtaCallback.
     */
    @Override
    public void upgradeMasterControl(Context context, String deviceType, String btMac, String mac, int softwareType, String filePath, YDBleCallback.OtaCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api upgradeMasterControl-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.startOta(context, deviceType, btMac, mac, softwareType, filePath, callback);
    }

    /**
     * needDeleteRecord is an int flag passed as-is to operations.sendLockCmd together with the key
     * id.
     */
    @Override
    public void deleteBleKey(Context context, String deviceType, String btMac, String id, int needDeleteRecord, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------deleteBleKey-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.sendLockCmd(context, deviceType, btMac, id, needDeleteRecord, callback);
    }

    /**
     * permissionId, permissionType and the YDPermission object are forwarded in that order to
     * operations.setPermission.
     */
    @Override
    public void updateBleKeys(Context context, String deviceType, int permissionId, int permissionType, YDPermission permission, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api updateBleKeys-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setPermission(context, deviceType, permissionId, permissionType, permission, callback);
    }

    /**
     * The BatchOptionKeyInfo object is passed by reference to operations.batchOptionKeys, so any
     * change the implementation makes to it is visible to the caller.
     */
    @Override
    public void batchOptionKey(Context context, String deviceType, String btMac, String id, BatchOptionKeyInfo keyInfo, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api batchOptionKey-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.batchOptionKeys(context, deviceType, btMac, id, keyInfo, callback);
    }

    /**
     * Needs no context or device arguments; only the callback goes to operations.stopScan.
     */
    @Override
    public void bleBindNbLock(YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api nbLockBleBind-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.stopScan(callback);
    }

    /**
     * Like bleBindNbLock, takes only a callback, which operations.getLockList answers.
     */
    @Override
    public void setRoomInfoToLock(YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api sendRoomInfo-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.getLockList(callback);
    }

    /**
     * operations.bindLock receives the context and deviceType; the bind result comes back through
     * the BindLockCallback.
     */
    @Override
    public void bindLock2User(Context context, String deviceType, YDBleCallback.BindLockCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api bindLock2User-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.bindLock(context, deviceType, callback);
    }


    /**
     * Returns false both when initialize has not run and when isLockOnline reports false. Callers
     * cannot tell the two apart from the return value; only the extra log line marks the first
     * case.
     */
    @Override
    public boolean checkMatchStatus(String btMac) {
        Logger2.getLogger(TAG).log("-------------call api check match status-------------");
        if (isUninitialized()) {
            Logger2.getLogger(TAG).log("-------------call api check match status: not init-------------");
            return false;
        }
        return operations.isLockOnline(btMac);
    }

    /**
     * The MAC array is passed as the same array object to operations.unbindLocks, with no check
     * for null or empty.
     */
    @Override
    public void hasValidCache(Context context, String[] btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api hasValidCache-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.unbindLocks(context, btMac, callback);
    }


    /**
     * btMac[] is ordinary Java array syntax for String[]; the array goes unchanged to
     * operations.resetLocks.
     */
    @Override
    public void getCacheExpireTime(Context context, String btMac[], YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api getCacheExpireTime-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.resetLocks(context, btMac, callback);
    }

    /**
     * The MAC array reaches operations.deleteLocks as given; an empty array is not treated
     * specially here.
     */
    @Override
    public void clearDeviceCacheInfo(Context context, String[] btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api clearDeviceCacheInfo-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.deleteLocks(context, btMac, callback);
    }

    /**
     * The HashMap of String to Long is passed by reference to operations.setLockLongParams without
     * copying or checking its entries.
     */
    @Override
    public void cacheDeviceInfo(Context context, String deviceType, HashMap<String, Long> cacheInfo, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api cacheDeviceInfo-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setLockLongParams(context, deviceType, cacheInfo, callback);
    }

    /**
     * operations.rebootLock does the work and reports through the general callback.
     */
    @Override
    public void getBatteryOffline(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api getBatteryOffline-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.rebootLock(context, deviceType, btMac, callback);
    }

    /**
     * operations.syncTime does the work; no battery value is produced by this class.
     */
    @Override
    public void getBatteryInfo(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api getBatteryInfo-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.syncTime(context, deviceType, btMac, callback);
    }

    /**
     * operations.disconnectLock receives the context, deviceType and callback; no MAC is supplied.
     */
    @Override
    public void connectLock(Context context, String deviceType, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api connectLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.disconnectLock(context, deviceType, callback);
    }

    /**
     * operations.connectLock receives the same three arguments as connectLock here.
     */
    @Override
    public void openLockOffline(Context context, String deviceType, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api openLockOffline-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.connectLock(context, deviceType, callback);
    }

    /**
     * operations.closeLock does the work with the given MAC.
     */
    @Override
    public void setLongLinkModel(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api setLongLinkModel-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.closeLock(context, deviceType, btMac, callback);
    }

    /**
     * operations.getLockInfo does the work for the given MAC.
     */
    @Override
    public void setNBActive(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api setNBActive-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.getLockInfo(context, deviceType, btMac, callback);
    }

    /**
     * Keyed by deviceId only; operations.deletePassword produces the callback result.
     */
    @Override
    public void getPasswordsFromServer(Context context, String deviceId, YDBleCallback.OperatePwdCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api getPasswordsFromServer-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.deletePassword(context, deviceId, callback);
    }

    /**
     * operations.clearAllPasswords handles this with the same arguments as getPasswordsFromServer.
     */
    @Override
    public void getPasswordsFromServerWithoutUpdate(Context context, String deviceId, YDBleCallback.OperatePwdCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api get passwords from server without update-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.clearAllPasswords(context, deviceId, callback);
    }

    /**
     * pwdId and the isPermanent flag go to operations.setPasswordEnabled in that order.
     */
    @Override
    public void delPasswordOfLock(Context context, String deviceType, int pwdId, boolean isPermanent, YDBleCallback.OperatePwdCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api delPasswordOfLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setPasswordEnabled(context, deviceType, pwdId, isPermanent, callback);
    }

    /**
     * operations.getBattery does the work for the given MAC.
     */
    @Override
    public void delBleKeyOfServer(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api delBleKeyOfServer-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.getBattery(context, deviceType, btMac, callback);
    }

    /**
     * operations.setLockStatus does the work; no time value is computed here.
     */
    @Override
    public void syncServerTimeToLock(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api syncServerTimeToLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setLockStatus(context, deviceType, btMac, callback);
    }

    /**
     * The ProgressCallback is handed to operations.trackProgress, which drives any progress
     * reports.
     */
    @Override
    public void uploadLogFiles(Context context, String deviceType, String btMac, YDBleCallback.ProgressCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api uploadLogFiles-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.trackProgress(context, deviceType, btMac, callback);
    }

    /**
     * Arguments go to operations.startOtaWithInfo in declared order, including md5 and
     * companyCode.
     */
    @Override
    public void firmwareUpgradeByDfu(Context context, String deviceType, String btMac, String newVersion, int newVersionCode, String downloadUrl, String companyCode, String md5, YDBleCallback.OtaCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api firmwareUpgradeByDfu-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.startOtaWithInfo(context, deviceType, btMac, newVersion, newVersionCode, downloadUrl, companyCode, md5, callback);
    }

    /**
     * Makes exactly the same startOtaWithInfo call as firmwareUpgradeByDfu. Nothing in this class
     * distinguishes the two upgrade paths, so any difference must come from the implementation.
     */
    @Override
    public void firmwareUpgradeByYdProto(Context context, String deviceType, String btMac, String newVersion, int newVersionCode, String downloadUrl, String companyCode, String md5, YDBleCallback.OtaCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api firmwareUpgradeByYdProto-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.startOtaWithInfo(context, deviceType, btMac, newVersion, newVersionCode, downloadUrl, companyCode, md5, callback);
    }

    /**
     * Overload taking only a FirmwareCallback; it calls operations.checkFirmwareVersion with no
     * device arguments.
     */
    @Override
    public void updateFirmware(YDBleCallback.FirmwareCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api update firmware cbor-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.checkFirmwareVersion(callback);
    }

    /**
     * Full overload: currentVersion and fileMd5 go to operations.upgradeFirmware alongside the
     * device identifiers.
     */
    @Override
    public void updateFirmware(Context context, String deviceType, String btMac, String currentVersion, String fileMd5, YDBleCallback.OtaCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api updateFirmware-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.upgradeFirmware(context, deviceType, btMac, currentVersion, fileMd5, callback);
    }

    /**
     * operations.getLockVersion does the work for the given MAC.
     */
    @Override
    public void quitFirmwareUpgradeMode(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api quitFirmwareUpgradeMode-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.getLockVersion(context, deviceType, btMac, callback);
    }

    /**
     * The LockConfigInfo is passed by reference to operations.setLockConfig.
     */
    @Override
    public void setConfig2Lock(Context context, String deviceType, String btMac, LockConfigInfo configs, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api setConfig2Lock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setLockConfig(context, deviceType, btMac, configs, callback);
    }

    /**
     * Result comes back through the pass-through command callback from
     * operations.sendPassThroughCmd.
     */
    @Override
    public void downloadPassThroughCommand2Lock(Context context, String deviceType, String btMac, YDBleCallback.OperatePassThoughtCmdCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api downloadPassThroughCommand2Lock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.sendPassThroughCmd(context, deviceType, btMac, callback);
    }

    /**
     * operations.querySoftSync does the work for the given MAC.
     */
    @Override
    public void getConfigFromLock(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api getConfigFromLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.querySoftSync(context, deviceType, btMac, callback);
    }

    /**
     * No initialization check and no callback; removal is left entirely to BleApiManager.
     */
    @Override
    public void delAccessToken(Context context) {
        Logger2.getLogger(TAG).log("-------------call api delAccessToken-------------");
        BleApiManager.getInstance().delAccessToken(context);
    }

    /**
     * All eleven parameters, eight of them Strings, are forwarded positionally to
     * operations.setLockSettings. Swapping two adjacent String arguments would still compile and
     * silently send the wrong values.
     */
    @Override
    public void setWifiConfig(Context context, String deviceType, String btMac,
                              String ssid,
                              String passwd,
                              boolean isLock,

                              String config_set,
                              String config_type,
                              String company_string,
                              String feature, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------setWifiConfig-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setLockSettings(context, deviceType, btMac, ssid, passwd, isLock, config_set, config_type, company_string, feature, callback);
    }

    /**
     * userId precedes btMac both here and in the call to operations.setLockInfo, so the order must
     * stay aligned.
     */
    @Override
    public void openLock(Context context, String deviceType, String userId, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api openLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setLockInfo(context, deviceType, userId, btMac, callback);
    }

    /**
     * userType and bttype are Strings forwarded with the permission object to
     * operations.setPermissionByCode.
     */
    @Override
    public void sendBleKey2User(Context context, String deviceType, String userType, String bttype, YDPermission permission, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api sendBleKey2User-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setPermissionByCode(context, deviceType, userType, bttype, permission, callback);
    }

    /**
     * Logging switches bypass the initialization check, so they can be set first to capture the
     * initialize call itself.
     */
    @Override
    public void setLogCat(boolean open) {
        Logger2.getLogger(TAG).log("-------------call api setLogCat-------------");
        BleApiManager.getInstance().setLogCat(open);
    }

    /**
     * Like setLogCat, this goes straight to BleApiManager and works before initialize.
     */
    @Override
    public void setLog(boolean open) {
        Logger2.getLogger(TAG).log("-------------call api setLog-------------");
        BleApiManager.getInstance().setLog(open);
    }

    /**
     * Before initialize the value is dropped without any error. Afterwards it reaches only the
     * implementation selected at the time of the call, through operations.setTimeout.
     */
    @Override
    public void setOtaSendTimes(int times) {
        Logger2.getLogger(TAG).log("-------------call api setOtaSendTimes-------------");
        if (isUninitialized()) {
            return;
        }
        operations.setTimeout(times);
    }

    /**
     * operations.updateFingerprint receives the template info and record id.
     */
    @Override
    public void downloadFingerprintTemplateToLock(Context context, String deviceType, String btMac, String id, FingerPrintInfo info, YDBleCallback.OperateFpCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api downloadFingerprintTemplateToLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.updateFingerprint(context, deviceType, btMac, id, info, callback);
    }

    /**
     * The index reaches operations.addFingerprint unchanged; this method does no range check on
     * it.
     */
    @Override
    public void updateFingerprintToLock(Context context, String deviceType, String btMac, String id, int index, FingerPrintInfo info, YDBleCallback.OperateFpCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api updateFingerprintToLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.addFingerprint(context, deviceType, btMac, id, index, info, callback);
    }

    /**
     * operations.unbindFingerprint receives the FingerPrintInfo to remove.
     */
    @Override
    public void deleteFingerprintFromLock(Context context, String deviceType, String btMac, String id, FingerPrintInfo info, YDBleCallback.OperateFpCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api deleteFingerprintFromLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.unbindFingerprint(context, deviceType, btMac, id, info, callback);
    }

    /**
     * Takes no fingerprint object; operations.deleteFingerprint works from the id alone.
     */
    @Override
    public void syncFingerprintList(Context context, String deviceType, String btMac, String id, YDBleCallback.OperateFpCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api syncFingerprintList-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.deleteFingerprint(context, deviceType, btMac, id, callback);
    }

    /**
     * Adds the String type to the index and info, all passed to operations.addFingerprintWithId.
     */
    @Override
    public void addFingerprintToLock(Context context, String deviceType, String btMac, String id, int index, FingerPrintInfo info, String type, YDBleCallback.OperateFpCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api addFingerprintToLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.addFingerprintWithId(context, deviceType, btMac, id, index, info, type, callback);
    }

    /**
     * The content map is passed by reference to operations.setLockParams with no check of its keys
     * or values.
     */
    @Override
    public void addFp2Lock(Context context, String deviceType, String id, Map<String, Object> content, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------addFp2Lock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setLockParams(context, deviceType, id, content, callback);
    }

    /**
     * Same shape as addFp2Lock; the content map goes to operations.queryLockData.
     */
    @Override
    public void addFace2Lock(Context context, String deviceType, String id, Map<String, Object> content, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------addFace2Lock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.queryLockData(context, deviceType, id, content, callback);
    }

    /**
     * Same shape as addFp2Lock; the content map goes to operations.syncLockData.
     */
    @Override
    public void addNFC2Lock(Context context, String deviceType, String id, Map<String, Object> content, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------addNFC2Lock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.syncLockData(context, deviceType, id, content, callback);
    }

    /**
     * Same shape as addFp2Lock; the content map goes to operations.getLockParams.
     */
    @Override
    public void addPwd2Lock(Context context, String deviceType, String id, Map<String, Object> content, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------addPwd2Lock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.getLockParams(context, deviceType, id, content, callback);
    }

    /**
     * Takes no content map; only the id goes to operations.setLockAdmin.
     */
    @Override
    public void cancelAddNFC(Context context, String deviceType, String id, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------cancelAddNFC-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.setLockAdmin(context, deviceType, id, callback);
    }

    /**
     * The face methods mirror the fingerprint ones, with FaceInfo and OperateFaceCallback in place
     * of the fingerprint types. This one uses operations.addFaceWithId.
     */
    @Override
    public void addFaceToLock(Context context, String deviceType, String btMac, String id, int index, FaceInfo info, String type, YDBleCallback.OperateFaceCallback callback) {
        Logger2.getLogger(TAG).log("-------------addFaceToLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.addFaceWithId(context, deviceType, btMac, id, index, info, type, callback);
    }

    /**
     * operations.updateFace receives the FaceInfo and id.
     */
    @Override
    public void downloadFaceTemplateToLock(Context context, String deviceType, String btMac, String id, FaceInfo info, YDBleCallback.OperateFaceCallback callback) {
        Logger2.getLogger(TAG).log("-------------downloadFaceTemplateToLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.updateFace(context, deviceType, btMac, id, info, callback);
    }

    /**
     * The index reaches operations.addFace unchanged.
     */
    @Override
    public void updateFaceToLock(Context context, String deviceType, String btMac, String id, int index, FaceInfo info, YDBleCallback.OperateFaceCallback callback) {
        Logger2.getLogger(TAG).log("-------------updateFaceToLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.addFace(context, deviceType, btMac, id, index, info, callback);
    }

    /**
     * operations.unbindFace receives the FaceInfo to remove.
     */
    @Override
    public void deleteFaceFromLock(Context context, String deviceType, String btMac, String id, FaceInfo info, YDBleCallback.OperateFaceCallback callback) {
        Logger2.getLogger(TAG).log("-------------deleteFaceFromLock-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.unbindFace(context, deviceType, btMac, id, info, callback);
    }

    /**
     * Works from the id alone through operations.deleteFace.
     */
    @Override
    public void syncFaceList(Context context, String deviceType, String btMac, String id, YDBleCallback.OperateFaceCallback callback) {
        Logger2.getLogger(TAG).log("-------------syncFaceList-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.deleteFace(context, deviceType, btMac, id, callback);
    }

    /**
     * operations.openLock does the work for the given MAC.
     */
    @Override
    public void syncLockVersionToServer(Context context, String deviceType, String btMac, YDBleCallback.GeneralCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api syncLockVersionToServer-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.openLock(context, deviceType, btMac, callback);
    }

    /**
     * Single test behind every guard in this class. It becomes false after the first initialize
     * and nothing here makes it true again.
     */
    private boolean isUninitialized() {
        return operations == null;
    }

    /**
     * Results arrive through the NFC callback from operations.deleteNfcCard, keyed by id.
     */
    @Override
    public void updateBlackNFCs2Server(Context context, String deviceType, String id, YDBleCallback.OperateNFCCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api updateBlackNFCs2Server-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.deleteNfcCard(context, deviceType, id, callback);
    }

    /**
     * Counterpart to updateBlackNFCs2Server, with the same arguments going to
     * operations.addNfcCard.
     */
    @Override
    public void updateNFCs2Server(Context context, String deviceType, String id, YDBleCallback.OperateNFCCallback callback) {
        Logger2.getLogger(TAG).log("-------------call api updateNFCs2Server-------------");
        if (isUninitialized()) {
            callback.onError(5043, "请调用initialize方法");
            return;
        }
        operations.addNfcCard(context, deviceType, id, callback);
    }


}
