/*
 * Holds one batt value, written by its only setter and not read here.
 */
package com.norbetro.ydbleapi.bean;

public class BatteryInfo {

    private int batt;

    public void setBatt(int batt) {
        this.batt = batt;
    }
}
