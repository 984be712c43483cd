/*
 * Carries one template data step: the current key id, the offset of the template data to fetch
 * next, and an audio id.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

/**
 * 功能：模板数据响应类
 */

public class TemplateDataResponse implements Serializable {

    /**
     * 当前钥匙id
     */
    private Integer keyId;

    /**
     * 返回当前需要获取的模板偏移量
     */
    private int offset;


    /**
     * 音频ID，包含录音id
     */
    private String audio_id;

    public String getAudio_id() {
        return audio_id;
    }

    /**
     * keyId is a boxed Integer, so this returns null until setKeyId runs, and unboxing it into an
     * int before then throws NullPointerException.
     */
    public Integer getKeyId() {
        return keyId;
    }

    public int getOffset() {
        return offset;
    }

    public void setAudio_id(String audio_id) {
        this.audio_id = audio_id;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "TemplateDataResponse{" +
                "keyId=" + keyId +
                ", offset=" + offset +
                '}';
    }
}
