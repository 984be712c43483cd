/*
 * Stands in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: a callback of the
 * in-memory locks in com.ttlock.bl.sdk.api.TTLockClient.
 */
package com.ttlock.bl.sdk.callback;

public interface DfuCallback {

    void onDfuSuccess(String deviceAddress);

    void onStatusChanged(int status);

    void onDfuAborted(String deviceAddress);

    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onError(int errorCode, String errorContent);
}
