/*
 * A request holder whose params, a DevInfo, carries two strings, a pwdseed and a uuid, which are
 * stored and returned unchanged with no format check.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

/**
 * Has no toString of its own, so it prints through BaseRequest.toString, which shows method and
 * reqid but not params.
 */
public class SetDevInfoRequest extends BaseRequest implements Serializable {

    private DevInfo params;

    public DevInfo getParams() {
        return params;
    }

    public void setParams(DevInfo params) {
        this.params = params;
    }

    public static class DevInfo implements Serializable {

        private String pwdseed;
        private String uuid;

        public String getPwdseed() {
            return pwdseed;
        }

        public String getUuid() {
            return uuid;
        }

        public void setPwdseed(String pwdseed) {
            this.pwdseed = pwdseed;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }
}
