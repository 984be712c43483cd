package locks;

import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.norbetro.ydbleapi.bean.Constants;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    /** The result code of a command naming a password, fingerprint or key the lock doesn't hold. */
    static final int NOT_HELD = 1102;
    /** The result codes of a fingerprint whose save, template or template check fails. */
    static final int FP_SAVE_FAILED = 1109;
    static final int FP_NO_TEMPLATE = 1110;
    static final int FP_BAD_TEMPLATE = 1111;
    /** The fingerprint steps it posts: recording, recorded, template sent, template taken, saved. */
    static final int FP_RECORDING = 1001;
    static final int FP_RECORDED = 1003;
    static final int FP_TEMPLATE_SENT = 1005;
    static final int FP_TEMPLATE_TAKEN = 1006;
    static final int FP_SAVED = 1007;
    /** The type of its NB module, which the server takes as its platform. */
    static final int NB_TYPE = 1;
    /** Items of a list a post carries, template bytes a template post carries. */
    static final int LIST_PAGE = 3;
    static final int HISTORY_PAGE = 6;
    static final int TEMPLATE_CHUNK = 128;
    /** The fields of a password, fingerprint or card the lock lists, in the order it lists them. */
    private static final int[] LISTED = {0xDC, 0x6A, 0x4A, 0x4B, 0xB4};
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
    /** Its ble keys: key id to token; a bound lock holds the key of its record from the start. */
    private final Map<Integer, String> keys = new HashMap<>();
    /** Its configuration, as the config field (0x96) carries it. */
    private byte[] config = new byte[0];
    /** Its room: home, building, floor and room ids, as the room info field (0xA4) carries them. */
    private byte[] roomInfo;
    private long clockOffset;
    private int messageId;
    /** Its passwords, fingerprints and cards by id: each one's fields (state 0x6A, permission 0x4B...). */
    private final Map<Integer, Map<Integer, byte[]>> passwords = new TreeMap<>();
    private final Map<Integer, Map<Integer, byte[]>> fingerprints = new TreeMap<>();
    private final Map<Integer, Map<Integer, byte[]>> cards = new TreeMap<>();
    /** Its fingerprints' templates by id, and the one of the finger last recorded or taken in, not yet saved. */
    private final Map<Integer, byte[]> templates = new HashMap<>();
    private byte[] recorded;
    /** A template being taken in: its crc and length, and the bytes so far. */
    private int incomingCrc;
    private int incomingLength;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /** Its ble keys that are frozen, and the permission (0x4B) set for a key. */
    private final Set<Integer> frozenKeys = new HashSet<>();
    private final Map<Integer, byte[]> keyPermissions = new HashMap<>();
    /** Its open-door events, 22-byte records (event 0x75, source 0x74, source id 0x76, time 0x80), oldest first. */
    private final List<byte[]> events = new ArrayList<>();
    /** Its firmware versions by the field that reports them: app (52), ble (40), and 41 once upgraded. */
    protected final Map<Integer, String> firmware = new TreeMap<>(Map.of(52, VERSION, 40, VERSION));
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
        super(record, Constants.UART_UUID_STR, Constants.UART_TX_UUID_STR, Constants.UART_RX_UUID_STR,
                Constants.BATTERY_SERVICE_UUID_STR, Constants.BATTERY_CHARACTERISTIC_UUID_STR);
        if (record.bound) {
            keys.put(Integer.parseInt(record.device_id), record.token);
        }
    }

    @Override
    public String name() {
        return dfu != null ? "YD" : super.name();
    }

    /** Flags and the manufacturer data of the lock's make (15300a, which the SDK's OTA scan looks for). */
    @Override
    public byte[] scanRecord() {
        return new byte[]{2, 0x01, 0x06, 4, (byte) 0xFF, 0x15, 0x30, 0x0A};
    }

    @Override
    public UUID notifyCharacteristic() {
        return dfu != null ? DfuTarget.CONTROL_POINT : super.notifyCharacteristic();
    }

    @Override
    public List<BluetoothGattService> services() {
        return dfu != null ? DfuTarget.services() : super.services();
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

    protected void serve(byte[] l2) {
        int head = l2[0] & 0xff;
        if (head == 150 && l2.length > 9 && l2[2] == 0x03) {
            // a remote service frame: its timestamp field (0x03) before the sealed data
            l2 = ByteUtils.concat(Arrays.copyOf(l2, 2), Arrays.copyOfRange(l2, 9, l2.length));
        }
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
                        text(BleCommand.SNG_APP_VERSION, firmware.get(52)), text(BleCommand.SNG_PROTOCOL_VERSION, "3"),
                        BleCommandBuilder.encodeTlv(BleCommand.SNG_HAS_SUPER, new byte[]{0}),
                        BleCommandBuilder.encodeTlv(BleCommand.SNG_FACTORY_STATE, new byte[]{0})));
            } else {
                refuse();
            }
            return;
        }
        if (sessionKey == null && head == 150 && writtenRaw(Arrays.copyOfRange(l2, 5, l2.length))) {
            return;
        }
        // No session: only the raw frame of the server, under the raw key of this challenge, opens one.
        String key = challenge == null ? null : sessionKey != null ? sessionKey
                : LockSecrets.rawKey(record.lock_secret, challenge.getBytes(StandardCharsets.UTF_8));
        HashMap<Integer, byte[]> fields = key == null ? null : open(Arrays.copyOfRange(l2, 5, l2.length), key, challenge);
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
        } else if (head == 150 && !fields.containsKey(0x5D)) {
            keep(fields);
        } else if (head == 150) {
            addKey(fields.get(0x5D));
        } else if (head != 0x9A) { // 0x9a: the app's answer to a message of the lock
            refuse();
        }
    }

    /** A command of the session (TLV 0x0A). */
    protected void command(int number, HashMap<Integer, byte[]> fields) {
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
            case 140:
                // its NB module (0x9C) and, as the bind's token (0x23), its sn in Base64
                sealed(0x86, BleCommandBuilder.encodeTlv(165, ByteUtils.concat(BleCommandBuilder.encodeTlv(156, nbInfo()),
                        text(35, Base64.getEncoder().encodeToString(record.sn.getBytes(StandardCharsets.UTF_8))))));
                return;
            case 0x8D:
                roomInfo = fields.get(0xA4);
                sealed(0x8B, BleCommandBuilder.encodeTlv(1, new byte[]{0}));
                return;
            case 3:
                list(0x44, 0x47, 0x48, passwords);
                return;
            case 32:
                list(0x53, 0xB0, 0xB1, fingerprints);
                return;
            case 64:
                list(0xCB, 0x85, 0x5C, cards);
                return;
            case 34:
                history(since(fields.get(0x80)));
                return;
            case 23:
                // the events up to this time are the server's now: the app waits for the ack alone
                long upTo = since(fields.get(0x80));
                events.removeIf(event -> since(Arrays.copyOfRange(event, 16, 22)) <= upTo);
                return;
            case 29:
            case 31:
            case 47:
            case 49:
            case 50:
            case 51:
                finger(number, fields);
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
    protected void addKey(byte[] key) {
        int id = ByteUtils.packShortBE(key[0], key[1]);
        int code = keys.containsKey(id) ? KEY_EXISTS : DONE;
        keys.put(id, new String(key, 2, 32, StandardCharsets.UTF_8));
        sealed(0x91, ByteUtils.concat(BleCommandBuilder.encodeTlv(94, ByteUtils.concat(ByteUtils.shortToBytesBE(code),
                ByteUtils.shortToBytesBE(id))), BleCommandBuilder.encodeTlv(130, ByteUtils.intToBytesBE(++messageId))));
    }

    /**
     * An add-service frame of a password, fingerprint or ble keys: the lock keeps or changes what
     * it names and answers with the result of its field and a message id.
     */
    private void keep(HashMap<Integer, byte[]> fields) {
        if (fields.containsKey(0x55)) {
            // a password: id, value(6), status, is_default, begin(6), end(6), back rent remind(1)
            byte[] add = fields.get(0x55);
            int id = ByteUtils.packShortBE(add[0], add[1]);
            Map<Integer, byte[]> password = new LinkedHashMap<>();
            password.put(0x69, Arrays.copyOfRange(add, 2, 8));
            password.put(0x6A, new byte[]{1});
            password.put(0x4A, new byte[]{add[9]});
            password.put(0x4B, permission(add[8], Arrays.copyOfRange(add, 10, 16), Arrays.copyOfRange(add, 16, 22)));
            if (add.length > 22) {
                password.put(0xDC, new byte[]{add[22]});
            }
            if (fields.containsKey(0xB4)) {
                password.put(0xB4, fields.get(0xB4));
            }
            int code = passwords.put(id, password) == null ? DONE : KEY_EXISTS;
            result(0x57, ByteUtils.concat(ByteUtils.shortToBytesBE(code), ByteUtils.shortToBytesBE(id)));
        } else if (fields.containsKey(0xA0)) {
            HashMap<Integer, byte[]> update = BleCommandBuilder.parseTlvMap(fields.get(0xA0));
            int id = number(update.get(0x49));
            Map<Integer, byte[]> password = passwords.get(id);
            if (password != null) {
                update.remove(0x49);
                password.putAll(update);
                if (fields.containsKey(0xB4)) {
                    password.put(0xB4, fields.get(0xB4));
                }
            }
            result(0xA1, ByteUtils.concat(ByteUtils.shortToBytesBE(password == null ? NOT_HELD : DONE), ByteUtils.shortToBytesBE(id)));
        } else if (fields.containsKey(0x56)) {
            int id = number(fields.get(0x56));
            result(0x58, ByteUtils.concat(ByteUtils.shortToBytesBE(passwords.remove(id) == null ? NOT_HELD : DONE), ByteUtils.shortToBytesBE(id)));
        } else if (fields.containsKey(0x90)) {
            HashMap<Integer, byte[]> update = BleCommandBuilder.parseTlvMap(fields.get(0x90));
            Map<Integer, byte[]> fingerprint = fingerprints.get(number(update.remove(0x49)));
            if (fingerprint != null) {
                fingerprint.putAll(update);
            }
            result(0x91, ByteUtils.shortToBytesBE(fingerprint == null ? NOT_HELD : DONE));
        } else if (fields.containsKey(0x51)) {
            int id = number(fields.get(0x51));
            templates.remove(id);
            result(0x52, ByteUtils.concat(ByteUtils.shortToBytesBE(fingerprints.remove(id) == null ? NOT_HELD : DONE), ByteUtils.shortToBytesBE(id)));
        } else if (fields.containsKey(0x99)) {
            updateKeys(BleCommandBuilder.parseTlvMap(fields.get(0x99)));
        } else {
            refuse();
        }
    }

    /** Ble keys changed (0x99): ids (0xA4) and operation (0x3D) 1 delete, 2 freeze, 3 unfreeze, 4 a new permission (0x4B). */
    private void updateKeys(HashMap<Integer, byte[]> update) {
        byte[] ids = update.get(0xA4);
        int operation = update.get(0x3D)[0];
        int code = DONE;
        for (int at = 0; at + 1 < ids.length; at += 2) {
            code = keys.containsKey(ByteUtils.packShortBE(ids[at], ids[at + 1])) ? code : NOT_HELD;
        }
        for (int at = 0; at + 1 < ids.length && code == DONE; at += 2) {
            int id = ByteUtils.packShortBE(ids[at], ids[at + 1]);
            if (operation == 1) {
                keys.remove(id);
            } else if (operation == 2) {
                frozenKeys.add(id);
            } else if (operation == 3) {
                frozenKeys.remove(id);
            } else {
                keyPermissions.put(id, update.get(0x4B));
            }
        }
        result(0x9A, ByteUtils.shortToBytesBE(code));
    }

    /** The result of a change: its field and a message id, sealed in a remote service answer. */
    private void result(int tag, byte[] value) {
        sealed(0x91, ByteUtils.concat(BleCommandBuilder.encodeTlv(tag, value), BleCommandBuilder.encodeTlv(130, ByteUtils.intToBytesBE(++messageId))));
    }

    /**
     * A list of passwords, fingerprints or cards: a post of its ids (in a 0x45 set: code, list
     * length, ids), then posts of its items, a few each, under the list's set tag.
     */
    private void list(int idsTag, int listTag, int setTag, Map<Integer, Map<Integer, byte[]>> items) {
        ByteArrayOutputStream ids = new ByteArrayOutputStream();
        items.keySet().forEach(id -> ids.write(ByteUtils.shortToBytesBE(id), 0, 2));
        sealed(0x86, BleCommandBuilder.encodeTlv(idsTag, ByteUtils.concat(new byte[]{0x45}, ByteUtils.shortToBytesBE(3 + ids.size()),
                new byte[]{0}, ByteUtils.shortToBytesBE(ids.size()), ids.toByteArray())));
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        int count = 0;
        for (Map.Entry<Integer, Map<Integer, byte[]>> item : items.entrySet()) {
            byte[] listed = BleCommandBuilder.encodeTlv(0x49, ByteUtils.shortToBytesBE(item.getKey()));
            for (int tag : LISTED) {
                listed = item.getValue().containsKey(tag) ? ByteUtils.concat(listed, BleCommandBuilder.encodeTlv(tag, item.getValue().get(tag))) : listed;
            }
            page.write(listed, 0, listed.length);
            if (++count % LIST_PAGE == 0 || count == items.size()) {
                sealed(0x86, BleCommandBuilder.encodeTlv(listTag, BleCommandBuilder.encodeTlv(0x45, BleCommandBuilder.encodeTlv(setTag, page.toByteArray()))));
                page.reset();
            }
        }
    }

    /** An open door with a ble key: an event of the lock's clock. */
    private void opened(int keyId) {
        byte[] time = new byte[6];
        BleCommandBuilder.writeTimeBytes(time, System.currentTimeMillis() / 1000 + clockOffset);
        events.add(ByteUtils.concat(BleCommandBuilder.encodeTlv(0x75, new byte[]{(byte) (events.size() + 1)}),
                BleCommandBuilder.encodeTlv(0x74, new byte[]{1}), BleCommandBuilder.encodeTlv(0x76, ByteUtils.shortToBytesBE(keyId)),
                BleCommandBuilder.encodeTlv(0x80, time)));
    }

    /** The events after a time, a few a post with their count (0xF1), then a post of none that ends them. */
    private void history(long after) {
        List<byte[]> newer = new ArrayList<>();
        events.stream().filter(event -> since(Arrays.copyOfRange(event, 16, 22)) > after).forEach(newer::add);
        for (int from = 0; from < newer.size(); from += HISTORY_PAGE) {
            postEvents(newer.subList(from, Math.min(from + HISTORY_PAGE, newer.size())));
        }
        postEvents(new ArrayList<>());
    }

    /** A post of events (0x72 in 0x71) with their count (0xF1). */
    private void postEvents(List<byte[]> page) {
        sealed(0x86, ByteUtils.concat(BleCommandBuilder.encodeTlv(0x71, BleCommandBuilder.encodeTlv(0x72, ByteUtils.concat(page.toArray(new byte[0][])))),
                BleCommandBuilder.encodeTlv(0xF1, ByteUtils.shortToBytesBE(page.size()))));
    }

    /**
     * A fingerprint command: 29 records a finger (progress, then the recorded step), 47 sends the
     * recorded finger's template, 51 ends that, 49 and 50 take a template in (length and crc, then
     * chunks), 31 saves the finger recorded or taken in under an id with its permission.
     */
    private void finger(int number, HashMap<Integer, byte[]> fields) {
        if (number == 29) {
            for (int current = 1; current <= 3; current++) {
                step(DONE, FP_RECORDING, BleCommandBuilder.encodeTlv(0x8F, ByteUtils.concat(ByteUtils.shortToBytesBE(3), ByteUtils.shortToBytesBE(current))));
            }
            int id = 1;
            while (fingerprints.containsKey(id)) {
                id++;
            }
            recorded = ("stand-in fingerprint template " + id + "\n").repeat(8).getBytes(StandardCharsets.UTF_8);
            step(DONE, FP_RECORDED, BleCommandBuilder.encodeTlv(0x49, ByteUtils.shortToBytesBE(id)));
        } else if (number == 47 && recorded == null) {
            step(FP_NO_TEMPLATE, FP_TEMPLATE_SENT, new byte[0]);
        } else if (number == 47) {
            sealed(0x86, BleCommandBuilder.encodeTlv(0x92, ByteUtils.concat(BleCommandBuilder.encodeTlv(0x3E, ByteUtils.shortToBytesBE(Checksum.crc16(recorded))),
                    BleCommandBuilder.encodeTlv(0x3F, ByteUtils.intToBytesBE(recorded.length)))));
            for (int at = 0; at < recorded.length; at += TEMPLATE_CHUNK) {
                byte[] chunk = Arrays.copyOfRange(recorded, at, Math.min(at + TEMPLATE_CHUNK, recorded.length));
                sealed(0x88, BleCommandBuilder.encodeTlv(0x94, ByteUtils.concat(BleCommandBuilder.encodeTlv(0x39, ByteUtils.shortToBytesBE(chunk.length)),
                        BleCommandBuilder.encodeTlv(0x41, chunk))));
            }
            step(DONE, FP_TEMPLATE_SENT, new byte[0]);
        } else if (number == 51) {
            recorded = null;
        } else if (number == 49) {
            incomingCrc = number(fields.get(0x3E));
            incomingLength = ByteUtils.bytesToIntBE(fields.get(0x3F));
            incoming.reset();
            sealed(0x86, BleCommandBuilder.encodeTlv(0x93, ByteUtils.concat(BleCommandBuilder.encodeTlv(0x38, ByteUtils.intToBytesBE(0)),
                    BleCommandBuilder.encodeTlv(0x39, ByteUtils.shortToBytesBE(TEMPLATE_CHUNK)),
                    BleCommandBuilder.encodeTlv(0xD8, ByteUtils.shortToBytesBE((incomingLength + TEMPLATE_CHUNK - 1) / TEMPLATE_CHUNK)))));
        } else if (number == 50) {
            incoming.write(fields.get(0x41), 0, fields.get(0x41).length);
            if (incoming.size() >= incomingLength) {
                boolean good = incoming.size() == incomingLength && Checksum.crc16(incoming.toByteArray()) == incomingCrc;
                recorded = good ? incoming.toByteArray() : null;
                step(good ? DONE : FP_BAD_TEMPLATE, FP_TEMPLATE_TAKEN, new byte[0]);
            }
        } else if (recorded == null) {
            step(FP_SAVE_FAILED, FP_SAVED, new byte[0]);
        } else {
            int id = number(fields.get(0x49));
            Map<Integer, byte[]> fingerprint = new LinkedHashMap<>();
            fingerprint.put(0x6A, new byte[]{1});
            fingerprint.put(0x4B, fields.get(0x4B));
            if (fields.containsKey(0xDC)) {
                fingerprint.put(0xDC, fields.get(0xDC));
            }
            fingerprints.put(id, fingerprint);
            templates.put(id, recorded);
            recorded = null;
            step(DONE, FP_SAVED, BleCommandBuilder.encodeTlv(0x49, ByteUtils.shortToBytesBE(id)));
        }
    }

    /** A fingerprint step (0x54): its result code, step and further fields. */
    private void step(int code, int step, byte[] more) {
        sealed(0x86, BleCommandBuilder.encodeTlv(0x54, ByteUtils.concat(BleCommandBuilder.encodeTlv(0x83, ByteUtils.shortToBytesBE(code)),
                BleCommandBuilder.encodeTlv(0x8E, ByteUtils.shortToBytesBE(step)), more)));
    }

    /** Its NB module: its type, then IMEI (15 digits), IMSI (15) and CID (20) made of its device id. */
    private byte[] nbInfo() {
        long id = Long.parseLong(record.device_id);
        return ByteUtils.concat(new byte[]{NB_TYPE}, String.format("86%013d460%012d8986%016d", id, id, id).getBytes(StandardCharsets.UTF_8));
    }

    /** A permission (0x4B): status (0x4C), begin (0x4D) and end (0x4E). */
    private static byte[] permission(byte status, byte[] begin, byte[] end) {
        return ByteUtils.concat(BleCommandBuilder.encodeTlv(0x4C, new byte[]{status}), BleCommandBuilder.encodeTlv(0x4D, begin),
                BleCommandBuilder.encodeTlv(0x4E, end));
    }

    /** Seconds of a 6-byte time, 0 for none (all zero). */
    private static long since(byte[] time) {
        return time == null || time[1] == 0 ? 0 : timeOf(time);
    }

    /** An unlock with a key it holds, not frozen, whose password opens it. */
    private void unlock(HashMap<Integer, byte[]> fields) {
        String token = keys.get(ByteUtils.packShortBE(fields.get(5)[0], fields.get(5)[1]));
        boolean good = token != null && !frozenKeys.contains(ByteUtils.packShortBE(fields.get(5)[0], fields.get(5)[1]))
                && opens(fields, token);
        reply(0x04, BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{(byte) (good ? 0 : BAD_TOKEN)}));
        if (good) {
            opened(ByteUtils.packShortBE(fields.get(5)[0], fields.get(5)[1]));
        }
    }

    /** Whether an unlock's password (32 bytes, 16 used) is the key's token sealed with the challenge it last posted. */
    protected boolean opens(HashMap<Integer, byte[]> fields, String token) {
        return challenge != null && Arrays.equals(Arrays.copyOf(fields.get(4), 16), BleCommandBuilder.encryptNewBleKey(token.substring(16), challenge));
    }

    /** Opens a sealed command: XOR with the key stream of key and code (the challenge), then its signature checked. */
    private HashMap<Integer, byte[]> open(byte[] sealed, String key, String code) {
        return signed(BleCommandBuilder.encryptBlock16(Arrays.copyOf(sealed, Math.max(sealed.length, 16)), key, code, 0), key);
    }

    /**
     * Outside a session, the key write the server prepared (a key's write_raw), sealed under the
     * raw key of its uuid: the lock keeps the key and answers with a status (0x20); false for
     * another frame.
     */
    private boolean writtenRaw(byte[] sealed) {
        HashMap<Integer, byte[]> fields = open(sealed, LockSecrets.rawKey(record.lock_secret, record.uuid.getBytes(StandardCharsets.UTF_8)), record.uuid);
        if (fields == null || !fields.containsKey(0x5D)) {
            return false;
        }
        byte[] key = fields.get(0x5D);
        keys.put(ByteUtils.packShortBE(key[0], key[1]), new String(key, 2, 32, StandardCharsets.UTF_8));
        reply(BleCommand.SN_STATUS, BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{0}));
        return true;
    }

    /** The fields of an opened command whose signature TLV (0x09) holds under key over the TLVs before it; null when it doesn't. */
    static HashMap<Integer, byte[]> signed(byte[] plain, String key) {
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
    protected void refuse() {
        reply(0xA1, BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{BAD_SIGNATURE}));
    }

    private void reply(int command, byte[] fields) {
        send(BleFrame.encodeMessage(ByteUtils.concat(StackL2Protocol.buildHeader(command), fields)));
    }

    /** A reply whose fields are sealed under the session key and challenge. */
    protected void sealed(int command, byte[] fields) {
        long ts = System.currentTimeMillis() / 1000;
        send(BleFrame.encodeMessage(StackL2Protocol.buildNewProtocolEncryptPacket(command,
                BleCommandBuilder.encryptBlock16(fields, sessionKey, challenge, ts), ts)));
    }

    private static byte[] text(int tag, String value) {
        return BleCommandBuilder.encodeTlv(tag, value.getBytes(StandardCharsets.UTF_8));
    }

    static int number(byte[] value) {
        return value == null ? -1 : value.length == 1 ? value[0] & 0xff : ByteUtils.packShortBE(value[0], value[1]);
    }

    /** Seconds of a 6-byte time (year-2000, month, day, hour, minute, second). */
    private static long timeOf(byte[] time) {
        return time == null ? 0 : java.time.LocalDateTime.of(2000 + time[0], time[1], time[2], time[3], time[4], time[5])
                .atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
    }
}
