/*
 * Pairs a LockPasswordInfo list with a lasttime value. Until the setters run, getPasswordInfos
 * returns null and getLasttime returns 0.
 */
package com.norbetro.ydbleapi.bean;

import java.util.List;

public class SyncPasswordListInfo {

    private long lasttime;
    private List<LockPasswordInfo> passwordInfos;

    public long getLasttime() {
        return lasttime;
    }

    public List<LockPasswordInfo> getPasswordInfos() {
        return passwordInfos;
    }

    public void setLasttime(long lasttime) {
        this.lasttime = lasttime;
    }

    public void setPasswordInfos(List<LockPasswordInfo> passwordInfos) {
        this.passwordInfos = passwordInfos;
    }
}
