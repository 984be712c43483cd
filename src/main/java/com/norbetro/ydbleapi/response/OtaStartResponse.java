package com.norbetro.ydbleapi.response;

import java.io.Serializable;

/**
 * The lock's answer to ota_start: where the transfer starts, the chunk length and the chunk count.
 */
public class OtaStartResponse implements Serializable {

    private int offset;
    private int length;
    private int count;

    public int getCount() {
        return count;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }
}
