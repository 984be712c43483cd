package locks;

import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.BleFrame;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lockserver.LockBook;
import lockserver.LockSecrets;

/**
 * Stands in for a lock of the older protocol LegacyOperatorFactory talks to, one that takes no
 * session key (CommonUtils.isNpSupported is false for its model and version; a lock can't be had).
 * It shares LegacyLock's L1 frames and plain commands (the config request, the uuid the server
 * registered with its trans secret key); every other command comes with a time (0x03), signed with
 * its trans key and sealed under the trans key, its uuid from the eleventh character and that time,
 * and it answers likewise. An unbound lock holds no ble key: a bind writes one, or binds it in the
 * dark with the server's auth token, and the register-finish command (22) leaves it bound.
 */
public class TransKeyLock extends LegacyLock {

    /** The firmware version the lock reports, below the one from which its model takes session keys. */
    public static final String VERSION = "5.9.0.0";
    /** The command that ends a registration, and the dark bind's: the server's time and auth token. */
    static final int REGISTER_FINISH = 22;
    static final int DARK_BIND = 0x21;

    /** Its ble keys' aes secrets: key id to secret, as the key write gave them. */
    private final Map<Integer, String> aesSecrets = new HashMap<>();

    public TransKeyLock(LockBook.Lock record) {
        super(record);
        firmware.replaceAll((field, version) -> VERSION);
        if (record.bound) {
            aesSecrets.put(Integer.parseInt(record.device_id), record.aes_secret);
        }
    }

    /** A dark bind (plain), a command under the trans key, or else what the frames share with LegacyLock's. */
    @Override
    protected void serve(byte[] l2) {
        int head = l2[0] & 0xff;
        HashMap<Integer, byte[]> fields = BleCommandBuilder.parseTlvMap(Arrays.copyOfRange(l2, 2, l2.length));
        if (head == 0x91 && number(fields.get(0x0A)) == DARK_BIND) {
            darkBind(fields);
            return;
        }
        if (head == 0x04 || !fields.containsKey(BleCommand.SNG_TIMESTAMP) || !fields.containsKey(BleCommand.SNG_ENCRYPT_DATA)) {
            super.serve(l2);
            return;
        }
        fields = signed(keyStream(fields.get(BleCommand.SNG_ENCRYPT_DATA), ByteUtils.bytesToIntBE(fields.get(BleCommand.SNG_TIMESTAMP))),
                record.trans_secret);
        if (fields == null) {
            refuse();
        } else if (head == 0x91 && number(fields.get(0x0A)) == REGISTER_FINISH) {
            bound = true;
            sealed(0x86, BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{0}));
        } else if (head == 0x91 && fields.containsKey(0x0A)) {
            command(number(fields.get(0x0A)), fields);
        } else if (head == 150 && fields.containsKey(0x5D)) {
            addKey(fields.get(0x5D));
        } else if (head != 0x9A) { // 0x9a: the app's answer to a message of the lock
            refuse();
        }
    }

    /** The dark bind: with the server's auth token (0x6E, its record's token) it sets its clock as a time command does. */
    private void darkBind(HashMap<Integer, byte[]> fields) {
        if (Arrays.equals(fields.get(0x6E), LockSecrets.unhex(record.token))) {
            command(20, fields);
        } else {
            refuse();
        }
    }

    /** A ble key written to the lock keeps its aes secret too (after id and token). */
    @Override
    protected void addKey(byte[] key) {
        aesSecrets.put(ByteUtils.packShortBE(key[0], key[1]), new String(key, 34, 16, StandardCharsets.UTF_8));
        super.addKey(key);
    }

    /** Whether an unlock's password (32 bytes) is the key's token sealed with its aes secret, the uuid and the unlock's time. */
    @Override
    protected boolean opens(HashMap<Integer, byte[]> fields, String token) {
        String aesSecret = aesSecrets.get(ByteUtils.packShortBE(fields.get(5)[0], fields.get(5)[1]));
        return Arrays.equals(fields.get(4), BleCommandBuilder.encryptBleKeyOnce(token.getBytes(StandardCharsets.UTF_8), aesSecret,
                record.uuid.substring(10), ByteUtils.bytesToIntBE(fields.get(BleCommand.SNG_TIMESTAMP))));
    }

    /** A reply whose fields are sealed under the trans key, the uuid and its time. */
    @Override
    protected void sealed(int command, byte[] fields) {
        long time = System.currentTimeMillis() / 1000;
        send(BleFrame.encodeMessage(StackL2Protocol.buildEncryptDataPacket(command, keyStream(fields, time), time)));
    }

    /** Data XORed with the key stream of the trans key, the uuid and a time: sealed, or opened if it was sealed. */
    private byte[] keyStream(byte[] data, long time) {
        return BleCommandBuilder.encryptBlock32(data, record.trans_secret, record.uuid.substring(10), time);
    }
}
