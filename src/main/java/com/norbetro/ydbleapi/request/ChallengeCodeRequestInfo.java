/*
 * A request holder whose params slot takes a ChallengeCodeParams with no fields, so only the
 * inherited method and reqid carry data.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class ChallengeCodeRequestInfo extends BaseRequest implements Serializable {

    private ChallengeCodeParams params;

    public ChallengeCodeParams getParams() {
        return params;
    }

    public void setParams(ChallengeCodeParams params) {
        this.params = params;
    }

    /**
     * Declares no fields; when set, it serves as an empty params object.
     */
    public static class ChallengeCodeParams implements Serializable {

    }
}
