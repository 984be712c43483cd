package com.norbetro.ydbleapi.protocol;

import java.util.zip.CRC32;

/**
 * Checksums of the protocol: the 16-bit CRC of the L1 and CBOR frames, and the 32-bit CRC of an
 * OTA file.
 */
public class Checksum {

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF, no reflection, no final xor). BleFrame
     * writes it when building a frame and checks it when parsing one.
     *
     * @param data bytes to check
     * @return CRC in the low 16 bits
     */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * CRC-32 (the zip/IEEE one) of a whole file's content, as a signed int: 0xFFFFFFFF gives -1.
     *
     * @param data file content
     * @return CRC-32
     */
    public static int compute(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return (int) crc32.getValue();
    }
}
