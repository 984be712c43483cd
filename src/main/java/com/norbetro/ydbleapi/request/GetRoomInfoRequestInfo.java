/*
 * A request holder whose Params carries two strings, a room-info value and an NFC public key, each
 * stored and returned unchanged. The two toString methods nest, so printing the request gives,
 * e.g., GetRoomInfoRequestInfo{params=Params{roomInfo='x', nfcPublicKey='null'}}.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;

public class GetRoomInfoRequestInfo extends BaseRequest implements Serializable {

    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * Prints only params, not the inherited method and reqid.
     */
    @Override
    public String toString() {
        return "GetRoomInfoRequestInfo{" +
                "params=" + params +
                '}';
    }

    public static class Params implements Serializable {

        private String roomInfo;
        private String nfcPublicKey;

        public String getNfcPublicKey() {
            return nfcPublicKey;
        }

        public String getRoomInfo() {
            return roomInfo;
        }

        public void setNfcPublicKey(String nfcPublicKey) {
            this.nfcPublicKey = nfcPublicKey;
        }

        public void setRoomInfo(String roomInfo) {
            this.roomInfo = roomInfo;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "roomInfo='" + roomInfo + '\'' +
                    ", nfcPublicKey='" + nfcPublicKey + '\'' +
                    '}';
        }
    }
}
