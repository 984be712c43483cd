/*
 * A request holder whose params wraps a single Gson JsonArray; the structure of the array's
 * elements is left to the code that builds it.
 */
package com.norbetro.ydbleapi.request;

import com.google.gson.JsonArray;

import java.io.Serializable;

public class NetLinkRequestInfo extends BaseRequest implements Serializable {

    private NetLinkInfo params;

    public NetLinkInfo getParams() {
        return params;
    }

    public void setParams(NetLinkInfo params) {
        this.params = params;
    }

    public static class NetLinkInfo implements Serializable {

        /**
         * Held by reference, so changes made to the JsonArray after setNet_link_info show through
         * getNet_link_info.
         */
        private JsonArray net_link_info;

        public JsonArray getNet_link_info() {
            return net_link_info;
        }

        public void setNet_link_info(JsonArray net_link_info) {
            this.net_link_info = net_link_info;
        }
    }
}
