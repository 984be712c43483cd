package com.norbetro.ydbleapi.bean.ydv3;

/**
 * Reply of fetch_pwd_fp: the lock's passwords and fingerprints under info.
 */
public class PwdAndFp {

    private PasswordsAndFingerprintsInfo info;

    public PasswordsAndFingerprintsInfo getInfo() {
        return info;
    }
}
