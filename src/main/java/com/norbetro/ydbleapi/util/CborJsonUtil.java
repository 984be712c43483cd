/*
 * Converts between JSON text and CBOR bytes with Jackson. Each method reads the input into a
 * generic tree of maps, lists and scalars with one mapper and writes that tree with the other.
 */
package com.norbetro.ydbleapi.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

public class CborJsonUtil {
    public static byte[] jsonToCbor(String json) {
        try {
            final ObjectMapper readerMapper = new ObjectMapper();
            final ObjectMapper mapper = new ObjectMapper(new CBORFactory());
            final Object obj = readerMapper.readValue(json, Object.class);

            return mapper.writeValueAsBytes(obj);
        } catch (Exception e) {
            // Any parse or write failure prints the stack trace and returns null; cborToJson
            // behaves the same way.
            e.printStackTrace();
        }

        return null;
    }

    public static String cborToJson(byte[] cbor) {
        try {
            final ObjectMapper mapper = new ObjectMapper(new CBORFactory());
            final Object obj = mapper.readValue(cbor, Object.class);
            final ObjectMapper writeMapper = new ObjectMapper();

            return writeMapper.writeValueAsString(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
