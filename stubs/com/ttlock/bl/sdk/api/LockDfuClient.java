/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: a firmware upgrade
 * of one of TTLockClient's in-memory locks, reported as status changes and progress, then success.
 */
package com.ttlock.bl.sdk.api;

import android.content.Context;

import com.ttlock.bl.sdk.callback.DfuCallback;
import com.ttlock.bl.sdk.entity.LockError;

public class LockDfuClient {

    /** The upgrade's stages as onStatusChanged reports them. */
    private static final int STATUS_ENTER_UPGRADE_MODE = 1;
    private static final int STATUS_UPGRADING = 2;
    private static final int STATUS_RESTORING_DATA = 3;

    private static LockDfuClient instance;

    public static synchronized LockDfuClient getDefault() {
        if (instance == null) {
            instance = new LockDfuClient();
        }
        return instance;
    }

    public void startDfu(Context context, String appKey, String accessToken, int lockId, String lockData, String lockMac, DfuCallback callback) {
        TTLockClient.Lock lock = TTLockClient.getDefault().find(lockData, lockMac);
        if (lock == null) {
            callback.onError(LockError.LOCK_NOT_FOUND.ordinal(), LockError.LOCK_NOT_FOUND.name());
            return;
        }
        callback.onStatusChanged(STATUS_ENTER_UPGRADE_MODE);
        callback.onStatusChanged(STATUS_UPGRADING);
        int partsTotal = 4;
        for (int part = 1; part <= partsTotal; part++) {
            callback.onProgressChanged(lock.mac, part * 100 / partsTotal, 20f, 20f, part, partsTotal);
        }
        callback.onStatusChanged(STATUS_RESTORING_DATA);
        lock.record("startDfu", lockId);
        callback.onDfuSuccess(lock.mac);
    }
}
