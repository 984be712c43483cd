/*
 * Pairs a key type string with an option string for a batch key operation reply. Both are plain
 * serializable fields set and read through accessors, and toString prints them.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

public class BatchOptKeyResponse implements Serializable {
    private String keyType;//钥匙类型,pwd:键盘密码;fp:指纹密码;card:IC卡密码;ydkey:钥匙;

    private String option;

    public String getKeyType() {
        return keyType;
    }

    public String getOption() {
        return option;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setOption(String option) {
        this.option = option;
    }

    @Override
    public String toString() {
        return "BatchOptKeyResponse{" +
                "keyType='" + keyType + '\'' +
                ", option='" + option + '\'' +
                '}';
    }
}
