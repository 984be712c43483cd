/*
 * Holds one fp_id string, read through its only getter and never set here.
 */
package com.norbetro.ydbleapi.bean;

public class FpTemplateResponse {

    private String fp_id;

    public String getFp_id() {
        return fp_id;
    }
}
