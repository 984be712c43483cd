/*
 * Declares the SDK's public surface for locks: session setup, BLE connection, passwords,
 * fingerprints, faces, NFC cards, BLE keys, door-open history, caching and firmware upgrades.
 * getInstance hands out one shared object, a LockApiManager built when the class loads, and every
 * call goes through it. Almost every operation takes a Context and a bleKey string, many add a
 * uuid and a serial, and results come back through a YDBleCallback interface matched to the kind
 * of data; only initialize and checkMatchStatus return a value directly.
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

import java.util.HashMap;
import java.util.Map;

public abstract class YDApartmentSDK {

    /**
     * Built eagerly at class load; being protected and not final, code in subclasses or this
     * package can reassign it, and getInstance returns whatever it holds at the time of the call.
     */
    protected static YDApartmentSDK mInstance = new LockApiManager();

    public static YDApartmentSDK getInstance() {
        return mInstance;
    }

    /**
     * Takes an app id and secret, a country code and two URLs, and returns an int instead of
     * reporting through a callback.
     */
    public abstract int initialize(Context context, String appId, String secrect, String countryCode, String domain, String passportUrl);

    public abstract void setLog(boolean enable);

    public abstract void setLogCat(boolean enable);

    /**
     * Same parameter list as BleApiManager.setAccessToken.
     */
    public abstract void setAccessToken(Context context, String token, YDBleCallback.GeneralCallback callback);

    public abstract void setLongLinkModel(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

    /**
     * Same parameters as BleApiManager.setYDAppMark: an app mark and two base URLs.
     */
    public abstract void setYDAppMark(String appMark, String baseUrl, String passportUrl);

    public abstract void delAccessToken(Context context);

    public abstract void connectLock(Context context, String bleKey, YDBleCallback.GeneralCallback callback);

    public abstract void syncServerTimeToLock(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

    public abstract void syncLockVersionToServer(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

    /**
     * Lock data is passed as an untyped Map of named values; addNFC2Lock, addFace2Lock and
     * addFp2Lock follow the same pattern.
     */
    public abstract void addPwd2Lock(Context context, String bleKey, String uuid, Map<String, Object> objectMap, YDBleCallback.GeneralCallback callback);

    public abstract void batchOptionKey(Context context, String bleKey, String uuid, String serial, BatchOptionKeyInfo batchOptionKeyInfo, YDBleCallback.GeneralCallback callback);

    /**
     * The typed way to add a fingerprint: a FingerPrintInfo, a type and a fingerId, reported
     * through OperateFpCallback rather than GeneralCallback.
     */
    public abstract void addFingerprintToLock(Context context, String bleKey, String uuid, String serial, int type, FingerPrintInfo fingerPrintInfo, String fingerId, YDBleCallback.OperateFpCallback callback);

    public abstract void setNBActive(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback );

    /**
     * Takes only a callback; no lock identifiers appear among its parameters.
     */
    public abstract void bleBindNbLock(YDBleCallback.GeneralCallback callback);

    /**
     * Needs only bleKey, while openLock also takes uuid and serial.
     */
    public abstract void openLockOffline(Context context, String bleKey, YDBleCallback.GeneralCallback callback);

    public abstract void addNFC2Lock(Context context, String bleKey, String uuid, Map<String, Object> objectMap, YDBleCallback.GeneralCallback callback);

    public abstract void getBatteryInfo(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

    public abstract void getPasswordsFromServer(Context context, String bleKey, YDBleCallback.OperatePwdCallback callback);

    public abstract void deleteFaceFromLock(Context context, String bleKey, String uuid, String serial, FaceInfo faceAddFromServer, YDBleCallback.OperateFaceCallback callback);

    public abstract void getPasswordsFromServerWithoutUpdate(Context context, String bleKey, YDBleCallback.OperatePwdCallback callback);

    public abstract void deleteFingerprintFromLock(Context context, String bleKey, String uuid, String serial, FingerPrintInfo fingerPrintAddFromServer, YDBleCallback.OperateFpCallback callback);

    /**
     * Answers synchronously with a boolean for the given bleKey.
     */
    public abstract boolean checkMatchStatus(String bleKey);

    public abstract void downloadFingerprintTemplateToLock(Context context, String bleKey, String uuid, String serial, FingerPrintInfo fingerPrintAddFromServer, YDBleCallback.OperateFpCallback callback);

    public abstract void deleteBleKey(Context context, String bleKey, String uuid, String serial, int keyId, YDBleCallback.GeneralCallback callback);

    public abstract void addFace2Lock(Context context, String bleKey, String uuid, Map<String, Object> objectMap, YDBleCallback.GeneralCallback callback);

    public abstract void getBatteryOffline(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

    /**
     * keyId and bleKeyType together with a YDPermission describe the key's new settings.
     */
    public abstract void updateBleKeys(Context context, String bleKey, int keyId, int bleKeyType, YDPermission YDPermission, YDBleCallback.GeneralCallback callback);

    public abstract void addFp2Lock(Context context, String bleKey, String uuid, Map<String, Object> objectMap, YDBleCallback.GeneralCallback callback);

    public abstract void updateNFCs2Server(Context context, String bleKey, String uuid, YDBleCallback.OperateNFCCallback callback);

    /**
     * The three cache queries take an array of bleKeys, so several locks are handled in one call.
     */
    public abstract void hasValidCache(Context context, String[] bleKeys, YDBleCallback.GeneralCallback callback);

    public abstract void sendBleKey2User(Context context, String bleKey, String uuid, String serial, YDPermission YDPermission, YDBleCallback.GeneralCallback callback);

    /**
     * pageSize sets how many history records go in each request.
     */
    public abstract void uploadOpenDoorHistory2Server(Context context, String bleKey, String uuid, int pageSize, YDBleCallback.HistoryCallback callback);

    public abstract void addFaceToLock(Context context, String bleKey, String uuid, String serial, int type, FaceInfo faceInfo, String faceId, YDBleCallback.OperateFaceCallback callback);

    public abstract void downloadFaceTemplateToLock(Context context, String bleKey, String uuid, String serial, FaceInfo faceAddFromServer, YDBleCallback.OperateFaceCallback callback);

    public abstract void clearDeviceCacheInfo(Context context, String[] bleKeys, YDBleCallback.GeneralCallback callback);

    public abstract void openLock(Context context, String bleKey, String uuid, String serial, YDBleCallback.GeneralCallback callback);

    public abstract void updateBlackNFCs2Server(Context context, String bleKey, String uuid, YDBleCallback.OperateNFCCallback callback);

    public abstract void getCacheExpireTime(Context context, String[] bleKeys, YDBleCallback.GeneralCallback callback);

    public abstract void matchLock(Context context, String bleKey, String uuid, YDBleCallback.matchLockCallback callback);

    public abstract void updateFingerprintToLock(Context context, String bleKey, String uuid, String serial, int type, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback);

    public abstract void cancelAddNFC(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

    /**
     * Unlike the other cache calls it takes a single bleKey and a map of expiry times as Long
     * values keyed by string.
     */
    public abstract void cacheDeviceInfo(Context context, String bleKey, HashMap<String, Long> expireTimes, YDBleCallback.GeneralCallback callback);

    public abstract void syncFingerprintList(Context context, String bleKey, String uuid, String serial, YDBleCallback.OperateFpCallback callback);

    public abstract void updateFaceToLock(Context context, String bleKey, String uuid, String serial, int type, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback callback);

    public abstract void getConfigFromLock(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

    /**
     * Takes two credential pairs: the first with the network user name and pwd, the second with
     * proxyName and port; isEabledProxy flags proxy use.
     */
    public abstract void setWifiConfig(Context context, String bleKey, String uuid,
                                       String userName, String pwd, boolean isEabledProxy,
                                       String proxyName, String port, String userName1, String pwd1,
                                       YDBleCallback.GeneralCallback callback);

    /**
     * Shares its whole parameter list with firmwareUpgradeByYdProto; the two differ only by name.
     */
    public abstract void firmwareUpgradeByDfu(Context context, String bleKey, String uuid, String otaType, int version, String url, String exist, String password, YDBleCallback.OtaCallback callback);

    public abstract void firmwareUpgradeByYdProto(Context context, String bleKey, String uuid, String otaType, int version, String url, String exist, String password, YDBleCallback.OtaCallback callback);

    public abstract void downloadPassThroughCommand2Lock(Context context, String bleKey, String uuid, YDBleCallback.OperatePassThoughtCmdCallback callback);

    /**
     * openid is a long, and type with pageSize narrows the records asked for.
     */
    public abstract void getOpenDoorHistoryFromServer(Context context, String bleKey, String uuid, long openid, int type, int pageSize, YDBleCallback.HistoryCallback callback);

    public abstract void writePassword2Lock(Context context, String bleKey, String uuid, LockPasswordInfo lockPasswordInfo, YDBleCallback.OperatePwdCallback callback);

    public abstract void quitFirmwareUpgradeMode(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

    public abstract void syncFaceList(Context context, String bleKey, String uuid, String serial, YDBleCallback.OperateFaceCallback callback);

    /**
     * This overload identifies the lock and a download url and reports through OtaCallback; the
     * one-argument overload takes only a FirmwareCallback.
     */
    public abstract void updateFirmware(Context context, String bleKey, String uuid, String serial, String url, YDBleCallback.OtaCallback callback);

    /**
     * disconnectBle and stopConnect take no arguments and no callback, so their effect cannot be
     * reported back to the caller.
     */
    public abstract void disconnectBle();

    public abstract void bindLock2User(Context context, String bleKey, YDBleCallback.BindLockCallback callback);

    public abstract void updatePasswords2Server(Context context, String bleKey, YDBleCallback.OperatePwdCallback callback);

    public abstract void upgradeMasterControl(Context context, String bleKey, String uuid, String serial, int version, String url, YDBleCallback.OtaCallback callback);

    public abstract void uploadLogFiles(Context context, String bleKey, String uuid, YDBleCallback.ProgressCallback callback);

    /**
     * Takes only a callback, like bleBindNbLock.
     */
    public abstract void setRoomInfoToLock(YDBleCallback.GeneralCallback callback);

    public abstract void updateFirmware(YDBleCallback.FirmwareCallback callback);

    public abstract void setConfig2Lock(Context context, String bleKey, String uuid, LockConfigInfo lockConfigInfo, YDBleCallback.GeneralCallback callback);

    public abstract void stopConnect();

    /**
     * pwdId names the stored password that newPwd replaces.
     */
    public abstract void updatePassword2Lock(Context context, String bleKey, LockPasswordInfo newPwd, int pwdId, YDBleCallback.OperatePwdCallback callback);

    /**
     * Takes a plain int count and returns nothing.
     */
    public abstract void setOtaSendTimes(int sendTime);

    /**
     * The password is chosen by identifier, and isEnglish is passed with it.
     */
    public abstract void delPasswordOfLock(Context context, String bleKey, int identifier, boolean isEnglish, YDBleCallback.OperatePwdCallback callback);

    public abstract void delBleKeyOfServer(Context context, String bleKey, String uuid, YDBleCallback.GeneralCallback callback);

}
