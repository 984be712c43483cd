/*
 * Describes one fingerprint entry: its id, access state and template id, and the raw template
 * bytes with their length and a CRC value.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 指纹结构体
 */
public class FingerPrintInfo extends BaseOptionInfo implements Serializable {
    /**
     * The version is fixed, so the serialized form keeps the same version when fields are added or
     * removed.
     */
    private static final long serialVersionUID = 1L;
    private int fp_id;// : 0,
    private int fp_state;// : 1,
    private String fp_template_id;// : 通过modsdk获得的模板标记信息
    private String renter_id;
    private String foreign_key;
    /**
     * Declared as an Integer so it can be null when no CRC is supplied, unlike the int fields,
     * which default to 0.
     */
    private Integer data_crc;
    private int template_length;
    private byte[] template_data;


    public Integer getData_crc() {
        return data_crc;
    }

    public int getFp_id() {
        return fp_id;
    }

    public int getFp_state() {
        return fp_state;
    }

    public String getFp_template_id() {
        return fp_template_id;
    }

    public String getRenter_id() {
        return renter_id;
    }

    /**
     * Returns the stored array itself, so any change a caller makes to it shows in this object.
     */
    public byte[] getTemplate_data() {
        return template_data;
    }

    public int getTemplate_length() {
        return template_length;
    }

    public void setData_crc(Integer data_crc) {
        this.data_crc = data_crc;
    }

    public void setForeign_key(String foreign_key) {
        this.foreign_key = foreign_key;
    }

    public void setFp_id(int fp_id) {
        this.fp_id = fp_id;
    }

    //0表示无权限，1表示开关门权限，2表示开关门+取反锁权限
    public void setFp_state(int fp_state) {
        // Stores any int without a range check, including values outside the 0 to 2 codes listed
        // above.
        this.fp_state = fp_state;
    }

    public void setFp_template_id(String fp_template_id) {
        this.fp_template_id = fp_template_id;
    }

    /**
     * Keeps the caller's array reference as given, so later edits to that array change this
     * object's template, and template_length is not updated to match.
     */
    public void setTemplate_data(byte[] template_data) {
        this.template_data = template_data;
    }

    public void setTemplate_length(int template_length) {
        this.template_length = template_length;
    }
}
