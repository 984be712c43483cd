package locks;

import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.BleFrame;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.Checksum;
import com.norbetro.ydbleapi.protocol.SignCalculator;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
 * A firmware image comes in blocks (command 24 then 35 for the master control, data commands
 * 1310/1301/1302/1303 otherwise) or, in DFU mode, through its bootloader (DfuTarget); the lock
 * takes it when its length, CRC and MD5 check out, and reports the version it brings.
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
    /** The result codes of an image that doesn't check out: an upgrade's end, a control result. */
    static final int BAD_IMAGE = 1305;
    static final int BAD_IMAGE_RESULT = 51;
    /** The status (field 91) of the master control's answers: the next window, or the image taken. */
    static final int MASTER_NEXT = 1;
    static final int MASTER_DONE = 3;
    /** An image's block length and the blocks of a window, as the lock asks for them. */
    static final int BLOCK = 128;
    static final int WINDOW = 4;
    /** How long a restart out of the bootloader takes. */
    static final long RESTART_MS = 1000;
    /** The data commands of an upgrade, and the version field an upgrade of each type sets. */
    private static final List<Integer> UPGRADE_STEPS = Arrays.asList(1310, 1301, 1302, 1303);
    private static final Map<Integer, Integer> UPGRADED_FIELD = Map.of(1, 52, 6, 40, 7, 41);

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
    /** Its firmware versions by the field that reports them: app (52), ble (40), and 41 once upgraded. */
    private final Map<Integer, String> firmware = new TreeMap<>(Map.of(52, VERSION, 40, VERSION));
    /** An upgrade under way: the image so far, its length, CRC-32's low 16 bits and MD5 (or null). */
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int imageLength;
    private int imageCrc;
    private byte[] imageDigest;
    private int imageType;
    /** The version field the upgrade sets, and the version it brings. */
    private int upgradedField;
    private String upgradedVersion;
    /** Its bootloader while it is in DFU mode, else null. */
    private DfuTarget dfu;

    public LegacyLock(LockBook.Lock record) {
        super(record);
        keys.put(Integer.parseInt(record.device_id), record.token);
    }

    @Override
    public String name() {
        return dfu != null ? "YD" : "DingDing";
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
        return dfu != null ? DfuTarget.CONTROL_POINT : UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    }

    @Override
    public List<BluetoothGattService> services() {
        return dfu != null ? DfuTarget.services() : super.services();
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
        if (dfu != null) {
            hangUp(); // the bootloader serves the new link alone: the app's link from before ends
        }
        super.connected(notifier, hangUp);
        received.reset();
        challenge = null;
        sessionKey = null;
    }

    @Override
    public void written(UUID characteristic, byte[] chunk) {
        if (dfu != null) {
            dfu.written(characteristic, chunk);
        } else {
            written(chunk);
        }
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
        } else if (head == 0x54 && UPGRADE_STEPS.contains(number(fields.get(0xDF)))) {
            upgradeStep(number(fields.get(0xDF)), fields);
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
            case 24:
                enterUpgrade(fields);
                return;
            case 35:
                masterBlock(fields);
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
            byte[] versions = ByteUtils.concat(text(46, "3"), text(51, "1.0"));
            for (Map.Entry<Integer, String> version : firmware.entrySet()) {
                versions = ByteUtils.concat(versions, text(version.getKey(), version.getValue()));
            }
            sealed(0x86, BleCommandBuilder.encodeTlv(47, versions));
        } else {
            // nothing of an upgrade to cancel, and nothing else it serves
            sealed(0x54, ByteUtils.concat(BleCommandBuilder.encodeTlv(0xDF, ByteUtils.shortToBytesBE(number)),
                    BleCommandBuilder.encodeTlv(0x83, ByteUtils.shortToBytesBE(number == 1304 ? DONE : UNSUPPORTED))));
        }
    }

    /**
     * Command 24, into upgrade mode for a version (0x3B): with the image's CRC and length (62, 63)
     * the master control takes it in blocks, else the lock restarts into its bootloader for DFU.
     */
    private void enterUpgrade(HashMap<Integer, byte[]> fields) {
        upgradedField = 52;
        upgradedVersion = new String(fields.get(0x3B), StandardCharsets.UTF_8);
        imageDigest = null;
        if (!fields.containsKey(63)) {
            sealed(0x8B, BleCommandBuilder.encodeTlv(1, new byte[]{0}));
            enterDfu();
            return;
        }
        startImage(fields);
        sealed(0x8B, ByteUtils.concat(window(), BleCommandBuilder.encodeTlv(91, new byte[]{MASTER_NEXT})));
    }

    /** Command 35, a block of the master control's image: after a window the next, after the image its result. */
    private void masterBlock(HashMap<Integer, byte[]> fields) {
        boolean windowDone = take(fields);
        if (image.size() >= imageLength && upgraded()) {
            sealed(0x8B, BleCommandBuilder.encodeTlv(91, new byte[]{MASTER_DONE}));
        } else if (image.size() >= imageLength) {
            reply(0xA1, BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{BAD_IMAGE_RESULT}));
        } else if (windowDone) {
            sealed(0x8B, ByteUtils.concat(window(), BleCommandBuilder.encodeTlv(91, new byte[]{MASTER_NEXT})));
        }
    }

    /**
     * An upgrade's data command: 1310 its type (58) and MD5 (188), 1301 its version, CRC and length
     * (type 6 through the bootloader), 1302 a block (a window's last gets the next window), 1303 its end.
     */
    private void upgradeStep(int number, HashMap<Integer, byte[]> fields) {
        switch (number) {
            case 1310:
                imageType = fields.get(58)[0];
                imageDigest = fields.get(188);
                upgradeReply(1310, DONE);
                return;
            case 1301:
                upgradedField = UPGRADED_FIELD.getOrDefault(imageType, 52);
                upgradedVersion = new String(fields.get(59), StandardCharsets.UTF_8);
                startImage(fields);
                upgradeReply(1301, DONE, imageType == 6 ? new byte[0] : window());
                if (imageType == 6) {
                    enterDfu();
                }
                return;
            case 1302:
                if (take(fields) && image.size() < imageLength) {
                    upgradeReply(1302, DONE, window());
                }
                return;
            default:
                upgradeReply(1303, upgraded() ? DONE : BAD_IMAGE);
        }
    }

    private void startImage(HashMap<Integer, byte[]> fields) {
        image.reset();
        imageCrc = ByteUtils.packShortBE(fields.get(62)[0], fields.get(62)[1]);
        imageLength = ByteUtils.bytesToIntBE(fields.get(63));
    }

    /** Offset (56), block length (57) and blocks (216: a window's, or the blocks left) of the next window. */
    private byte[] window() {
        int blocksLeft = (imageLength - image.size() + BLOCK - 1) / BLOCK;
        return ByteUtils.concat(BleCommandBuilder.encodeTlv(56, ByteUtils.intToBytesBE(image.size())),
                BleCommandBuilder.encodeTlv(57, ByteUtils.shortToBytesBE(BLOCK)),
                BleCommandBuilder.encodeTlv(216, ByteUtils.shortToBytesBE(Math.min(WINDOW, blocksLeft))));
    }

    /** Takes a block (0x41) at its offset (0x38); true when it is its window's last (0xD8, blocks left). */
    private boolean take(HashMap<Integer, byte[]> fields) {
        if (ByteUtils.bytesToIntBE(fields.get(0x38)) == image.size()) {
            image.write(fields.get(0x41), 0, fields.get(0x41).length);
        }
        return ByteUtils.packShortBE(fields.get(216)[0], fields.get(216)[1]) <= 1;
    }

    /** Whether the image is whole with its CRC and MD5; then the lock runs the version it brings. */
    private boolean upgraded() {
        byte[] bytes = image.toByteArray();
        boolean good = bytes.length == imageLength && (Checksum.compute(bytes) & 0xffff) == imageCrc
                && (imageDigest == null || Arrays.equals(DfuTarget.digest("MD5", bytes), imageDigest));
        if (good) {
            firmware.put(upgradedField, upgradedVersion);
        }
        return good;
    }

    private void upgradeReply(int number, int code, byte[] more) {
        sealed(0x54, ByteUtils.concat(BleCommandBuilder.encodeTlv(0xDF, ByteUtils.shortToBytesBE(number)),
                BleCommandBuilder.encodeTlv(0x83, ByteUtils.shortToBytesBE(code)), more));
    }

    private void upgradeReply(int number, int code) {
        upgradeReply(number, code, new byte[0]);
    }

    /**
     * Restarts into the bootloader: it advertises as "YD" with the DFU service, and a fresh image
     * that checks out gives the version; then the lock restarts as before, which ends the link
     * once its last answer is out.
     */
    private void enterDfu() {
        dfu = new DfuTarget(this::send, () -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            firmware.put(upgradedField, upgradedVersion);
            dfu = null;
            hangUp();
        }, RESTART_MS));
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
