package com.norbetro.ydbleapi.response;

import java.io.Serializable;

/**
 * The lock's answer to ota_ready: the OTA type it accepts.
 */
public class OtaReadyResponse implements Serializable {

    private int type;

    public int getType() {
        return type;
    }
}
