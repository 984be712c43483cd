package com.norbetro.ydbleapi.bean.ydv3;

/**
 * secret arrives encrypted with the crypt_secret passphrase (AesUtil).
 */
public class TransSecretInfo {

    private String secret;

    public String getSecret() {
        return secret;
    }
}
