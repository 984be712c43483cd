/*
 * Decrypts hex-encoded AES-CBC ciphertext with a key derived from a passphrase, using its own hex
 * decoder and passing any exception through unchanged.
 */
package com.norbetro.ydbleapi.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    public static String decrypt(String encrypt, String key) {
        try {
            MessageDigest digest;
            digest = MessageDigest.getInstance("MD5");
            SecretKeySpec skeySpec;
            // The MD5 digest of the UTF-8 key is always 16 bytes, so the cipher runs as AES-128
            // whatever the passphrase length.
            skeySpec = new SecretKeySpec(digest.digest(key.getBytes("UTF-8")), "AES");

            Cipher cipher;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            String iv = "0123456789ABCDEF"; // 指定一个16位的IV
            byte[] ivBytes = iv.getBytes("UTF-8");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
            byte[] original = cipher.doFinal(hexToBytes(encrypt));

            // The decrypted bytes become text in the platform default charset.
            String originalString = new String(original);
            return originalString;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }


    public static byte[] hexToBytes(String hex) {
        // Reads two hex digits per byte and drops an odd trailing digit, e.g. "abc" gives one byte
        // 0xab; "ff" parses to 255 and is stored as -1.
        int length = hex.length() / 2;
        byte[] raw = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            raw[i] = (byte) high;

        }
        return raw;
    }

    // passes checked exceptions on to the caller unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes this cast at run time, so the original exception is thrown whether
        // checked or not; the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
