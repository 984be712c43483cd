/*
 * Checks AesCipher with a 16-byte key. encryptPayload and decrypt must round-trip, and only with
 * the same key. encrypt's output length follows the input padded with zero bytes.
 */
package com.norbetro.ydbleapi.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

public class AesCipherTest {

    private static final byte[] KEY = "k3y-of-16-chars!".getBytes();

    @Test
    public void decryptInvertsEncryptPayloadAndOnlyWithTheSameKey() throws Exception {
        byte[] data = "{\"method\":\"ota_ready\",\"reqid\":3}".getBytes();
        byte[] sealed = AesCipher.encryptPayload("", KEY, data);
        // The first bytes of the sealed data must differ from the plaintext, so the payload is not
        // sent in the clear.
        assertFalse(Arrays.equals(data, Arrays.copyOf(sealed, data.length)));
        assertArrayEquals(data, AesCipher.decrypt("", KEY, sealed));
        // A wrong key may either throw BadPaddingException or give other bytes; both outcomes
        // pass.
        try {
            assertFalse(Arrays.equals(data, AesCipher.decrypt("", "another-key-16ch".getBytes(), sealed)));
        } catch (javax.crypto.BadPaddingException expected) {
        }
    }

    @Test
    public void encryptGivesAKeystreamAsLongAsThePaddedInput() throws Exception {
        // 29 input bytes are padded up to the next multiple of 16, giving 32 output bytes.
        assertEquals(32, AesCipher.encrypt("k3y-of-16-chars!", "456789abcdef01234561700000000".getBytes()).length);
        // "abc" and "abc\0" give the same output, which shows the padding is zero bytes.
        assertArrayEquals(AesCipher.encrypt("k3y-of-16-chars!", "abc".getBytes()),
                AesCipher.encrypt("k3y-of-16-chars!", "abc\0".getBytes()));
    }
}
