package com.norbetro.ydbleapi.response;

import java.io.Serializable;

/**
 * The lock's answer to ota_update: the next offset, chunk length and count, and the status
 * (3 and 4 end the transfer).
 */
public class OtaUpdateResponse implements Serializable {

    private int offset;
    private int length;
    private int count;
    private int status;

    public int getCount() {
        return count;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public int getStatus() {
        return status;
    }
}
