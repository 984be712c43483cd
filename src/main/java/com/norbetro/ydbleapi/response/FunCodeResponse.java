/*
 * Pairs a function code string with an integer error code in a serializable holder. errorCode
 * reads 0 until set, and toString prints both values for logging.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

public class FunCodeResponse implements Serializable {
    private String funCode;
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public String getFunCode() {
        return funCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setFunCode(String funCode) {
        this.funCode = funCode;
    }

    @Override
    public String toString() {
        return "FunCodeResponse{" +
                "funCode='" + funCode + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }
}
