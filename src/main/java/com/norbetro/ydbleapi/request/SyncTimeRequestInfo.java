/*
 * A request holder whose params, a SyncTime, carries a long time value and a time-zone string.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class SyncTimeRequestInfo extends BaseRequest implements Serializable {

    private SyncTime params;

    public SyncTime getParams() {
        return params;
    }

    public void setParams(SyncTime params) {
        this.params = params;
    }

    public static class SyncTime implements Serializable {

        /**
         * A long that defaults to 0; no unit is set here, so the value is passed on exactly as the
         * caller gives it.
         */
        private long time;

        /**
         * Kept as a free-form String, with no parsing or check.
         */
        private String timeZone;

        public long getTime() {
            return time;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }
    }
}
