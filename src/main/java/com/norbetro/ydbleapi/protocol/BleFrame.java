/*
 * Builds and parses two binary frame formats exchanged over BLE. The first has an 8-byte header: a
 * 0xAB magic byte, a flag byte whose bit 3 marks an ack, then payload length, payload CRC16 and a
 * sequence number. encodeMessage and buildAck write this header and parseMessage reads it. The
 * second has a 16-byte header that starts with two 0x1D bytes and carries flags, payload length,
 * payload CRC16, a seconds timestamp and its own CRC16; encodeCbor writes it and parseCbor reads
 * it. Static state is shared by every caller: encodeMessage advances one sequence counter, and
 * parseCbor stores the last header's length and CRC in static fields.
 */
package com.norbetro.ydbleapi.protocol;

import android.util.Log;

import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BaseResponse;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;

public class BleFrame {
    
    //打包serial消息
    public static byte[] encodeMessage(byte[] payload) {
        // Writes the 8-byte header and then the payload. For example, a 5-byte payload gives a
        // 13-byte frame with length 5 in bytes 2-3, its CRC16 in bytes 4-5 and the current
        // sequence in bytes 6-7.
        int payloadLen = payload.length;
        final int headSize = 8;
        byte[] bleFrame = new byte[payloadLen +headSize];

        //head
        bleFrame[0] = (byte) 0xAB;
        // Flag byte 0 leaves bit 3 clear, so parseMessage treats the frame as data rather than as
        // an ack.
        bleFrame[1] = 0;

        byte[] payloadLenShort = ByteUtils.shortToBytesBE(payloadLen);
        System.arraycopy(payloadLenShort, 0, bleFrame, 2, 2);

        int crc16 = Checksum.crc16(payload);
        byte[] crcShort = ByteUtils.shortToBytesBE(crc16);
        System.arraycopy(crcShort, 0, bleFrame, 4, 2);

        byte[] seqIdShort = ByteUtils.shortToBytesBE(sequence);
        System.arraycopy(seqIdShort, 0, bleFrame, 6, 2);
        // The counter advances after it is written, so the first frame carries 0 and each later
        // call carries the next value; because it is static, every caller shares one series.
        sequence++;

        //payload
        System.arraycopy(payload, 0, bleFrame, headSize, payloadLen);

        return bleFrame;
    }


    /**
     * Returns null for null input, fewer than 8 bytes, a wrong magic byte or a frame shorter than
     * its declared length. An ack frame yields a SimpleCommand holding only the sequence, and a
     * CRC mismatch yields a BleCommand with reserved set to 3 and no payload. Otherwise the
     * command carries the payload, the whole raw frame and the sequence.
     */
    public static BleCommand parseMessage(byte[] data) {
        if (data == null || data.length < 8)
            return null;

        Logger2.forTag("StackL1").debug("BleMessage data:" + HexUtil.toSpacedHex(data));
        int magic = data[0] & 0xFF;
        if (magic != 0xAB) {
            Log.w("StackL1", "StackL1 parseMsg magic error" + magic);
            return null;
        } else {
            int ack = data[1] & 0xFF;
            // Bit 3 of the flag byte: buildAck writes 0x08, and (0x08 >> 3) & 1 is 1.
            int msg_ack = (ack >> 3) & 0x01;
            int seqId = ByteUtils.packShortBE(data[6], data[7]);

            Logger2.forTag("StackL1").debug("BleMessage seqId:" + seqId);
            Logger2.forTag("StackL1").debug("ackFlag:" + msg_ack);


            // Ack frames return before the length and CRC checks, so their bytes 2-5 are never
            // read.
            if (msg_ack == 1) {
                return new SimpleCommand(seqId);
            }

            BleCommand command = new BleCommand();

            int payloadLen = ByteUtils.packShortBE(data[2], data[3]);
            // Bytes past 8 + payloadLen are accepted and ignored; only a shortfall rejects the
            // frame, e.g. payloadLen 10 with just 15 bytes of data.
            if (data.length - (payloadLen + 8) < 0) {
                Logger2.forTag("StackL1").error("StackL1 parseMsg len error, payloadLen len=" + payloadLen + " data len=" + data.length);
                return null; //不是完整的一帧
            } else {
                byte[] buf = new byte[payloadLen];
                System.arraycopy(data, 8, buf, 0, payloadLen);

                //check crc
                int crc16_msg = ByteUtils.packShortBE(data[4], data[5]);
                int crcCalculate = Checksum.crc16(buf);
                if (crc16_msg != crcCalculate) {
                    Log.w("StackL1", "StackL1 parseMsg crc error, crcIn=" + crc16_msg + " crcCalculate=" + crcCalculate);
                    // This command keeps its default payload and sequence, so callers must check
                    // reserved to tell a CRC failure apart.
                    command.reserved = 3;
                    return command;
                }
                // extraBytes keeps the entire received frame, header included.
                command.extraBytes = data;
                command.payload = buf;
                command.seqId = ByteUtils.packShortBE(data[6], data[7]);
                Logger2.forTag("StackL1").debug("cmd.seqId:" + command.seqId + " cmd.msgType:" + command.kind);

                return command;
            }


        }
    }

    /**
     * Writes a header-only 8-byte frame with flag 0x08 and the sequence in bytes 6-7, leaving the
     * length and CRC bytes zero. Passing the result to parseMessage returns a SimpleCommand with
     * the same sequence.
     */
    public static byte[] buildAck(int seqId, boolean encrypted) {
        final int headSize = 8;
        byte[] bleFrame = new byte[headSize];

        //head, bit 3 of byte 1 marks an ack frame without payload
        bleFrame[0] = (byte) 0xAB;
        bleFrame[1] = (byte) 0x08;

        byte[] seqIdShort = ByteUtils.shortToBytesBE(seqId);
        System.arraycopy(seqIdShort, 0, bleFrame, 6, 2);

        return bleFrame;
    }


    private static int sequence = 0;
    /**
     * Each parseCbor call sets this to the received payload length before the header CRC is
     * checked; payloadCrc below likewise holds the received payload CRC.
     */
    private static int payloadLength = 0;
    private static int payloadCrc = 0;


    /**
     * Both bytes are 0x1D, so the value is the same whichever byte order packShortLE uses;
     * parseCbor compares the first two received bytes against it.
     */
    public final static int cborMagic = ByteUtils.packShortLE((byte) 0x1D, (byte) 0x1D);

    //打包serial消息
    public static byte[] encodeCbor(byte[] payload, boolean encrypt) {
        // Header layout: bytes 0-1 magic, byte 2 the encryption flag (0 or 1), byte 3 the value 9,
        // bytes 4-5 payload length, bytes 6-7 payload CRC16, bytes 8-11 current time in seconds,
        // bytes 12-13 zero, bytes 14-15 CRC16 of bytes 0-13. The payload follows at offset 16.
        int payloadLen = payload.length;
        final int headSize = 16;
        byte[] bleFrame = new byte[payloadLen + headSize];


        //magic
        bleFrame[0] = 0x1D;
        bleFrame[1] = 0x1D;

        //encoder flag
        int encrypted = encrypt ? 1 : 0;
        bleFrame[2] = (byte) encrypted;

        //msg type flag
        int flagType = 9;
        // parseCbor reads byte 3 back as the direction field; the type it reports comes from bits
        // 3-5 of byte 2.
        bleFrame[3] = (byte) flagType;


        //payload len
        byte[] payloadLenShort = ByteUtils.shortToBytesLE(payloadLen);
        System.arraycopy(payloadLenShort, 0, bleFrame, 4, 2);


        //payload crc16
        int crc16 = Checksum.crc16(payload);
        byte[] crcShort = ByteUtils.shortToBytesLE(crc16);
        System.arraycopy(crcShort, 0, bleFrame, 6, 2);

        //head time
        int head_time = (int) (System.currentTimeMillis() / 1000);
        byte[] head_time_bytes = ByteUtils.intToBytesLE(head_time);
        System.arraycopy(head_time_bytes, 0, bleFrame, 8, 4);

        //bytes 12-13 stay zero
        byte[] head_time_res = ByteUtils.shortToBytesLE(0);
        System.arraycopy(head_time_res, 0, bleFrame, 12, 2);

        //head crc16
        byte[] head_crc16 = new byte[14];
        System.arraycopy(bleFrame, 0, head_crc16, 0, head_crc16.length);
        int head_crc16_res = Checksum.crc16(head_crc16);
        byte[] head_crc_bytes = ByteUtils.shortToBytesLE(head_crc16_res);
        System.arraycopy(head_crc_bytes, 0, bleFrame, headSize - 2, 2);


        //payload
        System.arraycopy(payload, 0, bleFrame, headSize, payloadLen);
        Log.d("StackL1", "cbor request: " + HexUtil.toHex(bleFrame));

        return bleFrame;
    }

    /**
     * Returns a BasePayload only when the magic, header CRC and payload CRC all match and the data
     * is exactly 16 + payload length bytes. A wrong magic or payload CRC returns null directly,
     * while short input, a header CRC mismatch or a length mismatch leave response null.
     */
    public static BaseResponse parseCbor(byte[] data) {
        BaseResponse response = null;

        Log.d("StackL1", "parse data:" + HexUtil.toHex(data));


        if (data != null && data.length >= 16) {
            int magic = ByteUtils.packShortLE(data[0], data[1]);
            if (magic != cborMagic) {
                Log.e("StackL1", "cbor magic error: " + magic);
                return null;
            }

            int flag = data[2] & 0xFF;
            // Byte 2 packs two fields: the low three bits are the encryption flag and bits 3-5 are
            // the type, e.g. 0x09 gives encryption 1 and type 1.
            int flag_encryption = flag & 0x07;
            int flag_type = (flag & 0x38) >> 3;
            int flag_direction = data[3] & 0xFF;
            payloadLength = ByteUtils.packShortLE(data[4], data[5]);
            payloadCrc = ByteUtils.packShortLE(data[6], data[7]);
            byte[] time_bytes = new byte[4];
            System.arraycopy(data, 8, time_bytes, 0, 4);
            int head_time = ByteUtils.bytesToIntLE(time_bytes);
            int head_crc = ByteUtils.packShortLE(data[14], data[15]);
            Log.d("StackL1", "flag encryption: " + flag_encryption
                    + ", flag type: " + flag_type
                    + ", direction: " + flag_direction
                    + ", payload len: " + payloadLength
                    + ", payload crc16: " + payloadCrc
                    + ", head time: " + head_time
                    + ", head crc16: " + head_crc);

            int head_size = 16;


            //head crc16
            byte[] head_crc16 = new byte[head_size - 2];
            System.arraycopy(data, 0, head_crc16, 0, head_crc16.length);
            int crcCalculate = Checksum.crc16(head_crc16);
            if (head_crc != crcCalculate) {
                Log.e("StackL1", "cbor head crc error crcCalculate: " + crcCalculate);
            } else {
                Log.e("StackL1", "cbor head data parse end");
                // Any difference fails. With payloadLength 20, 36 bytes give 0 and parsing
                // proceeds, while 40 bytes give 4 and only log a warning.
                int dataLeft = data.length - payloadLength - head_size;
                if (dataLeft == 0) {
                    response = new BasePayload();
                    response.flagEncryption = flag_encryption;
                    response.flagType = flag_type;
                    response.direction = flag_direction;
                    byte[] payloadBytes = new byte[payloadLength];
                    System.arraycopy(data, head_size, payloadBytes, 0, payloadLength);

                    crcCalculate = Checksum.crc16(payloadBytes);
                    if (payloadCrc != crcCalculate) {
                        Log.e("StackL1", "payload crc error crcCalculate: " + crcCalculate);
                        return null;
                    } else {
                        response.payload = payloadBytes;
                    }
                } else {
                    Log.w("StackL1", "data len: " + data.length);
                }
            }
        }
        return response;
    }
}
