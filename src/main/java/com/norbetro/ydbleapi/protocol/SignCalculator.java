package com.norbetro.ydbleapi.protocol;

/**
 * The 16-bit signature of the TLV data sent to the lock (tag 0x09): BleCommandBuilder signs the
 * TLV bytes once with the key appended and once without.
 */
public class SignCalculator {

    /**
     * The same CRC-16 as the frames carry, taken over the signed bytes.
     *
     * @param data bytes to sign
     * @return signature in the low 16 bits
     */
    public static int calculate(byte[] data) {
        return Checksum.crc16(data);
    }
}
