/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: a callback of the
 * in-memory locks in com.ttlock.bl.sdk.api.TTLockClient.
 */
package com.ttlock.bl.sdk.callback;

public interface GetOperationLogCallback extends LockCallback {

    void onGetLogSuccess(String operateRecord);
}
