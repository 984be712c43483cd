/*
 * Carries a list of LockNFCInfo cards with a last_time value. The list is held by reference, so
 * later changes to it show through getCards.
 */
package com.norbetro.ydbleapi.bean;

import java.util.List;

public class SyncNFCListReq {

    private long last_time;
    private List<LockNFCInfo> cards;

    public List<LockNFCInfo> getCards() {
        return cards;
    }

    public long getLast_time() {
        return last_time;
    }

    public void setCards(List<LockNFCInfo> cards) {
        this.cards = cards;
    }

    public void setLast_time(long last_time) {
        this.last_time = last_time;
    }
}
