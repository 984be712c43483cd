package com.norbetro.ydbleapi.protocol;

/**
 * 字节编码相关
 */
public class ByteUtils {

    /**
     * upper-case hex string (no spaces) to bytes
     *
     * @param hex hex string
     * @return byte[]
     */
    public static byte[] hexCharsToBytes(String hex) {
        // Expects upper-case digits. An odd last character is dropped, e.g. "0A1" gives {0x0A}.
        int length = hex.length() / 2;
        byte[] d = new byte[length];
        char[] hexChars = hex.toCharArray();
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * byte[] to hex string
     *
     * @param bytes byte[]
     * @return hex string
     */
    public static String bytesToSpacedHex(byte[] bytes) {
        // Null gives an empty string. For example, {0x0A, 0xFF} gives "0A FF" with no trailing
        // space.
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < bytes.length; ++i) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex).append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }

    /**
     * hex string to bytes
     *
     * @param hex hex string
     * @return byte[]
     */
    public static byte[] parseHex(String hex) {
        if (hex == null || hex.equals("")) {
            // Null or empty input returns null, not an empty array.
            return null;
        }
        // Upper-casing lets lower-case input through charToByte, and spaces are stripped, so "0a
        // ff" gives {0x0A, 0xFF}.
        hex = hex.toUpperCase().replace(" ", "");
        int length = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        // Lower-case or non-hex characters give -1; no exception is raised.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * byte[] to string
     *
     * @param bytes byte[]
     * @return str str
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) return null;
        return new String(bytes);
    }

    /**
     * int to two bytes
     *
     * @param i the int value
     * @return two bytes of little endian[low][high]
     */
    public static byte[] shortToBytesLE(int i) {
        byte[] targets = new byte[2];
        // Only the low 16 bits survive: 0x12345 gives {0x45, 0x23}.
        targets[0] = (byte) (i);
        targets[1] = (byte) (i >> 8);
        return targets;
    }

    /**
     * two bytes to int
     *
     * @param low byte
     * @param high byte
     * @return int
     */
    public static int packShortLE(int low, int high) {
        // E.g. low 0x34 and high 0x12 give 0x1234. Masking keeps negative byte values in 0–255.
        return (low & 0xff) + ((high & 0xff) << 8);
    }

    /**
     * 两个字节转int
     *
     * @param high byte
     * @param low byte
     * @return int
     */
    public static int packShortBE(int high, int low) {
        // E.g. high 0x12 and low 0x34 give 0x1234.
        return (high & 0xff) * 256 + (low & 0xff);
    }

    /**
     * int转四个字节
     *
     * @param n int值
     * @return byte[]
     */
    public static byte[] intToBytesBE(int n) {
        byte[] b = new byte[4];
        // 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
        b[0] = (byte) (n >> 24);
        b[1] = (byte) (n >> 16);
        b[2] = (byte) (n >> 8);
        b[3] = (byte) (n);
        return b;
    }

    public static byte[] shortToBytesBE(int n) {
        byte[] b = new byte[2];
        b[0] = (byte) (n >> 8);
        b[1] = (byte) (n);
        return b;
    }

    /**
     * int到字节数组的转换.
     */

    public static byte[] intToBytesLE(int number) {
        int temp = number;
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) temp;//将最低位保存在最低位
            temp = temp >> 8; // 向右移8位
        }
        return b;
    }

    /**
     * int到单个字节的转换
     */
    public static byte[] intToByte(int number) {
        // Keeps only the low 8 bits because the loop runs once, so 0x1FF gives {0xFF}.
        int temp = number;
        byte[] b = new byte[1];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) temp;//将最低位保存在最低位
            temp = temp >> 8; // 向右移8位
        }
        return b;
    }

    /**
     * 字节数组到int的转换.
     */
    public static int bytesToIntLE(byte[] b) {
        // Reads exactly four bytes, starting from b[3], so {0x01, 0x02, 0x03, 0x04} gives
        // 0x04030201. Adding 256 makes negative bytes unsigned. Shorter arrays throw
        // ArrayIndexOutOfBoundsException.
        int s = 0;
        for (int i = 0; i < 3; i++) {
            if (b[3 - i] >= 0) {
                s = s + b[3 - i];
            } else {
                s = s + 256 + b[3 - i];
            }
            s = s * 256;
        }
        if (b[0] >= 0) {
            s = s + b[0];
        } else {
            s = s + 256 + b[0];
        }
        return s;
    }

    /**
     * 字节数组转为int
     *
     * @param b byte[]
     * @return int
     */
    public static int bytesToIntBE(byte[] b) {
        int s;
        // Needs at least four bytes and ignores the rest. 00 00 01 00 gives 256, and a first byte
        // of 0x80 or more gives a negative int.
        s = ((b[0] & 0xff) << 24) + ((b[1] & 0xff) << 16) + ((b[2] & 0xff) << 8) + ((b[3] & 0xff));
        return s;
    }

    /**
     * bytes转为hex string
     *
     * @param bytes byte[]
     * @return hex string
     */
    public static String bytesToHex(byte[] bytes) {
        // Null gives null, unlike bytesToSpacedHex, which gives an empty string.
        if (bytes == null) return null;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            buf.append(hex.toUpperCase());
        }
        return buf.toString();
    }

    /**
     * hex string to bytes
     *
     * @param s hex string
     * @return byte[]
     */
    public static byte[] hexToBytes(String s) {
        byte[] buf = new byte[s.length() / 2];
        for (int i = 0; i < buf.length; ++i) {
            String hex = s.substring(i * 2, i * 2 + 2);
            // Accepts either case. An odd last character is dropped, and a non-hex pair throws
            // NumberFormatException.
            buf[i] = Integer.valueOf(hex, 16).byteValue();
        }
        return buf;
    }

    /**
     * 合并多个byte[]
     * @param bytes
     * @return
     */
    public static byte [] concat(byte[] ... bytes){
        int length = 0;
        for(int i = 0; i < bytes.length; i++){
            // Every argument must be non-null. Lengths are summed first so the result is allocated
            // only once.
            length += bytes[i].length;
        }

        int currentIndex = 0;
        byte[] totalByte = new byte[length];
        for(int i = 0; i < bytes.length; i++){
            int thisLength = bytes[i].length;
            // Empty arrays are skipped, so {0x01}, {} and {0x02} give {0x01, 0x02}.
            if(thisLength != 0) {
                System.arraycopy(bytes[i], 0, totalByte, currentIndex, thisLength);
                currentIndex += thisLength;
            }
        }
        return totalByte;
    }
}
