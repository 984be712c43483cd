package lockserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.BleFrame;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BaseResponse;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import locks.CborLock;
import locks.TransKeyLock;

/**
 * Stands in for the SDK's lock server, which can't be had. It answers the endpoints the SDK calls
 * (api/LockService under v3/sdk and appapi, in the envelope {err_code, err_msg, result}, and the
 * loopj calls of httpclient/BleApiClient at the base URL's root, in {ErrNo, ErrMsg, ...}) on a
 * loopback address and port given to it. Accounts and locks come from the data file
 * stubs/lockserver/locks.json; what the SDK uploads is kept in memory per device and returned
 * where the SDK reads it back.
 */
public class LockServer {

    public static final int BAD_REQUEST = 4000;
    public static final int BAD_TOKEN = 4001;
    public static final int NO_DEVICE = 4004;
    public static final int NOT_FOUND = 4040;
    public static final int NO_COMMAND = 5313;
    /** The history time before a first sync: 2001-01-01 00:00:00 UTC, in seconds. */
    public static final long FIRST_HISTORY_TIME = 978307200L;
    /** The firmware package the server offers every lock: the ble firmware FIRMWARE_VERSION. */
    public static final String FIRMWARE_VERSION = "7.2.0.0";
    public static final String FIRMWARE_PACKAGE = "ota/ble-" + FIRMWARE_VERSION + ".zip";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final LockBook book;
    private final Path dataDir;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<JsonObject> connectionLogs = new ArrayList<>();

    /** What the server keeps for one lock. */
    public static class Device {
        public final LockBook.Lock lock;
        /** The ble key's state: 2 until it is written to the lock, 1 once used. */
        public int used = 2;
        public boolean bound;
        /**
         * Seconds: history newer than this is wanted. Before a first sync every record after
         * 2001-01-01 (UTC) is: a date the locks' six-byte times (year less 2000) can hold.
         */
        public long historySyncTime = FIRST_HISTORY_TIME;
        public long pwdSyncTime;
        public final Map<Integer, JsonObject> passwords = new LinkedHashMap<>();
        public final Map<Integer, JsonObject> fingerprints = new LinkedHashMap<>();
        public final Map<String, JsonObject> nfcCards = new LinkedHashMap<>();
        /** The last list the SDK synced, by grant path (sync_pwds, sync_fps, sync_faces, sync_nfc...). */
        public final Map<String, JsonObject> grants = new HashMap<>();
        /** Uploaded records by kind (history, events, warns, open_events, versions, battery...). */
        public final Map<String, JsonArray> records = new HashMap<>();
        /** The latest upload of a kind that is replaced, not appended (bind state, wifi...). */
        public final Map<String, JsonElement> latest = new HashMap<>();
        /** Fingerprint, face and audio templates by id. */
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, JsonObject> slaves = new LinkedHashMap<>();
        public final Deque<JsonObject> commands = new ArrayDeque<>();
        public final Map<Integer, JsonObject> sentCommands = new HashMap<>();

        Device(LockBook.Lock lock) {
            this.lock = lock;
        }

        public JsonArray records(String kind) {
            return records.computeIfAbsent(kind, k -> new JsonArray());
        }
    }

    private interface Handler {
        Object handle(Call call) throws Refusal;
    }

    private enum Kind { SDK, LOOPJ, FILE }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Kind kind;
        final Handler handler;

        Route(String method, String path, Kind kind, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replace("{id}", "([^/]+)"));
            this.kind = kind;
            this.handler = handler;
        }
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its path parameter, query, form fields, JSON body and multipart parts. */
    private class Call {
        String id;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        JsonObject json;
        LockBook.Account account;

        String param(String name) {
            String value = query.get(name);
            return value != null ? value : form.get(name);
        }

        Device device() throws Refusal {
            return deviceById(id);
        }
    }

    private LockServer(LockBook book, Path dataDir, String host, int port) throws IOException {
        this.book = book;
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        this.server.createContext("/", this::serve);
        this.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "lock-server");
            thread.setDaemon(true);
            return thread;
        }));
        routes();
    }

    public static LockServer start(String host, int port) throws IOException {
        return start(host, port, LockBook.DEFAULT_FILE);
    }

    public static LockServer start(String host, int port, Path dataFile) throws IOException {
        LockServer lockServer = new LockServer(LockBook.load(dataFile), dataFile.toAbsolutePath().getParent(), host, port);
        lockServer.server.start();
        return lockServer;
    }

    /** Arguments: host, port and optionally the data file. */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        Path file = args.length > 2 ? Paths.get(args[2]) : LockBook.DEFAULT_FILE;
        LockServer lockServer = start(host, port, file);
        System.out.println("lock server on http://" + host + ":" + lockServer.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The state kept for a lock of the data file, or null for a device the server doesn't know. */
    public Device device(String deviceId) {
        LockBook.Lock lock = book.lockById(deviceId);
        return lock == null ? null : devices.computeIfAbsent(lock.device_id, k -> new Device(lock));
    }

    /**
     * Queues a pass-through command for get_next_cmd, as the server's own side would; without raw,
     * get_next_cmd makes it the request {method op, params op_args} under the session key of the
     * challenge the app names.
     */
    public synchronized int queueCommand(String deviceId, String op, String raw, JsonObject opArgs) {
        Device device = device(deviceId);
        JsonObject command = new JsonObject();
        int id = device.commands.size() + device.sentCommands.size() + 1;
        command.addProperty("id", id);
        command.addProperty("op", op);
        command.addProperty("raw", raw);
        command.add("op_args", opArgs == null ? new JsonObject() : opArgs);
        device.commands.add(command);
        return id;
    }

    /** Keeps a template (fingerprint, face or audio) that download_fp/face/audio serve by id. */
    public synchronized void putFile(String deviceId, String fileId, byte[] data) {
        device(deviceId).files.put(fileId, data);
    }

    private Device deviceById(String deviceId) throws Refusal {
        Device device = device(deviceId);
        if (device == null) {
            throw new Refusal(NO_DEVICE, "device not found: " + deviceId);
        }
        return device;
    }

    private Device deviceByUuid(String uuid) throws Refusal {
        LockBook.Lock lock = uuid == null ? null : book.lockByUuid(uuid);
        if (lock == null) {
            throw new Refusal(NO_DEVICE, "device not found: " + uuid);
        }
        return device(lock.device_id);
    }

    private void sdk(String method, String path, Handler handler) {
        routes.add(new Route(method, "v3/sdk/" + path, Kind.SDK, handler));
    }

    private void routes() {
        // account and session
        routes.add(new Route("GET", "v3/sdk/check_access_token", Kind.SDK, null));
        sdk("GET", "crypt_secret", c -> new JsonPrimitive(book.crypt_secret));
        sdk("GET", "server_time", c -> time(System.currentTimeMillis()));
        sdk("GET", "devices/{id}/token", c -> bleKey(c.device()));
        sdk("POST", "devices/{id}/reset_token", c -> bleKey(c.device()));
        sdk("GET", "devices/{id}/lkc/session_key", c -> {
            Device device = c.device();
            byte[] challenge = challenge(c.param("challenge_code"));
            JsonObject result = new JsonObject();
            result.addProperty("challenge_code", c.param("challenge_code"));
            result.addProperty("session_key", LockSecrets.sessionKey(device.lock.lock_secret, challenge));
            result.addProperty("aes_key", LockSecrets.aesKeyBase64(device.lock.lock_secret, challenge));
            result.addProperty("permission", device.lock.key_auth);
            return result;
        });
        sdk("GET", "devices/{id}/session_key", c -> {
            Device device = c.device();
            // the legacy code is taken as text, not hex
            String code = required(c.param("code"));
            byte[] challenge = code.getBytes(StandardCharsets.UTF_8);
            String sessionKey = LockSecrets.sessionKey(device.lock.lock_secret, challenge);
            JsonObject result = new JsonObject();
            result.addProperty("challenge_code", code);
            result.addProperty("session_key", sessionKey);
            // The frame the app writes to the lock as it is (Base64): command 8, set session key,
            // carrying the session key in its data field, sealed like every session command but
            // under the lock's raw key instead of the session key the app doesn't know yet.
            HashMap<Integer, byte[]> fields = new HashMap<>();
            fields.put(BleCommand.SNG_DATA, sessionKey.getBytes(StandardCharsets.UTF_8));
            result.addProperty("raw", Base64.getEncoder().encodeToString(BleCommandBuilder.buildNewProtocolSignedCommand(
                    LockSecrets.rawKey(device.lock.lock_secret, challenge), code, 8, fields)));
            return result;
        });
        sdk("PUT", "devices/{id}/ble_used_state", c -> {
            Device device = c.device();
            device.used = 1;
            return new JsonPrimitive(device.lock.uuid);
        });
        sdk("POST", "devices/lock_infos", c -> {
            JsonArray result = new JsonArray();
            for (JsonElement uuid : array(c.json, "uuids")) {
                Device device = deviceByUuid(uuid.getAsString());
                JsonObject info = new JsonObject();
                info.addProperty("uuid", device.lock.uuid);
                info.add("hardware_info", hardwareInfo(device));
                // the offline open uses the cached key as it comes: its token and secret in plain text
                JsonObject key = bleKey(device);
                key.addProperty("token", device.lock.token);
                key.addProperty("aesSecret", device.lock.aes_secret);
                if (legacy(device)) {
                    key.addProperty("write_raw", Base64.getEncoder().encodeToString(writeRaw(device, GSON.fromJson(key, BleKeyInfo.class))));
                }
                info.add("ble", key);
                info.addProperty("is_session_key", sessionKeys(device));
                info.addProperty("dark_bind", device.bound);
                result.add(info);
            }
            return result;
        });
        sdk("POST", "devices/ble/used_states", c -> {
            for (JsonElement uuid : array(c.json, "uuids")) {
                deviceByUuid(uuid.getAsString()).used = 1;
            }
            return null;
        });

        // registration and binding
        sdk("GET", "devices/{id}/dark_bind_state", c -> {
            Device device = c.device();
            JsonObject result = new JsonObject();
            result.addProperty("bind", device.bound);
            result.addProperty("auth_token", LockSecrets.encrypt(device.lock.token, book.crypt_secret));
            // milliseconds: the dark bind's time command takes it in seconds from them
            result.addProperty("time", String.valueOf(System.currentTimeMillis()));
            return result;
        });
        sdk("PUT", "devices/{id}/gatewayless_lock", c -> {
            Device device = c.device();
            device.latest.put("lock_info", body(c));
            JsonObject result = new JsonObject();
            result.addProperty("uuid", device.lock.uuid);
            result.addProperty("trans_secret", device.lock.trans_secret);
            result.addProperty("trans_secret_key", device.lock.trans_secret_key);
            return result;
        });
        sdk("PUT", "devices/{id}/gatewayless_lock/register_state", c -> {
            Device device = c.device();
            String state = required(c.form.get("state"));
            device.latest.put("register_state", new JsonPrimitive(state));
            device.bound = "ok".equals(state);
            return null;
        });
        sdk("PUT", "devices/{id}/gatewayless_lock/trans_secret", c -> {
            Device device = c.device();
            JsonObject result = new JsonObject();
            result.addProperty("secret", LockSecrets.encrypt(device.lock.trans_secret, book.crypt_secret));
            return result;
        });
        keep("devices/{id}/lock/battery", "battery");
        keep("devices/{id}/lkc/battery", "battery");
        sdk("GET", "devices/{id}/iot_info", c -> {
            JsonArray info = c.device().lock.iot_info;
            return info == null ? new JsonArray() : info;
        });
        sdk("POST", "devices/{id}/lkc/register_sub_device", c -> {
            Device device = c.device();
            device.latest.put("sub_device", body(c));
            JsonObject result = new JsonObject();
            result.addProperty("uuid", device.lock.uuid);
            result.addProperty("seed", LockSecrets.sessionKey(device.lock.lock_secret, device.lock.uuid.getBytes(StandardCharsets.UTF_8)));
            return result;
        });
        keepLatest("devices/{id}/lkc/register_remote_service", "remote_service");
        sdk("POST", "devices/{id}/lkc/get_room_info", c -> {
            Device device = c.device();
            JsonObject result = new JsonObject();
            result.addProperty("sn", device.lock.sn);
            result.addProperty("roomInfo", device.lock.room_info);
            result.addProperty("nfcPublicKey", device.lock.nfc_public_key);
            return result;
        });
        sdk("POST", "lock/{id}/get_room_info", c -> {
            Device device = c.device();
            JsonObject result = device.lock.room_info == null ? new JsonObject()
                    : JsonParser.parseString(device.lock.room_info).getAsJsonObject();
            result.addProperty("sn", device.lock.sn);
            result.addProperty("public_key", device.lock.nfc_public_key);
            return result;
        });
        sdk("POST", "lock/{id}/ble_set_roominfo_rsp", c -> {
            c.device().latest.put("room_info_set", new JsonPrimitive(System.currentTimeMillis()));
            return null;
        });
        keepLatest("devices/{id}/lkc/set_bind_state", "bind_state");
        sdk("POST", "lock/{id}/set_nb_active", c -> {
            c.device().latest.put("nb_active", new JsonPrimitive(System.currentTimeMillis()));
            return null;
        });
        keepLatest("lock/{id}/ble_change_nb_bind", "nb_bind");
        keepLatest("devices/{id}/lkc/report_lock_net_config", "net_config");

        // passwords and keys
        sdk("POST", "devices/{id}/lkc/synchronize_by_pwdid", this::syncPwdById);
        sdk("POST", "devices/{id}/synchronize_by_pwdid", this::syncPwdById);
        sdk("GET", "devices/{id}/fetch_pwd_fp", c -> {
            Device device = c.device();
            JsonObject info = new JsonObject();
            info.add("passwords", values(device.passwords));
            info.add("fingerprints", values(device.fingerprints));
            info.addProperty("pwd_synchronize_time", device.pwdSyncTime);
            info.addProperty("fingerprint_synchronize_time", device.pwdSyncTime);
            JsonObject result = new JsonObject();
            result.add("info", info);
            return result;
        });
        for (String grant : new String[]{"sync_pwds", "sync_fps", "sync_faces", "sync_nfc", "sync_black_nfc"}) {
            sdk("POST", "devices/{id}/lkc/" + grant, c -> {
                Device device = c.device();
                JsonObject params = object(c.json, "params");
                device.grants.put(grant, params);
                return params;
            });
        }
        sdk("POST", "devices/{id}/lkc/batch_opt_key", c -> keyOption(c, "batch_opt_key"));
        sdk("POST", "devices/{id}/lkc/set_key_opt_result", c -> keyOption(c, "key_opt_result"));
        sdk("POST", "devices/{id}/lkc/set_audio_update_result", c -> keyOption(c, "audio_update_result"));
        sdk("POST", "devices/{id}/lkc/short_distance/set_key_opt_result", c -> {
            Device device = c.device();
            JsonObject params = object(c.json, "params");
            device.records("short_distance_key_opt").add(params);
            return params;
        });

        // history
        sdk("GET", "devices/{id}/history_synchronize_time", c -> time(c.device().historySyncTime));
        sdk("POST", "devices/{id}/synchronization_begin", c -> time(c.device().historySyncTime));
        sdk("POST", "devices/{id}/synchronization_end", c -> {
            Device device = c.device();
            // the SDK sends milliseconds and reads this time back in seconds
            device.historySyncTime = number(c.param("time")) / 1000;
            return time(device.historySyncTime);
        });
        sdk("POST", "devices/{id}/lkc/sync_history", c -> {
            Device device = c.device();
            device.records("history").addAll(array(object(c.json, "params"), "data"));
            return null;
        });
        sdk("POST", "devices/{id}/synchronize", c -> {
            Device device = c.device();
            device.records("events").addAll(JsonParser.parseString(required(c.form.get("events"))).getAsJsonArray());
            device.records("warns").addAll(JsonParser.parseString(required(c.form.get("warns"))).getAsJsonArray());
            return null;
        });
        keep("devices/{id}/open_event", "open_events");

        // fingerprints, passwords and cards of the older locks
        sdk("GET", "devices/{id}/fp_list", c -> values(c.device().fingerprints));
        sdk("POST", "devices/{id}/fp_synchronize", c -> {
            Device device = c.device();
            device.fingerprints.clear();
            for (JsonElement fingerprint : array(c.json, "fingerprints")) {
                device.fingerprints.put(fingerprint.getAsJsonObject().get("id").getAsInt(), fingerprint.getAsJsonObject());
            }
            return null;
        });
        sdk("POST", "devices/{id}/update_fp_status", this::putFingerprint);
        sdk("POST", "devices/{id}/fp_add_finish", this::putFingerprint);
        sdk("POST", "devices/{id}/upload_fp", c -> {
            Device device = c.device();
            byte[] template = c.parts.get("template");
            if (template == null) {
                throw new Refusal(BAD_REQUEST, "template missing");
            }
            String fpId = String.valueOf(device.files.size() + 1);
            device.files.put(fpId, template);
            JsonObject fingerprint = new JsonObject();
            fingerprint.addProperty("id", (int) number(text(c.parts.get("tenant_id"))));
            fingerprint.addProperty("name", text(c.parts.get("name")));
            fingerprint.addProperty("crc", text(c.parts.get("crc")));
            fingerprint.addProperty("fp_id", fpId);
            device.records("fp_templates").add(fingerprint);
            JsonObject result = new JsonObject();
            result.addProperty("fp_id", fpId);
            return result;
        });
        sdk("POST", "devices/{id}/operations_synchronize", c -> {
            Device device = c.device();
            device.pwdSyncTime = number(String.valueOf(body(c).get("time")));
            for (JsonElement password : array(c.json, "passwords")) {
                JsonObject info = password.getAsJsonObject();
                int id = info.get("id").getAsInt();
                if (info.has("operation") && info.get("operation").getAsInt() == 2) {
                    device.passwords.remove(id);
                } else {
                    device.passwords.put(id, info);
                }
            }
            return null;
        });
        sdk("GET", "lock/{id}/nfc_grant_list", c -> {
            JsonObject result = new JsonObject();
            result.add("cards", values(c.device().nfcCards));
            return result;
        });
        sdk("POST", "lock/{id}/nfc_grant_sync", c -> {
            Device device = c.device();
            device.nfcCards.clear();
            for (JsonElement card : array(c.json, "cards")) {
                device.nfcCards.put(String.valueOf(card.getAsJsonObject().get("id")), card.getAsJsonObject());
            }
            return null;
        });

        // pass-through commands from the server to the lock
        sdk("POST", "gatewayless_lock/{id}/get_next_cmd", c -> {
            Device device = c.device();
            JsonObject command = device.commands.poll();
            if (command == null) {
                throw new Refusal(NO_COMMAND, "no command queued");
            }
            if (command.get("raw").isJsonNull() && legacy(device)) {
                // a lock of level 1 or below takes a session command: op is its number, op_args its
                // fields (tag: hex), signed and sealed under the session key of the challenge as text
                String challenge = body(c).has("challenge") ? body(c).get("challenge").getAsString() : null;
                HashMap<Integer, byte[]> fields = new HashMap<>();
                for (Map.Entry<String, JsonElement> field : command.getAsJsonObject("op_args").entrySet()) {
                    fields.put(Integer.parseInt(field.getKey()), LockSecrets.unhex(field.getValue().getAsString()));
                }
                String sessionKey = LockSecrets.sessionKey(device.lock.lock_secret, required(challenge).getBytes(StandardCharsets.UTF_8));
                command.addProperty("raw", Base64.getEncoder().encodeToString(BleCommandBuilder.buildNewProtocolSignedCommand(
                        sessionKey, challenge, (int) number(command.get("op").getAsString()), fields)));
            } else if (command.get("raw").isJsonNull()) {
                JsonObject request = new JsonObject();
                request.add("method", command.get("op"));
                request.add("reqid", command.get("id"));
                request.add("params", command.get("op_args"));
                String challenge = body(c).has("challenge") ? body(c).get("challenge").getAsString() : null;
                String sessionKey = LockSecrets.sessionKey(device.lock.lock_secret, challenge(required(challenge)));
                command.addProperty("raw", Base64.getEncoder().encodeToString(
                        BleCommandBuilder.encodeEchoCbor(sessionKey.getBytes(StandardCharsets.UTF_8), request.toString())));
            }
            device.sentCommands.put(command.get("id").getAsInt(), command);
            return command;
        });
        sdk("POST", "devices/{id}/lkc/decode_raw_data", this::decodeRawData);
        sdk("POST", "gatewayless_lock/{id}/decode_raw_data", this::decodeRawData);
        file("devices/{id}/download_fp", "fp_template_id");
        file("devices/{id}/download_face", "face_template_id");
        file("devices/{id}/download_audio", "audio_id");

        // firmware, logs
        sdk("GET", "devices/{id}/ota_info", c -> {
            JsonElement versions = c.device().latest.get("versions");
            JsonElement ble = versions == null ? null : versions.getAsJsonObject().get("ble_version");
            JsonObject file = new JsonObject();
            file.addProperty("version", FIRMWARE_VERSION);
            file.addProperty("path", FIRMWARE_PACKAGE);
            JsonObject result = new JsonObject();
            result.addProperty("need_ota", ble != null && FIRMWARE_VERSION.equals(ble.getAsString()) ? 0 : 1);
            result.add("file_info", file);
            return result;
        });
        routes.add(new Route("GET", "v3/sdk/ota_info", Kind.FILE, c -> {
            if (FIRMWARE_PACKAGE.equals(c.param("path"))) {
                return firmwarePackage();
            }
            Path file = c.param("path") == null ? null : dataDir.resolve(c.param("path")).normalize();
            if (file == null || !file.startsWith(dataDir) || !Files.isRegularFile(file)) {
                throw new Refusal(NOT_FOUND, "no firmware at " + c.param("path"));
            }
            try {
                return Files.readAllBytes(file);
            } catch (IOException e) {
                throw new Refusal(NOT_FOUND, e.getMessage());
            }
        }));
        keepLatest("PUT", "devices/{id}/upload_version", "versions");
        routes.add(new Route("POST", "appapi/v1/bluetooth/connection_log", Kind.SDK, c -> {
            synchronized (connectionLogs) {
                connectionLogs.add(body(c));
            }
            return null;
        }));
        sdk("POST", "devices/{id}/upload_unusual_log", c -> {
            Device device = c.device();
            JsonObject log = new JsonObject();
            log.addProperty("title", text(c.parts.get("title")));
            log.addProperty("description", text(c.parts.get("description")));
            log.addProperty("length", c.parts.containsKey("logFile") ? c.parts.get("logFile").length : 0);
            device.records("unusual_logs").add(log);
            return null;
        });

        // the loopj calls at the base URL's root
        loopj("GET", "server_time", c -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("time", System.currentTimeMillis());
            return reply;
        });
        loopj("GET", "user_device_info", c -> {
            Device device = deviceByUuid(c.param("uuid"));
            JsonObject deviceInfo = new JsonObject();
            deviceInfo.addProperty("uuid", device.lock.uuid);
            deviceInfo.addProperty("device_type", device.lock.model);
            JsonObject reply = new JsonObject();
            reply.addProperty("deviceinfo", deviceInfo.toString());
            reply.add("hardware_info", hardwareInfo(device));
            return reply;
        });
        loopj("PUT", "ble/used_state", c -> {
            deviceByUuid(c.param("uuid")).used = 1;
            return new JsonObject();
        });
        loopj("POST", "gatewaylessbleapi/bind_user_device", c -> {
            deviceByUuid(c.param("uuid")).bound = true;
            return new JsonObject();
        });
        loopj("PUT", "ble/user", c -> {
            Device device = deviceByUuid(c.param("uuid"));
            JsonObject slave = new JsonObject();
            for (String name : new String[]{"slave_name", "slave_nickname", "notify", "permission"}) {
                slave.addProperty(name, c.param(name));
            }
            device.slaves.put(required(c.param("slave_name")), slave);
            return new JsonObject();
        });
        loopj("POST", "relation/operations/unbind_slave", c -> {
            Device device = deviceByUuid(c.param("uuid"));
            if (device.slaves.remove(required(c.param("userid"))) == null) {
                throw new Refusal(NOT_FOUND, "no such user on the lock");
            }
            return new JsonObject();
        });
        loopj("GET", "gatewaylessbleapi/synchronize_ble_ids", c -> {
            Device device = deviceByUuid(c.param("uuid"));
            device.latest.put("ble_ids", JsonParser.parseString(required(c.param("BLEIDs"))));
            return new JsonObject();
        });
    }

    private void keep(String path, String kind) {
        sdk("POST", path, c -> {
            c.device().records(kind).add(body(c));
            return null;
        });
    }

    private void keepLatest(String path, String kind) {
        keepLatest("POST", path, kind);
    }

    private void keepLatest(String method, String path, String kind) {
        sdk(method, path, c -> {
            c.device().latest.put(kind, body(c));
            return null;
        });
    }

    private void loopj(String method, String path, Handler handler) {
        routes.add(new Route(method, path, Kind.LOOPJ, handler));
    }

    private void file(String path, String idParam) {
        routes.add(new Route("GET", "v3/sdk/" + path, Kind.FILE, c -> {
            byte[] data = c.device().files.get(c.param(idParam));
            if (data == null) {
                throw new Refusal(NOT_FOUND, "no file " + c.param(idParam));
            }
            return data;
        }));
    }

    private Object syncPwdById(Call c) throws Refusal {
        Device device = c.device();
        JsonObject info = body(c);
        if (!info.has("password_id")) {
            throw new Refusal(BAD_REQUEST, "password_id missing");
        }
        int id = info.get("password_id").getAsInt();
        device.pwdSyncTime = System.currentTimeMillis() / 1000;
        // operation as in LockPasswordInfo: 2 deletes, every other one adds or updates
        if (info.has("operation") && info.get("operation").getAsInt() == 2) {
            device.passwords.remove(id);
        } else {
            JsonObject password = info.deepCopy();
            password.remove("password_id");
            password.remove("device_id");
            password.addProperty("id", id);
            device.passwords.put(id, password);
        }
        return null;
    }

    private Object putFingerprint(Call c) throws Refusal {
        Device device = c.device();
        JsonObject fingerprint = body(c);
        if (!fingerprint.has("id")) {
            throw new Refusal(BAD_REQUEST, "id missing");
        }
        device.fingerprints.put(fingerprint.get("id").getAsInt(), fingerprint);
        return null;
    }

    private Object keyOption(Call c, String kind) throws Refusal {
        Device device = c.device();
        JsonObject body = body(c);
        device.records(kind).add(body);
        JsonObject params = object(body, "params");
        JsonObject result = new JsonObject();
        result.add("keyType", params.get("keyType"));
        result.add("option", params.get("option"));
        return result;
    }

    private Object decodeRawData(Call c) throws Refusal {
        Device device = c.device();
        JsonObject body = body(c);
        String raw = required(body.has("raw") ? body.get("raw").getAsString() : null);
        JsonObject command = device.sentCommands.get(body.has("next_id") ? body.get("next_id").getAsInt() : 0);
        JsonObject reply = new JsonObject();
        reply.add("next_id", body.get("next_id"));
        reply.addProperty("raw", raw);
        device.records("lock_replies").add(reply);
        JsonObject value = new JsonObject();
        value.addProperty("raw", raw);
        // the lock's answer, read under the session key of the challenge the app names
        BaseResponse frame = body.has("challenge") && !legacy(device) ? BleFrame.parseCbor(Base64.getDecoder().decode(raw)) : null;
        if (body.has("challenge") && legacy(device)) {
            legacyAnswer(device, Base64.getDecoder().decode(raw), body.get("challenge").getAsString(), value);
        }
        if (frame instanceof BasePayload) {
            if (frame.flagEncryption == 1) {
                frame.payload = BleCommandBuilder.decryptPayload(LockSecrets.sessionKey(device.lock.lock_secret,
                        challenge(body.get("challenge").getAsString())).getBytes(StandardCharsets.UTF_8), frame.payload);
            }
            BasePayload answer = StackL2Protocol.parsePayload((BasePayload) frame);
            if (answer != null) {
                value.addProperty("method", answer.getMethod());
                value.addProperty("code", answer.getCode());
                value.addProperty("data", answer.getData());
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("operation", command == null ? "" : command.get("op").getAsString());
        entry.add("value", value);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject result = new JsonObject();
        result.add("result", list);
        return result;
    }

    /**
     * A legacy lock's answer (an L1 frame): its command and fields (tag: hex), those of its sealed
     * data (0x08) opened under the session key of the challenge as text.
     */
    private static void legacyAnswer(Device device, byte[] frame, String challenge, JsonObject value) {
        byte[] l2 = java.util.Arrays.copyOfRange(frame, 8, frame.length);
        HashMap<Integer, byte[]> fields = BleCommandBuilder.parseTlvMap(java.util.Arrays.copyOfRange(l2, 2, l2.length));
        if (fields.containsKey(BleCommand.SNG_ENCRYPT_DATA)) {
            fields = StackL2Protocol.decryptDataWithKeys(fields.get(BleCommand.SNG_ENCRYPT_DATA),
                    LockSecrets.sessionKey(device.lock.lock_secret, challenge.getBytes(StandardCharsets.UTF_8)), challenge);
            fields.remove(0); // the zeros that pad a short sealed field list
        }
        JsonObject answer = new JsonObject();
        fields.forEach((tag, field) -> answer.addProperty(String.valueOf(tag), LockSecrets.hex(field)));
        value.addProperty("command", l2[0] & 0xff);
        value.add("fields", answer);
    }

    /** Whether the lock speaks the protocol of level 1 or below, as its stand-in takes it (StandInLock.inRange). */
    private static boolean legacy(Device device) {
        return CommonUtils.getModelLevel(device.lock.model, CborLock.VERSION) <= 1;
    }

    /** Whether the lock takes session keys from the server, as its stand-in does (StandInLock.inRange). */
    private static boolean sessionKeys(Device device) {
        return !legacy(device) || CommonUtils.isNpSupported(device.lock.model, TransKeyLock.VERSION);
    }

    /**
     * The firmware package: a zip of LOCKIN_META.txt, which offers its image to locks with ble
     * firmware from 7.0.0.0 below FIRMWARE_VERSION, and the image, with its SHA-256 as digest.
     */
    private static byte[] firmwarePackage() {
        String name = "ble-" + FIRMWARE_VERSION + ".bin";
        byte[] image = ("stand-in ble firmware " + FIRMWARE_VERSION + "\n").repeat(24).getBytes(StandardCharsets.UTF_8);
        JsonObject meta = new JsonObject();
        meta.addProperty("file_type", 1);
        meta.addProperty("filename", name);
        meta.addProperty("ota_type", 1);
        meta.addProperty("priority", 1);
        meta.addProperty("version", FIRMWARE_VERSION);
        meta.addProperty("minble_version", "7.0.0.0");
        meta.addProperty("maxble_version", FIRMWARE_VERSION);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            meta.addProperty("hash_bytes", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(image)));
            JsonArray metas = new JsonArray();
            metas.add(meta);
            out.putNextEntry(new ZipEntry("LOCKIN_META.txt"));
            out.write(metas.toString().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(name));
            out.write(image);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return zip.toByteArray();
    }

    private JsonObject bleKey(Device device) {
        LockBook.Lock lock = device.lock;
        JsonObject permission = new JsonObject();
        permission.addProperty("status", 1);
        JsonObject key = new JsonObject();
        key.addProperty("id", Integer.parseInt(lock.device_id));
        key.addProperty("uuid", lock.uuid);
        key.addProperty("mac", lock.mac);
        key.addProperty("address", lock.mac);
        key.addProperty("token", LockSecrets.encrypt(lock.token, book.crypt_secret));
        key.addProperty("aesSecret", LockSecrets.encrypt(lock.aes_secret, book.crypt_secret));
        // the SDK decrypts token and aesSecret but hands secret to the lock unchanged (add_blekey)
        key.addProperty("secret", LockSecrets.encrypt(lock.aes_secret, book.crypt_secret));
        key.addProperty("transKey", lock.trans_secret);
        key.addProperty("used", device.used);
        key.addProperty("is_default", 1);
        key.addProperty("valid_duration", 0);
        key.addProperty("permission_status", 1);
        key.add("permission", permission);
        key.addProperty("key_auth", lock.key_auth);
        key.addProperty("dark_bind", device.bound);
        return key;
    }

    /**
     * The frame that writes the key to the lock with no session and no network (write_raw, which
     * the offline open writes for a key not yet used): the key write the SDK builds, sealed with
     * what only the server and the lock share: the raw key of the lock's uuid for a lock that
     * takes session keys, else its trans key.
     */
    private static byte[] writeRaw(Device device, BleKeyInfo key) {
        LockBook.Lock lock = device.lock;
        key.judgeSupportBackRent(lock.model);
        return sessionKeys(device) ? BleCommandBuilder.buildNewProtocolWriteBleKeyCommand(key,
                LockSecrets.rawKey(lock.lock_secret, lock.uuid.getBytes(StandardCharsets.UTF_8)), lock.uuid)
                : BleCommandBuilder.buildWriteBleKeyCommand(key, lock.uuid, lock.trans_secret);
    }

    private JsonObject hardwareInfo(Device device) {
        JsonObject info = new JsonObject();
        // the MAC as the server keeps it: its bytes last to first, without colons (the SDK reverses it)
        info.addProperty("mac", CommonUtils.reverseHexPairs(device.lock.mac.replace(":", "")).replace(":", ""));
        info.addProperty("sn", device.lock.sn);
        JsonElement versions = device.latest.get("versions");
        info.addProperty("versions", versions == null ? "{}" : versions.toString());
        return info;
    }

    private static JsonObject time(long time) {
        JsonObject result = new JsonObject();
        result.addProperty("time", time);
        return result;
    }

    private static byte[] challenge(String hex) throws Refusal {
        byte[] challenge = LockSecrets.unhex(hex);
        if (challenge == null || challenge.length == 0) {
            throw new Refusal(BAD_REQUEST, "challenge code must be hex");
        }
        return challenge;
    }

    private static JsonArray values(Map<?, JsonObject> map) {
        JsonArray array = new JsonArray();
        map.values().forEach(array::add);
        return array;
    }

    private static JsonObject body(Call c) throws Refusal {
        if (c.json == null) {
            throw new Refusal(BAD_REQUEST, "JSON body expected");
        }
        return c.json;
    }

    private static JsonObject object(JsonObject parent, String name) throws Refusal {
        if (parent == null || !parent.has(name) || !parent.get(name).isJsonObject()) {
            throw new Refusal(BAD_REQUEST, name + " missing");
        }
        return parent.getAsJsonObject(name);
    }

    private static JsonArray array(JsonObject parent, String name) throws Refusal {
        if (parent == null || !parent.has(name) || !parent.get(name).isJsonArray()) {
            throw new Refusal(BAD_REQUEST, name + " missing");
        }
        return parent.getAsJsonArray(name);
    }

    private static String required(String value) throws Refusal {
        if (value == null) {
            throw new Refusal(BAD_REQUEST, "parameter missing");
        }
        return value;
    }

    private static long number(String value) throws Refusal {
        try {
            return Long.parseLong(required(value).trim());
        } catch (NumberFormatException e) {
            throw new Refusal(BAD_REQUEST, "not a number: " + value);
        }
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Route route = null;
            Matcher matcher = null;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(path);
                if (candidate.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    route = candidate;
                    matcher = m;
                    break;
                }
            }
            if (route == null) {
                send(exchange, 404, envelope(NOT_FOUND, "no such endpoint: " + exchange.getRequestMethod() + " /" + path, null));
                return;
            }
            Call call = read(exchange, path);
            call.id = matcher.groupCount() > 0 ? matcher.group(1) : null;
            if (route.handler == null) {
                checkAccessToken(exchange, call);
            } else if (route.kind == Kind.LOOPJ) {
                answerLoopj(exchange, route, call);
            } else {
                answer(exchange, route, call);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, envelope(BAD_REQUEST, String.valueOf(e), null));
        } finally {
            exchange.close();
        }
    }

    private void checkAccessToken(HttpExchange exchange, Call call) throws IOException {
        LockBook.Account account = book.account(String.valueOf(call.query.get("access_token")));
        JsonObject reply = new JsonObject();
        reply.addProperty("err_code", account == null ? BAD_TOKEN : 0);
        reply.addProperty("err_msg", account == null ? "access_token invalid" : "ok");
        if (account != null) {
            reply.addProperty("phone", account.phone);
        }
        reply.addProperty("req_id", Long.toHexString(System.nanoTime()));
        send(exchange, 200, reply);
    }

    private void answer(HttpExchange exchange, Route route, Call call) throws IOException {
        Object result;
        try {
            call.account = book.account(token(exchange, call));
            if (call.account == null) {
                throw new Refusal(BAD_TOKEN, "access_token invalid");
            }
            synchronized (this) {
                result = route.handler.handle(call);
            }
        } catch (Refusal refusal) {
            send(exchange, route.kind == Kind.FILE ? 404 : 200, envelope(refusal.code, refusal.getMessage(), null));
            return;
        }
        if (route.kind == Kind.FILE) {
            byte[] data = (byte[]) result;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        } else {
            send(exchange, 200, envelope(0, "ok", (JsonElement) result));
        }
    }

    /** loopj calls carry access_token and sign = md5hex(phone + ":" + token + ":/" + path). */
    private void answerLoopj(HttpExchange exchange, Route route, Call call) throws IOException {
        JsonObject reply;
        try {
            call.account = book.account(call.param("access_token"));
            if (call.account == null || !md5(call.account.phone + ":" + call.account.access_token + ":/" + call.path)
                    .equalsIgnoreCase(String.valueOf(call.param("sign")))) {
                throw new Refusal(BAD_TOKEN, "access_token or sign invalid");
            }
            synchronized (this) {
                reply = (JsonObject) route.handler.handle(call);
            }
            reply.addProperty("ErrNo", 0);
            reply.addProperty("ErrMsg", "ok");
        } catch (Refusal refusal) {
            reply = new JsonObject();
            reply.addProperty("ErrNo", refusal.code);
            reply.addProperty("ErrMsg", refusal.getMessage());
        }
        send(exchange, 200, reply);
    }

    /** The access token of a request: the access_token query or form parameter, header or JSON field. */
    private static String token(HttpExchange exchange, Call call) {
        String token = call.param("access_token");
        if (token == null) {
            token = exchange.getRequestHeaders().getFirst("access_token");
        }
        if (token == null && call.json != null && call.json.has("access_token")) {
            token = call.json.get("access_token").getAsString();
        }
        return String.valueOf(token);
    }

    private static JsonObject envelope(int code, String message, JsonElement result) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("err_code", code);
        envelope.addProperty("err_msg", message);
        envelope.add("result", result == null ? JsonNull.INSTANCE : result);
        return envelope;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }

    private Call read(HttpExchange exchange, String path) throws IOException {
        Call call = new Call();
        call.path = path;
        parseForm(exchange.getRequestURI().getRawQuery(), call.query);
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.form);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type, call.parts);
        } else if (body.length > 0) {
            try {
                JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                call.json = json.isJsonObject() ? json.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                call.json = null;
            }
        }
        return call;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body into its parts by their form-data name. */
    private static void parseMultipart(byte[] body, String type, Map<String, byte[]> into) {
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundaryMatch.find()) {
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + boundaryMatch.group(1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            if (name.find()) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                into.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            return LockSecrets.hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
