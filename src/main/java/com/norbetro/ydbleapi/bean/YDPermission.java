/*
 * Describes a permission as an integer status plus begin and end values of type long, with
 * accessors and a toString.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class YDPermission implements Serializable {

    /**
     * Defines mode values 1 for forever and 2 for duration. This class never reads them, so
     * setStatus accepts any int, and begin and end are not checked against each other.
     */
    public static final int PERMISSON_MODE_FOREVER = 1;
    public static final int PERMISSON_MODE_DURATION = 2;

    private int status;
    private long begin;
    private long end;

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    public int getStatus() {
        return status;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "YDPermission{" +
                "status=" + status +
                ", begin=" + begin +
                ", end=" + end +
                '}';
    }
}
