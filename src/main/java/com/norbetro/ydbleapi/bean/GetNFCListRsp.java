package com.norbetro.ydbleapi.bean;

import java.util.List;

/**
 * The server's NFC grant list, the read counterpart of SyncNFCListReq.
 */
public class GetNFCListRsp {

    private List<LockNFCInfo> cards;

    public List<LockNFCInfo> getCards() {
        return cards;
    }
}
