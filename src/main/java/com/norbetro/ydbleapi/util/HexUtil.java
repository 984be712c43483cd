/*
 * Formats byte arrays as lowercase two-digit hex for logging, with or without separators; null
 * input gives null.
 */
package com.norbetro.ydbleapi.util;

public class HexUtil {
    public static String toHex(byte[] input) {
        if (input == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : input) {
            // Negative bytes print in unsigned form, e.g. -1 as ff, so {0x0A, -1} gives 0aff.
            builder.append(String.format("%1$02x", b));
        }
        return builder.toString();
    }

    public static String toSpacedHex(byte[] input) {
        if (input == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : input) {
            builder.append(String.format("%1$02x", b));
            // A space follows every byte, the last one included, so {0x0A, -1} gives "0a ff ".
            builder.append(" ");
        }
        return builder.toString();
    }
}
