package com.norbetro.ydbleapi.bean.ydv3;

import java.io.Serializable;

/**
 * NB-IoT module details the lock reports.
 */
public class NBInfo implements Serializable {

    public int nbType;
    public String nbIMEI;
    public String nbIMSI;
    public String nbCID;
    public int nbRSSI;
}
