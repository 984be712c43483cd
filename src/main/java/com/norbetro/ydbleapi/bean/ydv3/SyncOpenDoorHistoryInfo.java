package com.norbetro.ydbleapi.bean.ydv3;

/**
 * A server time in the history and server_time replies.
 */
public class SyncOpenDoorHistoryInfo {

    private Long time;

    public Long getTime() {
        return time;
    }
}
