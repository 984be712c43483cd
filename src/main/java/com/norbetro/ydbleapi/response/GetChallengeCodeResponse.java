/*
 * Holds one challenge key string with a getter and setter. It stays null until set and is not
 * checked for length here.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

/**
 * 功能：带认证的密钥
 */

public class GetChallengeCodeResponse implements Serializable {
    /**
     * 软件生成的8字节密钥key
     * 设备通过key，经算法生成密钥存入flash
     */
    private String challengekey;

    public String getChallengekey() {
        return challengekey;
    }

    public void setChallengekey(String challengekey) {
        this.challengekey = challengekey;
    }
}
