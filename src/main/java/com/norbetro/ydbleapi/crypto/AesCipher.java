package com.norbetro.ydbleapi.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the BLE protocol. Keys are 16 bytes (AES-128): the bytes of a 16-character key string,
 * or a session key handed over as bytes.
 */
public class AesCipher {

    /**
     * AES/ECB of data padded with zeros to whole 16-byte blocks, so 32 bytes in give 32 bytes out.
     * Both ends of the L2 channel use the result as the keystream they xor the TLV data with
     * (BleCommandBuilder.encryptBlock16/encryptBlock32 and StackL2Protocol.decryptDataWithKeys/
     * decryptDataWithTimestamp).
     *
     * @param key  key string
     * @param data bytes to encrypt
     */
    public static byte[] encrypt(String key, byte[] data) throws GeneralSecurityException {
        byte[] padded = new byte[((data.length + 15) / 16) * 16];
        System.arraycopy(data, 0, padded, 0, data.length);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        return cipher.doFinal(padded);
    }

    /**
     * AES/CBC/PKCS5Padding of text (UTF-8) under key with the given iv.
     *
     * @param text text to encrypt
     * @param key  key bytes
     * @param iv   16-byte initialisation vector
     */
    public static byte[] encryptIv(String text, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encrypts a CBOR payload for the lock: AES/CBC/PKCS5Padding with the key as iv
     * (BleCommandBuilder.encryptPayload). {@link #decrypt} reads it back.
     *
     * @param text not used; callers pass ""
     * @param key  key bytes
     * @param data payload
     */
    public static byte[] encryptPayload(String text, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }

    /**
     * Decrypts a CBOR payload from the lock, the inverse of {@link #encryptPayload}
     * (BleCommandBuilder.decryptPayload).
     *
     * @param text not used; callers pass ""
     * @param key  key bytes
     * @param data encrypted payload
     */
    public static byte[] decrypt(String text, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }
}
