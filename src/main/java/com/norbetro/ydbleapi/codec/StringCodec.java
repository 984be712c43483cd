package com.norbetro.ydbleapi.codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 text codec of the CBOR requests: binary values (keys, OTA data, pass-through commands)
 * travel as Base64 text, without line breaks.
 */
public class StringCodec {

    /**
     * @param data    raw bytes
     * @param charset charset of the returned text
     * @return the Base64 text of data
     */
    public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
        return new String(encode(data), charset);
    }

    /**
     * @param data raw bytes
     * @return the Base64 text of data, as bytes
     */
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * @param text Base64 text, as bytes
     * @return the raw bytes
     */
    public static byte[] decode(byte[] text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    /**
     * @param text    Base64 text, as bytes
     * @param charset charset the decoded bytes are read in
     * @return the decoded bytes read as text
     */
    public static String decode(byte[] text, String charset) throws UnsupportedEncodingException {
        return new String(decode(text), charset);
    }

    public static String encodeToString(byte[] data, String charset) throws UnsupportedEncodingException {
        return encode(data, charset);
    }
}
