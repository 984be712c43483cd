package lockserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the lock server's records of accounts and locks: read from the data file
 * stubs/lockserver/locks.json, which the lock stand-ins read too (device id, uuid, MAC, model and
 * the secrets both sides must share).
 */
public class LockBook {

    public static final Path DEFAULT_FILE = Paths.get("stubs", "lockserver", "locks.json");

    public String crypt_secret;
    public List<Account> accounts = new ArrayList<>();
    public List<Lock> locks = new ArrayList<>();

    public static class Account {
        public String access_token;
        public String phone;
    }

    public static class Lock {
        public String device_id;
        public String uuid;
        public String mac;
        public String model;
        public String sn;
        /** The BLE key token in plain text (32 characters); handed out encrypted. */
        public String token;
        /** The BLE key's AES secret in plain text (16 characters); handed out encrypted. */
        public String aes_secret;
        /** Never handed out: the root of the session keys (see LockSecrets). */
        public String lock_secret;
        public String trans_secret;
        public String trans_secret_key;
        public int key_auth;
        public String room_info;
        public String nfc_public_key;
        public JsonArray iot_info;
        /** Whether the lock itself is bound already; one that isn't advertises for a bind until one completes. */
        public boolean bound;
    }

    public static LockBook load() throws IOException {
        return load(DEFAULT_FILE);
    }

    public static LockBook load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, LockBook.class);
        }
    }

    public Account account(String accessToken) {
        for (Account account : accounts) {
            if (account.access_token.equals(accessToken)) {
                return account;
            }
        }
        return null;
    }

    public Lock lockById(String deviceId) {
        for (Lock lock : locks) {
            if (lock.device_id.equals(deviceId)) {
                return lock;
            }
        }
        return null;
    }

    public Lock lockByUuid(String uuid) {
        for (Lock lock : locks) {
            if (lock.uuid.equals(uuid)) {
                return lock;
            }
        }
        return null;
    }

    public Lock lockByMac(String mac) {
        for (Lock lock : locks) {
            if (lock.mac.equalsIgnoreCase(mac)) {
                return lock;
            }
        }
        return null;
    }
}
