/*
 * Carries one connection log entry: a uuid, a type, two reconnection counts, an error log, a
 * timestamp and the OS, all held as strings. It has setters only, so nothing in the class reads
 * the values back.
 */
package com.norbetro.ydbleapi.bean;

/**
 * One connection log record. Every value is sent as text.
 */
public class ConnectionLogReq {

    private String uuid;
    private String type;
    /**
     * The counts are text as well, so callers convert numbers to strings before setting them.
     */
    private String bd_reconnection_num;
    private String lock_reconnection_num;
    private String error_log;
    private String timestamp;
    private String os;

    public void setBd_reconnection_num(String bd_reconnection_num) {
        this.bd_reconnection_num = bd_reconnection_num;
    }

    public void setError_log(String error_log) {
        this.error_log = error_log;
    }

    public void setLock_reconnection_num(String lock_reconnection_num) {
        this.lock_reconnection_num = lock_reconnection_num;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
