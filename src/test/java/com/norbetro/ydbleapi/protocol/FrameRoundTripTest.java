/*
 * Builds BLE frames with BleCommandBuilder and reads them back through parseStackFrame,
 * parseCborResponse, StackL2Protocol and BleFrame. Covered are plain challenge and flag frames,
 * signed TLV frames in the old and new forms, CBOR echo frames plain and encrypted, and damaged
 * frames. BleCommandBuilder.pendingData is static, so it is cleared before each test and before
 * each CBOR round so that every parse starts with nothing pending.
 */
package com.norbetro.ydbleapi.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.response.BasePayload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FrameRoundTripTest {

    /**
     * 32 hex characters; the old signed form uses UUID.substring(10), its last 22 characters.
     */
    private static final String UUID = "0123456789abcdef0123456789abcdef";
    private static final String KEY = "k3y-of-16-chars!";
    /**
     * The "data" field is itself a JSON string, so it must read back with its escaping removed.
     */
    private static final String JSON = "{\"method\":\"get_dev_info\",\"reqid\":7,\"code\":0,\"data\":\"{\\\"sn\\\":\\\"A1\\\"}\"}";

    @Before
    public void clearPending() {
        BleCommandBuilder.pendingData = null;
    }

    @Test
    public void plainFramesReadBackToTheirCommand() {
        // A challenge frame parses as a RequestConfigCommand with cmdId SN_REQUEST_CONFIG_RET and
        // parseType 2.
        byte[] frame = BleCommandBuilder.buildChallengeCommand(UUID, "challenge-code16");
        BleCommand command = BleCommandBuilder.parseStackFrame(frame);
        assertTrue(command instanceof RequestConfigCommand);
        assertEquals(BleCommand.SN_REQUEST_CONFIG_RET, command.cmdId);
        assertEquals(2, command.parseType);
        // The sequence id is frame bytes 6 and 7 read as a big-endian short.
        assertEquals(ByteUtils.packShortBE(frame[6], frame[7]), command.seqId);

        // A flag frame for sequence 0x1234 parses as a simple command that keeps that sequence.
        BleCommand ack = BleCommandBuilder.parseStackFrame(BleCommandBuilder.buildFlagCommand(0x1234, false));
        assertEquals(CommandPacket.KIND_SIMPLE_COMMAND, ack.kind);
        assertEquals(0x1234, ack.seqId);
    }

    @Test
    public void encryptedFramesDecryptToTheirTlv() {
        byte[] time = {0x24, 0x01, 0x02, 0x03, 0x04, 0x05};
        HashMap<Integer, byte[]> tlv = new HashMap<>();
        tlv.put(0x80, time);

        // The old signed form is decrypted with the UUID tail and the timestamp carried in the
        // parsed frame.
        EncryptedDataCommand old = (EncryptedDataCommand) BleCommandBuilder.parseStackFrame(
                BleCommandBuilder.buildSignedCommand(UUID, KEY, 0x14, tlv));
        HashMap<Integer, byte[]> read = StackL2Protocol.decryptDataWithTimestamp(
                old.encryptData, UUID.substring(10), old.timeStamp, KEY);
        assertArrayEquals(time, read.get(0x80));
        // Besides the given TLV, tag 10 carries the command id 0x14 as one byte.
        assertArrayEquals(new byte[]{0x14}, read.get(10));

        EncryptedDataCommand newer = (EncryptedDataCommand) BleCommandBuilder.parseStackFrame(
                BleCommandBuilder.buildNewProtocolSignedCommand(KEY, "owner-secret-16b", 300, tlv));
        read = StackL2Protocol.decryptDataWithKeys(newer.encryptData, KEY, "owner-secret-16b");
        assertArrayEquals(time, read.get(0x80));
        // In the new form, tag 10 holds 300 as big-endian bytes 0x01 0x2C (1 × 256 + 44 = 300).
        assertArrayEquals(new byte[]{0x01, 0x2C}, read.get(10));
    }

    @Test
    public void cborFramesReadBackPlainAndEncrypted() {
        // A null key gives a plain CBOR frame; the key bytes give an encrypted one, and both must
        // decode the same.
        for (byte[] key : new byte[][]{null, KEY.getBytes()}) {
            BleCommandBuilder.pendingData = null;
            BasePayload payload = (BasePayload) BleCommandBuilder.parseCborResponse(
                    BleCommandBuilder.encodeEchoCbor(key, JSON), key);
            assertEquals("get_dev_info", payload.getMethod());
            assertEquals(7, payload.getReqid());
            assertEquals("{\"sn\":\"A1\"}", payload.getData());
        }
    }

    @Test
    public void damagedFramesFailTheCrc() {
        byte[] bad = BleCommandBuilder.buildChallengeCommand(UUID, "challenge-code16");
        // Flipping one bit in byte 20 breaks the CRC, which parseMessage reports as reserved 3.
        bad[20] ^= 0x01;
        assertEquals(3, BleFrame.parseMessage(bad).reserved);
        // after a damaged frame the parser finds the next frame head and reads that frame
        byte[] good = BleCommandBuilder.buildChallengeCommand(UUID, "challenge-code16");
        // The damaged frame followed by a good one parses to the good frame, matched by its
        // sequence bytes.
        BleCommand next = BleCommandBuilder.parseStackFrame(ByteUtils.concat(bad, good));
        assertEquals(ByteUtils.packShortBE(good[6], good[7]), next.seqId);

        byte[] cbor = BleCommandBuilder.encodeEchoCbor(KEY.getBytes(), JSON);
        // A bit flipped in the last byte of an encrypted CBOR frame makes parseCbor return null;
        // in the plain frame byte 4 is flipped instead.
        cbor[cbor.length - 1] ^= 0x01;
        assertNull(BleFrame.parseCbor(cbor));
        cbor = BleCommandBuilder.encodeEchoCbor(null, JSON);
        cbor[4] ^= 0x01;
        assertNull(BleFrame.parseCbor(cbor));
    }
}
