package com.norbetro.ydbleapi.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * History records the lock returns, one string each.
 */
public class GetHistoryResponse implements Serializable {

    private ArrayList<String> data;

    public List<String> getData() {
        return data;
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
    }
}
