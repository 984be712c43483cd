/*
 * Pairs a list of FingerPrintInfo with a lasttime value. The list is stored by reference and stays
 * null until setFingerprints runs, so callers that iterate it must handle null.
 */
package com.norbetro.ydbleapi.bean;

import java.util.List;

public class SyncFpListInfo {

    private long lasttime;
    private List<FingerPrintInfo> fingerprints;

    public List<FingerPrintInfo> getFingerprints() {
        return fingerprints;
    }

    public long getLasttime() {
        return lasttime;
    }

    public void setFingerprints(List<FingerPrintInfo> fingerprints) {
        this.fingerprints = fingerprints;
    }

    public void setLasttime(long lasttime) {
        this.lasttime = lasttime;
    }
}
