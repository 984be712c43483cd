/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves. Instead of talking
 * to locks over Bluetooth it holds the locks named in the stand-in's device file (StandInDevices)
 * in memory: scans report them, initLock hands out their lockData, and every operation changes or
 * reads that lock's state, so each answer follows from the calls made before.
 */
package com.ttlock.bl.sdk.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.callback.AddICCardCallback;
import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.callback.CreateCustomPasscodeCallback;
import com.ttlock.bl.sdk.callback.DeleteICCardCallback;
import com.ttlock.bl.sdk.callback.DeletePasscodeCallback;
import com.ttlock.bl.sdk.callback.GetBatteryLevelCallback;
import com.ttlock.bl.sdk.callback.GetOperationLogCallback;
import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.callback.LockCallback;
import com.ttlock.bl.sdk.callback.ModifyAdminPasscodeCallback;
import com.ttlock.bl.sdk.callback.ModifyICCardPeriodCallback;
import com.ttlock.bl.sdk.callback.ModifyPasscodeCallback;
import com.ttlock.bl.sdk.callback.ResetLockCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.callback.SetHotelCardSectorCallback;
import com.ttlock.bl.sdk.callback.SetHotelDataCallback;
import com.ttlock.bl.sdk.callback.SetLockConfigCallback;
import com.ttlock.bl.sdk.callback.SetLockTimeCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.HotelData;
import com.ttlock.bl.sdk.entity.LockError;
import com.ttlock.bl.sdk.entity.TTLockConfigType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTLockClient {

    private static TTLockClient instance;

    /** One lock: what it reports and what the calls so far have stored in it. */
    static final class Lock {
        final String mac;
        final String name;
        final int rssi;
        final int battery;
        final String version;
        boolean settingMode = true;
        long timeOffset;
        int cardsRead;
        final Map<String, long[]> passcodes = new HashMap<>();
        final Map<String, long[]> icCards = new HashMap<>();
        JSONArray log = new JSONArray();

        Lock(String[] fields) {
            mac = fields[0];
            name = fields[1];
            rssi = Integer.parseInt(fields[2]);
            battery = Integer.parseInt(fields[3]);
            version = fields[4];
        }

        String lockData() {
            return "lockData-" + mac.replace(":", "");
        }

        long time() {
            return System.currentTimeMillis() + timeOffset;
        }

        void record(String operation, Object detail) {
            try {
                log.put(new JSONObject().put("recordType", operation).put("operateDate", time())
                        .put("detail", String.valueOf(detail)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final List<Lock> locks = new ArrayList<>();
    private boolean servicePrepared;
    private ScanLockCallback scanCallback;

    private TTLockClient() {
        for (String[] fields : StandInDevices.lines("lock", 5)) {
            locks.add(new Lock(fields));
        }
    }

    public static synchronized TTLockClient getDefault() {
        if (instance == null) {
            instance = new TTLockClient();
        }
        return instance;
    }

    /** The initialised lock holding this lockData (and this MAC, when one is given), or null. */
    Lock find(String lockData, String lockMac) {
        for (Lock lock : locks) {
            if (!lock.settingMode && lock.lockData().equals(lockData)
                    && (lockMac == null || lockMac.isEmpty() || lock.mac.equalsIgnoreCase(lockMac))) {
                return lock;
            }
        }
        return null;
    }

    /**
     * Unlike the real SDK, whose callbacks arrive after a Bluetooth exchange with the lock, every
     * operation here calls its callback before returning.
     */
    private Lock lock(String lockData, String lockMac, LockCallback callback) {
        Lock lock = find(lockData, lockMac);
        if (lock == null) {
            callback.onFail(LockError.LOCK_NOT_FOUND);
        }
        return lock;
    }

    /**
     * The real SDK sets up its Bluetooth service here; this stub ignores the context and only sets
     * the flag that startScanLock checks.
     */
    public void prepareBTService(Context context) {
        servicePrepared = true;
    }

    public void stopBTService() {
        stopScanLock();
        servicePrepared = false;
    }

    public boolean isBLEEnabled(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void requestBleEnable(Activity activity) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /** Reports each lock once, from the main thread, until stopScanLock. */
    public void startScanLock(final ScanLockCallback callback) {
        if (!servicePrepared) {
            callback.onFail(LockError.BLUETOOTH_SERVICE_NOT_PREPARED);
            return;
        }
        scanCallback = callback;
        Handler handler = new Handler(Looper.getMainLooper());
        // The real SDK reports locks as their advertisements are heard. Here each stored lock is
        // posted once per start, and a post that runs after stopScanLock or a newer scan is
        // dropped.
        for (Lock lock : locks) {
            final ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(lock.name, lock.mac, lock.rssi, 0, lock.version, lock.settingMode);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanCallback == callback) {
                        callback.onScanLockSuccess(device);
                    }
                }
            });
        }
    }

    public void stopScanLock() {
        scanCallback = null;
    }

    /**
     * The real SDK connects to the lock and gets lockData from it. Here only the MAC is matched,
     * and the lockData is built from that MAC alone, so a lock that is reset and initialised again
     * hands out the same lockData.
     */
    public void initLock(ExtendedBluetoothDevice device, InitLockCallback callback) {
        for (Lock lock : locks) {
            if (lock.mac.equals(device.getAddress())) {
                if (!lock.settingMode) {
                    callback.onFail(LockError.LOCK_NOT_IN_SETTING_MODE);
                    return;
                }
                lock.settingMode = false;
                lock.record("initLock", device.getHotelData());
                callback.onInitLockSuccess(lock.lockData());
                return;
            }
        }
        callback.onFail(LockError.LOCK_NOT_FOUND);
    }

    public void resetLock(String lockData, String lockMac, ResetLockCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.settingMode = true;
            lock.timeOffset = 0;
            lock.passcodes.clear();
            lock.icCards.clear();
            lock.log = new JSONArray();
            callback.onResetLockSuccess();
        }
    }

    public void modifyAdminPasscode(String adminPasscode, String lockData, String lockMac, ModifyAdminPasscodeCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.record("modifyAdminPasscode", adminPasscode);
            callback.onModifyAdminPasscodeSuccess(adminPasscode);
        }
    }

    public void controlLock(int controlAction, String lockData, String lockMac, ControlLockCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.record("controlLock", controlAction);
            callback.onControlLockSuccess(new ControlLockResult(controlAction, lock.battery, lock.time()));
        }
    }

    public void getBatteryLevel(String lockData, String lockMac, GetBatteryLevelCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            callback.onGetBatteryLevelSuccess(lock.battery);
        }
    }

    public void setLockTime(long timestamp, String lockData, String lockMac, SetLockTimeCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.timeOffset = timestamp - System.currentTimeMillis();
            lock.record("setLockTime", timestamp);
            callback.onSetTimeSuccess();
        }
    }

    /** The lock's records, oldest first, as a JSON array string; logType is not told apart. */
    public void getOperationLog(int logType, String lockData, String lockMac, GetOperationLogCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            callback.onGetLogSuccess(lock.log.toString());
        }
    }

    public void createCustomPasscode(String passcode, long startDate, long endDate, String lockData, String lockMac, CreateCustomPasscodeCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            lock.passcodes.put(passcode, new long[]{startDate, endDate});
            lock.record("createCustomPasscode", passcode);
            callback.onCreateCustomPasscodeSuccess(passcode);
        }
    }

    /** An empty newPasscode keeps the passcode and changes only its period. */
    public void modifyPasscode(String originalCode, String newCode, long startDate, long endDate, String lockData, String lockMac, ModifyPasscodeCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        if (lock.passcodes.remove(originalCode) == null) {
            callback.onFail(LockError.PASSCODE_NOT_FOUND);
            return;
        }
        lock.passcodes.put(newCode.isEmpty() ? originalCode : newCode, new long[]{startDate, endDate});
        lock.record("modifyPasscode", originalCode + "->" + newCode);
        callback.onModifyPasscodeSuccess();
    }

    public void deletePasscode(String passcode, String lockData, String lockMac, DeletePasscodeCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        if (lock.passcodes.remove(passcode) == null) {
            callback.onFail(LockError.PASSCODE_NOT_FOUND);
            return;
        }
        lock.record("deletePasscode", passcode);
        callback.onDeletePasscodeSuccess();
    }

    /**
     * The lock enters add mode and reads the next card laid on it; the stand-in's cards are
     * numbered from the lock's MAC, so a run can name them: 52:8C:4F:1A:20:01 reads 171212901, ...
     */
    public void addICCard(long startDate, long endDate, String lockData, String lockMac, AddICCardCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock != null) {
            callback.onEnterAddMode();
            long cardNum = Long.parseLong(lock.mac.replace(":", "").substring(6), 16) * 100 + ++lock.cardsRead;
            lock.icCards.put(String.valueOf(cardNum), new long[]{startDate, endDate});
            lock.record("addICCard", cardNum);
            callback.onAddICCardSuccess(cardNum);
        }
    }

    public void modifyICCardValidityPeriod(long startDate, long endDate, String cardNum, String lockData, String lockMac, ModifyICCardPeriodCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        if (!lock.icCards.containsKey(cardNum)) {
            callback.onFail(LockError.IC_CARD_NOT_FOUND);
            return;
        }
        lock.icCards.put(cardNum, new long[]{startDate, endDate});
        lock.record("modifyICCardValidityPeriod", cardNum);
        callback.onModifyICCardPeriodSuccess();
    }

    public void deleteICCard(String cardNum, String lockData, String lockMac, DeleteICCardCallback callback) {
        Lock lock = lock(lockData, lockMac, callback);
        if (lock == null) {
            return;
        }
        if (lock.icCards.remove(cardNum) == null) {
            callback.onFail(LockError.IC_CARD_NOT_FOUND);
            return;
        }
        lock.record("deleteICCard", cardNum);
        callback.onDeleteICCardSuccess();
    }

    public void setHotelCardSector(String sector, String lockData, SetHotelCardSectorCallback callback) {
        Lock lock = lock(lockData, null, callback);
        if (lock != null) {
            lock.record("setHotelCardSector", sector);
            callback.onSetHotelCardSectorSuccess();
        }
    }

    public void setHotelData(HotelData hotelData, String lockData, SetHotelDataCallback callback) {
        Lock lock = lock(lockData, null, callback);
        if (lock != null) {
            lock.record("setHotelData", hotelData);
            callback.onSetHotelDataSuccess();
        }
    }

    public void setLockConfig(TTLockConfigType type, boolean on, String lockData, SetLockConfigCallback callback) {
        Lock lock = lock(lockData, null, callback);
        if (lock == null) {
            return;
        }
        if (type == null) {
            callback.onFail(LockError.CONFIG_TYPE_UNKNOWN);
            return;
        }
        lock.record("setLockConfig", type + "=" + on);
        callback.onSetLockConfigSuccess(type);
    }
}
