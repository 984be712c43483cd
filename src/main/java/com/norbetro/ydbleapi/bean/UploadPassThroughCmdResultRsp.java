package com.norbetro.ydbleapi.bean;

import java.util.ArrayList;

/**
 * The server's answer to an uploaded lock reply: each result's raw goes on to the lock.
 */
public class UploadPassThroughCmdResultRsp {

    private ArrayList<UploadPassThroughCmdResult> result;

    public ArrayList<UploadPassThroughCmdResult> getResult() {
        return result;
    }

    public void setResult(ArrayList<UploadPassThroughCmdResult> result) {
        this.result = result;
    }
}
