package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.BleApiClient;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.DiskCache;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lock operations over one BLE connection. Connection state and callbacks live on the instance,
 * while the key store, HTTP client and counters are static and shared by every instance.
 */
public class LegacyOperatorFactory implements BluetoothAdapter.LeScanCallback, LockOperations {
	private static String NULL = "";

	private String lockUuid = "";
	private String logTag = "YDBleManager";

	private static DeviceInfoManager keyStore;

	public Context context = null;
	public String encryptKey;
	public String deviceId = "";

	private int usedCount = 0;
	private static int counter = 0;
	private static int sequenceNumber = 1;
	private int ackRetryCount = 0;
	private boolean connected = false;
	private boolean connecting = false;
	private boolean apiInProgress;
	private boolean useNewProtocol;
	private int connectCount = 0;
	private int connectCount2 = 0;
	private int actionMode = 0;
	private String connectingAddress;
	private BluetoothGatt gatt = null;
	private BluetoothDevice bleDevice = null;
	private BleKeyInfo bleKeyInfo;
	private String bleMac;
	private YDBleCallback.GeneralCallback syncTimeCallback = null;
	private YDBleCallback.GeneralCallback generalCallback2 = null;
	private YDBleCallback.GeneralCallback connectCallback = null;
	private YDBleCallback.GeneralCallback batteryCallback = null;
	private YDBleCallback.GeneralCallback generalCallback = null;

	private static BleApiClient httpClient = new BleApiClient();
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

						keyStore.saveKey(keyInfo);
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
				keyStore.removeKey(lockUuid);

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
							keyStore.saveKey(keyInfo);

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
		setActionMode2(19);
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
						gatt.disconnect();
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
		httpClient.deleteBleKey(context, appId, mac, new HttpInterface.GeneralCallback() {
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
								Logger2.get(logTag).print((Object) ("connect fail -- onError " + arg0 + " " + arg1));
							}

							@Override
							public void onWrong(int arg0, String arg1) {
								Logger2.get(logTag).print((Object) ("connect fail -- onWrong " + arg0 + " " + arg1));
							}

							@Override
							public void onSuccess(Void resp) {
								Logger2.get(logTag).print((Object) "connect fail -- onSuccess");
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
		setActionMode2(31);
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
						gatt.disconnect();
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
	private void sendCommand22Wrapper(String bleAdress, String uuid) {
		// Command 22 is built with an empty parameter map.
		Map<Integer, byte[]> params = new HashMap<>();
		sendBytes(BleCommandBuilder.buildSignedCommand(bleAdress, uuid, 22, params));
	}

}
