package com.norbetro.ydbleapi.bean;

import java.util.List;

/**
 * History records read from the lock, as hex strings under params.data.
 */
public class SyncHistory {

    private Params params;

    public void setParams(Params params) {
        this.params = params;
    }

    public static class Params {

        private List<String> data;

        public void setData(List<String> data) {
            this.data = data;
        }
    }
}
