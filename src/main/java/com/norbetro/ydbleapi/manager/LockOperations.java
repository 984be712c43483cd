/*
 * Declares the lock operations a manager offers: scanning, connecting, matching and binding, batch
 * delete, unbind and reset, reading and writing lock settings and parameters, and managing
 * passwords, fingerprints, faces and NFC cards. It also covers opening and closing, history,
 * battery and version reads, and firmware updates. Apart from addLock, which returns an int, and
 * isLockOnline, which returns a boolean, results come back through callback types from
 * YDBleCallback or not at all. Firmware work appears as upgradeFirmware and as startOta and
 * startOtaWithInfo, which take an OTA type and a target version.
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

public interface LockOperations {
	/**
	 * 获取锁列表
	 */
	void getLockList(YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * 停止扫描
	 */
	void stopScan(YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * 设置蓝牙超时时长
	 */
	void setTimeout(int timeout);

	/**
	 * 连接锁
	 */
	void connectLock(Context context, String deviceId, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * 断开锁
	 */
	void disconnectLock(Context context, String deviceId, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * 检查固件版本
	 */
	void checkFirmwareVersion(YDBleCallback.FirmwareCallback generalCallback);

	/**
	 * 升级锁
	 */
	void upgradeFirmware(Context context, String deviceId, String userId, String filePath, String version, YDBleCallback.OtaCallback firmwareCallback);

	/**
	 * Returns an int directly instead of reporting through a callback. It takes the lock's name,
	 * MAC address and Bluetooth key with the user and device ids.
	 */
	int addLock(Context context, String userId, String deviceName, String mac, String bluetoothKey, String deviceId);

	/**
	 * Takes an admin token and reports through a matchLockCallback instead of the general
	 * callback.
	 */
	void matchLock(Context context, String deviceId, String adminToken, YDBleCallback.matchLockCallback generalCallBack);

	void bindLock(Context context, String deviceId, YDBleCallback.BindLockCallback generalCallBack);

	/**
	 * The delete, unbind and reset operations take arrays of device ids and report through one
	 * GeneralCallback per call.
	 */
	void deleteLocks(Context context, String[] deviceId, YDBleCallback.GeneralCallback generalCallBack);

	void unbindLocks(Context context, String[] deviceIds, YDBleCallback.GeneralCallback generalCallBack);

	void resetLocks(Context context, String[] deviceIds, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * 获取锁上信息
	 */
	void getLockInfo(Context context, String deviceId, String bluetoothKey, YDBleCallback.GeneralCallback generalCallBack);

	void setLockInfo(Context context, String user_id, String blue_key, String lockName, YDBleCallback.GeneralCallback generalCallBack);

	void setLockAdmin(Context context, String user_id, String blue_key, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * Takes an int flag and a boolean enable with the user id, and reports through
	 * OperatePwdCallback.
	 */
	void setPasswordEnabled(Context context, String user_id, int flag, boolean enable,YDBleCallback.OperatePwdCallback generalCallBack);

	void setPermissionByCode(Context context, String user_id, String blue_key, String code, YDPermission lockPermission, YDBleCallback.GeneralCallback generalCallBack);

	void setPermission(Context context, String user_id, int function, int autoLockTime, YDPermission lockPermission, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * Answers synchronously from a MAC address alone, with no Context or callback.
	 */
	boolean isLockOnline(String macAddress);

	/**
	 * Parameters travel in an untyped String-to-Object map next to both a token and an adminToken;
	 * setLockParams has the same shape.
	 */
	void getLockParams(Context context, String token, String adminToken, Map<String, Object> param, YDBleCallback.GeneralCallback generalCallBack);

	void setLockParams(Context context, String token, String adminToken, Map<String, Object> param, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * Unlike the map-based setter, the values here are typed Long and addressed by device id.
	 */
	void setLockLongParams(Context context, String deviceId, HashMap<String, Long> params, YDBleCallback.GeneralCallback generalCallBack);

	void setLockConfig(Context context, String user_id, String blue_key, LockConfigInfo lockConfigInfo, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * Every password operation from here to clearAllPasswords reports through OperatePwdCallback;
	 * addPassword also takes an int type.
	 */
	void addPassword(Context context, String user_id, LockPasswordInfo lockPasswordInfo, int type, YDBleCallback.OperatePwdCallback generalCallBack);

	void updatePassword(Context context, String user_id, String blue_key, LockPasswordInfo lockPasswordInfo, YDBleCallback.OperatePwdCallback generalCallBack);

	void deletePassword(Context context, String user_id, YDBleCallback.OperatePwdCallback generalCallBack);

	void clearPasswords(Context context, String user_id, YDBleCallback.OperatePwdCallback generalCallBack);

	void clearAllPasswords(Context context, String user_id, YDBleCallback.OperatePwdCallback generalCallBack);

	/**
	 * Fingerprint operations report through OperateFpCallback. The WithId variant also takes an
	 * fpId and a name.
	 */
	void addFingerprint(Context context, String user_id, String blue_key, String id, int pos, FingerPrintInfo mFingerPrintInfo, YDBleCallback.OperateFpCallback generalCallBack);

	void addFingerprintWithId(Context context, String user_id,  String blue_key, String fpId,int pos,  FingerPrintInfo mFingerPrintInfo, String fpName, YDBleCallback.OperateFpCallback mCallback);

	void updateFingerprint(Context context,String user_id, String blue_key, String id, FingerPrintInfo mFingerPrintInfo, YDBleCallback.OperateFpCallback generalCallBack);

	void deleteFingerprint(Context context, String user_id, String blue_key, String id, YDBleCallback.OperateFpCallback generalCallBack);

	void unbindFingerprint(Context context, String user_id, String blue_key, String id,FingerPrintInfo mFingerPrintInfo, YDBleCallback.OperateFpCallback generalCallBack);

	/**
	 * Face operations follow the fingerprint ones with FaceInfo and OperateFaceCallback.
	 */
	void addFace(Context context, String user_id, String blue_key, String id, int pos, FaceInfo faceInfo, YDBleCallback.OperateFaceCallback generalCallBack);

	void addFaceWithId(Context context, String user_id,  String blue_key, String fpId,int pos,  FaceInfo mFingerPrintInfo, String faceName, YDBleCallback.OperateFaceCallback mCallback);

	void updateFace(Context context,String user_id, String blue_key, String id, FaceInfo mFingerPrintInfo, YDBleCallback.OperateFaceCallback generalCallBack);

	void deleteFace(Context context, String user_id, String blue_key, String id, YDBleCallback.OperateFaceCallback generalCallBack);

	void unbindFace(Context context, String user_id, String blue_key, String id,FaceInfo mFingerPrintInfo, YDBleCallback.OperateFaceCallback generalCallBack);

	/**
	 * NFC card add and delete take only the user id and Bluetooth key and report through
	 * OperateNFCCallback.
	 */
	void addNfcCard(Context context, String user_id, String blue_key, YDBleCallback.OperateNFCCallback generalCallBack);

	void deleteNfcCard(Context context, String user_id, String blue_key, YDBleCallback.OperateNFCCallback generalCallBack);

	void sendPassThroughCmd(Context context, String user_id, String blue_key, YDBleCallback.OperatePassThoughtCmdCallback generalCallBack);

	/**
	 * Takes the session key and an int lockId directly.
	 */
	void sendLockCmd(Context context, String userId, String deviceId, String sessionKey, int lockId, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * 召唤门锁中的各种数据
	 */
	void queryLockData(Context context, String token, String adminToken, Map<String, Object> param, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * Same parameter shape as queryLockData: a token, an adminToken and an untyped map.
	 */
	void syncLockData(Context context, String token, String adminToken, Map<String, Object> param, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * From here to rebootLock every command has one shape: Context, device id, Bluetooth key and a
	 * GeneralCallback.
	 */
	void getBattery(Context context, String deviceId, String blue_key, YDBleCallback.GeneralCallback generalCallBack);

	void getLockVersion(Context context, String deviceId, String blue_key, YDBleCallback.GeneralCallback generalCallBack);

	void querySoftSync(Context context, String deviceId, String blue_key, YDBleCallback.GeneralCallback generalCallBack);

	void openLock(Context context, String deviceId, String blue_key, YDBleCallback.GeneralCallback generalCallBack);

	void closeLock(Context context, String deviceId, String blue_key, YDBleCallback.GeneralCallback generalCallBack);

	void setLockStatus(Context context, String deviceId, String blue_key, YDBleCallback.GeneralCallback generalCallBack);

	void rebootLock(Context context, String deviceId, String blue_key, YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * Settings are passed as strings, together with one unnamed boolean b.
	 */
	void setLockSettings(Context context, String user_id, String blue_key, String lockAutoTime, String lockVolume, boolean b, String wifiName, String wifiPassword, String language, String unit, YDBleCallback.GeneralCallback generalCallBack);

	void syncTime(Context context, String user_id, String blue_key,YDBleCallback.GeneralCallback generalCallBack);

	/**
	 * History is queried by an int named mac, while the next method queries by a long start value.
	 */
	void queryHistory(Context context, String user_id, String blue_key, int mac, YDBleCallback.HistoryCallback historyCallback);

	void queryHistoryByTime(Context context, String user_id, String blue_key, long start, int endType, int append, YDBleCallback.HistoryCallback historyCallback);

	/**
	 * Takes no arguments and reports through no callback.
	 */
	void release();

	/**
	 * Reports through a ProgressCallback and is keyed by device id and a key string.
	 */
	void trackProgress(Context context, String deviceId, String key, YDBleCallback.ProgressCallback callback);

	/**
	 * 批量发密码、卡、手势的命令
	 */
	void batchOptionKeys(Context context, String userId, String deviceId, String blueKey, BatchOptionKeyInfo optionKeyInfo, YDBleCallback.GeneralCallback generalCallback);

	/**
	 * 新API版本发送OTA数据的方法
	 */
	void startOta(Context context, String deviceId, String bluetoothKey, String otaFilePath, int otaType, String version, YDBleCallback.OtaCallback generalCallback);

	/**
	 * Like startOta, but also takes a sessionKey and a randomKey.
	 */
	void startOtaWithInfo(Context context, String deviceId, String bluetoothKey, String otaFilePath, int otaType, String version, String sessionKey, String randomKey, YDBleCallback.OtaCallback generalCallback);

}
