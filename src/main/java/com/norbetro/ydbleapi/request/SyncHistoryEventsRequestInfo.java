/*
 * Request carrying one long, aftertime, in its nested Params, which is attached through setParams.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class SyncHistoryEventsRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params implements Serializable {
        /**
         * Defaults to 0 until setAftertime runs; as a long it holds values beyond the int range.
         */
        private long aftertime;

        public void setAftertime(long aftertime) {
            this.aftertime = aftertime;
        }
    }
}
