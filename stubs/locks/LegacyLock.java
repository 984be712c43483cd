package locks;

import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.BleFrame;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.SignCalculator;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import lockserver.LockBook;
import lockserver.LockSecrets;

/**
 * Stands in for a lock of protocol level 1 or below, the kind LegacyOperatorFactory talks to (a
 * lock can't be had): L1 frames on the Nordic UART service, each acknowledged, carrying L2
 * commands. A session starts with command 39 (plain): the lock posts a challenge, the app writes
 * the lock server's raw frame (command 8) sealed under the raw key LockSecrets derives for that
 * challenge, and every later command is sealed and signed under the session key inside it. The
 * lock answers each with the frame the app parses: plain, or sealed under the session key.
 */
public class LegacyLock extends StandInLock {

    /** The firmware version the lock reports. */
    public static final String VERSION = "3.1.0.0";
    /** The result code of a control result for a command whose signature or session is not good. */
    static final int BAD_SIGNATURE = 50;
    /** The result code of an unlock with a key the lock doesn't hold. */
    static final int BAD_TOKEN = 4;
    /** The two-byte result codes of the lock's sealed answers. */
    static final int DONE = 1000;
    static final int KEY_EXISTS = 1101;
    static final int UNSUPPORTED = 1002;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private String challenge;
    private String sessionKey;
    /** Its ble keys: key id to token; the key of its record is there from the start. */
    private final Map<Integer, String> keys = new HashMap<>();
    /** Its configuration, as the config field (0x96) carries it. */
    private byte[] config = new byte[0];
    /** Its room: home, building, floor and room ids, as the room info field (0xA4) carries them. */
    private byte[] roomInfo;
    private long clockOffset;
    private int messageId;

    public LegacyLock(LockBook.Lock record) {
        super(record);
        keys.put(Integer.parseInt(record.device_id), record.token);
    }

    @Override
    public String name() {
        return "DingDing";
    }

    /** Flags and the manufacturer data of the lock's make (15300a, which the SDK's OTA scan looks for). */
    @Override
    public byte[] scanRecord() {
        return new byte[]{2, 0x01, 0x06, 4, (byte) 0xFF, 0x15, 0x30, 0x0A};
    }

    @Override
    public UUID writeCharacteristic() {
        return UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    }

    @Override
    public UUID notifyCharacteristic() {
        return UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    }

    @Override
    protected UUID service() {
        return UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    }

    @Override
    protected UUID batteryService() {
        return UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    }

    @Override
    protected UUID batteryLevel() {
        return UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public void connected(Consumer<byte[]> notifier, Runnable hangUp) {
        super.connected(notifier, hangUp);
        received.reset();
        challenge = null;
        sessionKey = null;
    }

    /** Gathers the chunks of an L1 frame; a whole one is acknowledged and served. */
    @Override
    public void written(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        byte[] bytes = received.toByteArray();
        if (bytes.length < 8 || bytes.length < 8 + ByteUtils.packShortBE(bytes[2], bytes[3])) {
            return;
        }
        received.reset();
        if ((bytes[1] & 0x08) != 0) {
            return; // the app's ack of a frame of the lock
        }
        send(BleFrame.buildAck(ByteUtils.packShortBE(bytes[6], bytes[7]), false));
        serve(Arrays.copyOfRange(bytes, 8, 8 + ByteUtils.packShortBE(bytes[2], bytes[3])));
    }

    private void serve(byte[] l2) {
        int head = l2[0] & 0xff;
        if (head == 0x04) {
            unlock(BleCommandBuilder.parseTlvMap(Arrays.copyOfRange(l2, 2, l2.length)));
            return;
        }
        if (head == 129) {
            // the uuid the server registered, with its trans secret key as the code
            HashMap<Integer, byte[]> fields = BleCommandBuilder.parseTlvMap(Arrays.copyOfRange(l2, 2, l2.length));
            boolean ours = record.uuid.equals(new String(fields.get(2), StandardCharsets.UTF_8))
                    && record.trans_secret_key.equals(new String(fields.get(7), StandardCharsets.UTF_8));
            reply(0x81, BleCommandBuilder.encodeTlv(BleCommand.SNG_ERROR_CODE, new byte[]{(byte) (ours ? 0 : 5)}));
            return;
        }
        if (l2[2] != BleCommand.SNG_ENCRYPT_DATA) {
            HashMap<Integer, byte[]> fields = BleCommandBuilder.parseTlvMap(Arrays.copyOfRange(l2, 2, l2.length));
            int number = head == 0x91 ? number(fields.get(0x0A)) : -1;
            if (number == 39) {
                challenge = String.format("%016x", RANDOM.nextLong());
                sessionKey = null;
                reply(0x86, BleCommandBuilder.encodeTlv(BleCommand.SNG_FACTORY_EXTRA_DATA, challenge.getBytes(StandardCharsets.UTF_8)));
            } else if (number == 1) {
                reply(0x81, ByteUtils.concat(text(BleCommand.SNG_DEVICE_SN, record.sn), text(BleCommand.SNG_DEVICE_MODEL, record.model),
                        text(BleCommand.SNG_DEVICE_MAC, record.mac), text(BleCommand.SNG_HARDWARE_VERSION, "1.0"),
                        text(BleCommand.SNG_APP_VERSION, VERSION), text(BleCommand.SNG_PROTOCOL_VERSION, "3"),
                        BleCommandBuilder.encodeTlv(BleCommand.SNG_HAS_SUPER, new byte[]{0}),
                        BleCommandBuilder.encodeTlv(BleCommand.SNG_FACTORY_STATE, new byte[]{0})));
            } else {
                refuse();
            }
            return;
        }
        // No session: only the raw frame of the server, under the raw key of this challenge, opens one.
        String key = challenge == null ? null : sessionKey != null ? sessionKey
                : LockSecrets.rawKey(record.lock_secret, challenge.getBytes(StandardCharsets.UTF_8));
        HashMap<Integer, byte[]> fields = key == null ? null : open(Arrays.copyOfRange(l2, 5, l2.length), key);
        if (fields == null || (sessionKey == null && !(head == 0x91 && number(fields.get(0x0A)) == 8))) {
            refuse();
            return;
        }
        if (head == 0x91 && fields.containsKey(0x0A)) {
            command(number(fields.get(0x0A)), fields);
        } else if (head == 0x91 && fields.containsKey(0x96)) {
            // a configuration: the app waits for the ack alone
            config = fields.get(0x96);
        } else if (head == 0x54) {
            data(number(fields.get(0xDF)));
        } else if (head == 150) {
            addKey(fields.get(0x5D));
        } else if (head != 0x9A) { // 0x9a: the app's answer to a message of the lock
            refuse();
        }
    }

    /** A command of the session (TLV 0x0A). */
    private void command(int number, HashMap<Integer, byte[]> fields) {
        switch (number) {
            case 8:
                String offered = new String(fields.get(BleCommand.SNG_DATA), StandardCharsets.UTF_8);
                boolean good = offered.equals(LockSecrets.sessionKey(record.lock_secret, challenge.getBytes(StandardCharsets.UTF_8)));
                sessionKey = good ? offered : null;
                reply(8, BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{(byte) (good ? 0 : 1)}));
                return;
            case 2:
                sealed(0x8B, BleCommandBuilder.encodeTlv(1, new byte[]{0}));
                return;
            case 20:
                clockOffset = timeOf(fields.get(0x80)) - System.currentTimeMillis() / 1000;
                sealed(0x8B, BleCommandBuilder.encodeTlv(1, new byte[]{0}));
                return;
            case 21:
                sealed(0x86, BleCommandBuilder.encodeTlv(0x10, new byte[]{(byte) battery}));
                return;
            case 38:
                sealed(0x86, BleCommandBuilder.encodeTlv(150, config));
                return;
            case 0x8D:
                roomInfo = fields.get(0xA4);
                sealed(0x8B, BleCommandBuilder.encodeTlv(1, new byte[]{0}));
                return;
            default:
                sealed(0x8B, BleCommandBuilder.encodeTlv(1, new byte[]{1}));
        }
    }

    /** A data command (TLV 0xDF). */
    private void data(int number) {
        if (number == 6) {
            byte[] versions = ByteUtils.concat(text(46, "3"), text(51, "1.0"), text(52, VERSION), text(40, VERSION));
            sealed(0x86, BleCommandBuilder.encodeTlv(47, versions));
        } else {
            // nothing of an upgrade to cancel, and nothing else it serves
            sealed(0x54, ByteUtils.concat(BleCommandBuilder.encodeTlv(0xDF, ByteUtils.shortToBytesBE(number)),
                    BleCommandBuilder.encodeTlv(0x83, ByteUtils.shortToBytesBE(number == 1304 ? DONE : UNSUPPORTED))));
        }
    }

    /** A ble key written to the lock: id, token(32), aes secret(16), then its permission. */
    private void addKey(byte[] key) {
        int id = ByteUtils.packShortBE(key[0], key[1]);
        int code = keys.containsKey(id) ? KEY_EXISTS : DONE;
        keys.put(id, new String(key, 2, 32, StandardCharsets.UTF_8));
        sealed(0x91, ByteUtils.concat(BleCommandBuilder.encodeTlv(94, ByteUtils.concat(ByteUtils.shortToBytesBE(code),
                ByteUtils.shortToBytesBE(id))), BleCommandBuilder.encodeTlv(130, ByteUtils.intToBytesBE(++messageId))));
    }

    /** An unlock with a key: its password (32 bytes, 16 used) is the key's token sealed with this session's challenge. */
    private void unlock(HashMap<Integer, byte[]> fields) {
        String token = keys.get(ByteUtils.packShortBE(fields.get(5)[0], fields.get(5)[1]));
        boolean good = sessionKey != null && token != null
                && Arrays.equals(Arrays.copyOf(fields.get(4), 16), BleCommandBuilder.encryptNewBleKey(token.substring(16), challenge));
        reply(0x04, BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{(byte) (good ? 0 : BAD_TOKEN)}));
    }

    /**
     * Opens a sealed command: XOR with the key stream of key and challenge, then the signature TLV
     * (0x09) checked over the TLVs before it. Null when the signature doesn't hold.
     */
    private HashMap<Integer, byte[]> open(byte[] sealed, String key) {
        byte[] plain = BleCommandBuilder.encryptBlock16(Arrays.copyOf(sealed, Math.max(sealed.length, 16)), key, challenge, 0);
        int at = 0;
        while (at + 3 <= plain.length && plain[at] != 0x09) {
            at += 3 + ByteUtils.packShortBE(plain[at + 1], plain[at + 2]);
        }
        if (at + 7 > plain.length) {
            return null;
        }
        byte[] unsigned = Arrays.copyOf(plain, at);
        int low = SignCalculator.calculate(ByteUtils.concat(unsigned, key.getBytes(StandardCharsets.UTF_8))) & 0xffff;
        int high = SignCalculator.calculate(unsigned) & 0xffff;
        if (ByteUtils.packShortBE(plain[at + 3], plain[at + 4]) != low || ByteUtils.packShortBE(plain[at + 5], plain[at + 6]) != high) {
            return null;
        }
        return BleCommandBuilder.parseTlvMap(unsigned);
    }

    /** A control result refusing the command: its signature or session isn't good. */
    private void refuse() {
        reply(0xA1, BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{BAD_SIGNATURE}));
    }

    private void reply(int command, byte[] fields) {
        send(BleFrame.encodeMessage(ByteUtils.concat(StackL2Protocol.buildHeader(command), fields)));
    }

    /** A reply whose fields are sealed under the session key and challenge. */
    private void sealed(int command, byte[] fields) {
        long ts = System.currentTimeMillis() / 1000;
        send(BleFrame.encodeMessage(StackL2Protocol.buildNewProtocolEncryptPacket(command,
                BleCommandBuilder.encryptBlock16(fields, sessionKey, challenge, ts), ts)));
    }

    private static byte[] text(int tag, String value) {
        return BleCommandBuilder.encodeTlv(tag, value.getBytes(StandardCharsets.UTF_8));
    }

    private static int number(byte[] value) {
        return value == null ? -1 : value.length == 1 ? value[0] & 0xff : ByteUtils.packShortBE(value[0], value[1]);
    }

    /** Seconds of a 6-byte time (year-2000, month, day, hour, minute, second). */
    private static long timeOf(byte[] time) {
        return time == null ? 0 : java.time.LocalDateTime.of(2000 + time[0], time[1], time[2], time[3], time[4], time[5])
                .atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
    }
}
