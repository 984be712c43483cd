/*
 * Describes the result of a key operation: a key type, an option string, the key id and an audio
 * id. The field comment gives 0 for success and 1 for failure, and keyId is filled on success. It
 * is a plain serializable holder; nothing parses option or checks keyId on failure.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

/**
 * 功能：获取钥匙操作结果的类
 */

public class GetKeyOptResultResponse implements Serializable {

    /**
     *     钥匙类型
     */
    private String keyType;

    /**
     *     操作结果(0表示成功，1表示失败）
     */
    private String option;

    /**
     * 成功时，设备返回钥匙id
     */
    private int keyId;

    /**
     * 音频ID，包含录音id
     */
    private String audio_id;

    public String getAudio_id() {
        return audio_id;
    }

    public int getKeyId() {
        return keyId;
    }

    public String getKeyType() {
        return keyType;
    }

    /**
     * Returns a string, so compare against "0" rather than the number 0.
     */
    public String getOption() {
        return option;
    }

    public void setAudio_id(String audio_id) {
        this.audio_id = audio_id;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setOption(String option) {
        this.option = option;
    }

    /**
     * Omits audio_id, so logs show only key type, option and key id.
     */
    @Override
    public String toString() {
        return "GetKeyOptResultResponse{" +
                "keyType='" + keyType + '\'' +
                ", option='" + option + '\'' +
                ", keyId=" + keyId +
                '}';
    }
}
