package com.norbetro.ydbleapi.bean;

/**
 * Asks for the next pass-through command with the lock's challenge, as UploadPassThroughCmdReq
 * carries it.
 */
public class GetPassThroughCmdReq {

    private String challenge;

    public GetPassThroughCmdReq(String challenge) {
        this.challenge = challenge;
    }
}
