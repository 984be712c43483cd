/*
 * Carries progress of a key operation: the key id, the current user id and, for fingerprint
 * enrollment, which of three captures succeeded. All three are ints that read 0 until set.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

public class OptKeyResponse implements Serializable {
    /**
     * 钥匙id
     */
    private int keyId;

    /**
     * 指纹添加操作中,第几次成功录入（1/3,2/3,3/3）
     */
    private int index;
    /**
     * 当前用户的id
     */
    private int userId;

    /**
     * For fingerprint adds this counts 1, 2, 3 toward three captures, so 3 marks the last one.
     */
    public int getIndex() {
        return index;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getUserId() {
        return userId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "OptKeyResponse{" +
                "keyId=" + keyId +
                ", index=" + index +
                ", userId=" + userId +
                '}';
    }
}
