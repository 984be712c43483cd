/*
 * Reports a template check step: the current key id, the entered length, a command count and an
 * audio id. Per the field comment the data space is length times cmd_count; for example length 128
 * and cmd_count 4 gives 512. Nothing here computes that product, so callers multiply the two
 * getters themselves.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

/**
 * 功能：模板校验类
 */

public class TemplateCheckResponse implements Serializable {

    /**
     * 当前钥匙id
     */
    private int keyId;

    /**
     * 返回当前录入的长度
     */
    private int length;

    /**
     * 返回当前应该获取的数据包指令数场
     * 长度length字节，指令cmd_count字节
     * 数据空间为 length*cmd_count
     */
    private int cmd_count;

    /**
     * 音频ID，包含录音id
     */
    private String audio_id;

    public String getAudio_id() {
        return audio_id;
    }

    public int getCmd_count() {
        return cmd_count;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getLength() {
        return length;
    }

    public void setAudio_id(String audio_id) {
        this.audio_id = audio_id;
    }

    public void setCmd_count(int cmd_count) {
        this.cmd_count = cmd_count;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Omits audio_id, so logs show only key id, length and command count.
     */
    @Override
    public String toString() {
        return "TemplateCheckResponse{" +
                "keyId=" + keyId +
                ", length=" + length +
                ", cmd_count=" + cmd_count +
                '}';
    }
}
