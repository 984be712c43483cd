package locks;

import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.BleFrame;
import com.norbetro.ydbleapi.response.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import lockserver.LockBook;
import lockserver.LockSecrets;

/**
 * Stands in for a lock of protocol level above 1, the kind CommandSender talks to (a lock can't be
 * had): CBOR frames of JSON requests {method, reqid, params} answered with {method, reqid, code,
 * data}. A session starts with get_challengekey (plain), then set_sessionkey under the aes_key the
 * lock server derives for the challenge, then every request under the session key it derives
 * (LockSecrets), so the keys the server stand-in hands out open this lock's sessions.
 */
public class CborLock extends StandInLock {

    /** The firmware version the lock reports. */
    public static final String VERSION = "7.1.0.0";
    /** The error code a lock answers for a request it can't serve. */
    static final int UNSUPPORTED = 16385;
    /** The error code a lock answers for a session or ble key that isn't one it holds. */
    static final int BAD_KEY = 16409;
    /** The error code a lock answers for a ble key it holds already. */
    static final int KEY_EXISTS = 16402;
    /** The error code a lock answers for a key id it doesn't hold. */
    static final int INVALID_ID = 0x4014;
    /** The error code a lock answers for a password id it holds already. */
    static final int PWD_EXISTS = 0x401A;
    /** The error code a lock answers for a password id it doesn't hold. */
    static final int INVALID_PWD_ID = 0x401B;
    /** The error code a lock answers for parameters it can't take. */
    static final int BAD_PARAMS = 0x0002;
    /** Rows of a key list a sync_key_list package carries. */
    static final int LIST_PAGE = 2;
    /** Records a get_event page carries at most; a shorter page is the last. */
    static final int EVENT_PAGE = 20;
    /** Bytes of firmware the lock takes per ota_update. */
    static final int OTA_CHUNK = 128;

    private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] challenge;
    private byte[] sessionKey;
    /** Its ble keys: key id to token; the key of its record is there from the start. */
    private final Map<Integer, String> keys = new HashMap<>();
    private final ObjectNode wifi = JSON.createObjectNode();
    private long clockOffset;
    /** The keys it holds by key type (pwd, fp, face, nfc, black_nfc): key id to what it was given. */
    private final Map<String, Map<Integer, JsonNode>> held = new HashMap<>();
    /** Its open-door events: hex records, type in the first byte, time in the last four. */
    private final List<String> events = new ArrayList<>();
    private JsonNode netLink = JSON.createArrayNode();
    private final ObjectNode devInfo = JSON.createObjectNode();
    private final ObjectNode roomInfo = JSON.createObjectNode();
    private String firmware = VERSION;
    /** The firmware image being taken in: its check values from ota_ready and ota_start, its bytes. */
    private JsonNode otaReady;
    private JsonNode otaStart;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    public CborLock(LockBook.Lock record) {
        super(record, Constants.LDMS_UUID_STR, Constants.LDMS_TX_UUID_STR, Constants.LDMS_RX_UUID_STR,
                Constants.BATTERY_SERVICE_UUID_STR_NEW, Constants.BATTERY_CHARACTERISTIC_UUID_STR_NEW);
        keys.put(Integer.parseInt(record.device_id), record.token);
        wifi.put("config_valid", false);
    }

    @Override
    public void connected(Consumer<byte[]> notifier, Runnable hangUp) {
        super.connected(notifier, hangUp);
        received.reset();
        challenge = null;
        sessionKey = null;
    }

    /** Gathers the chunks of a frame; a whole one is answered, one of another protocol ends the link. */
    @Override
    public void written(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        if ((received.toByteArray()[0] & 0xff) != 0x1D) {
            received.reset();
            hangUp();
            return;
        }
        BaseResponse frame = BleFrame.parseCbor(received.toByteArray());
        if (frame == null) {
            return;
        }
        received.reset();
        byte[] key = frame.flagEncryption == 0 ? null : sessionKey != null ? sessionKey
                : challenge != null ? LockSecrets.aesKey(record.lock_secret, challenge) : null;
        try {
            JsonNode request = CBOR.readTree(key == null ? frame.payload : BleCommandBuilder.decryptPayload(key, frame.payload));
            answer(key, request);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(byte[] key, JsonNode request) throws IOException {
        String method = request.path("method").asText();
        JsonNode params = request.path("params");
        ObjectNode data = JSON.createObjectNode();
        int code = 0;
        if (method.equals("get_challengekey")) {
            challenge = new byte[8];
            RANDOM.nextBytes(challenge);
            sessionKey = null;
            data.put("challengekey", Base64.encodeToString(challenge, Base64.NO_WRAP));
        } else if (key == null) {
            // no session: a lock takes nothing but the challenge request in plain
            code = BAD_KEY;
        } else if (method.equals("set_sessionkey")) {
            byte[] offered = Base64.decode(params.path("sessionkey").asText(), Base64.DEFAULT);
            String expected = LockSecrets.sessionKey(record.lock_secret, challenge);
            if (new String(offered, StandardCharsets.UTF_8).equals(expected)) {
                sessionKey = expected.getBytes(StandardCharsets.UTF_8);
            } else {
                code = BAD_KEY;
            }
        } else {
            code = serve(method, params, data);
        }
        // a key list goes in packages, one frame each; events go as a JSON array of records
        List<JsonNode> answers = code == 0 && method.equals("sync_key_list") ? new ArrayList<>(keyList(params.path("keyType").asText()))
                : List.of(method.equals("get_event") && code == 0 ? data.get("events") : data);
        for (JsonNode answer : answers) {
            ObjectNode reply = JSON.createObjectNode();
            reply.put("method", method);
            reply.put("reqid", request.path("reqid").asInt());
            reply.put("code", code);
            reply.put("data", answer.toString());
            send(BleCommandBuilder.encodeEchoCbor(key, reply.toString()));
        }
    }

    /** Serves one request of a session: fills data and gives the code. */
    private int serve(String method, JsonNode params, ObjectNode data) {
        switch (method) {
            case "get_net_info":
                data.set("wifi_config", wifi);
                return 0;
            case "config_wifi":
                wifi.put("wifi_ssid", new String(Base64.decode(params.path("ssid").asText(), Base64.DEFAULT), StandardCharsets.UTF_8));
                wifi.put("wifi_static_ip", params.path("wifi_static_ip").asBoolean());
                for (String field : new String[]{"wifi_ip", "wifi_mask", "wifi_gate", "wifi_dns"}) {
                    wifi.put(field, params.path(field).asText());
                }
                wifi.put("config_valid", true);
                return 0;
            case "cancel_nfc":
                return 0;
            case "get_battery":
                data.put("batery_type", 1);
                data.put("dry_batt_insert", true);
                data.put("dry_batt_percentage", battery);
                data.put("dry_batt_voltage", 4800 + battery * 12);
                return 0;
            case "synctime":
                if (!params.has("time")) {
                    return UNSUPPORTED;
                }
                clockOffset = params.path("time").asLong() * 1000 - System.currentTimeMillis();
                return 0;
            case "set_lock_props":
                return params.has("is_ble_long_Connect_enable") ? 0 : UNSUPPORTED;
            case "get_dev_info":
                data.put("sn", record.sn);
                data.put("model", record.model);
                data.put("ble_mac", record.mac);
                data.put("hardware_version", "1.0");
                data.put("mcu_version", "1.2.0");
                data.put("ble_version", firmware);
                data.put("protocol_version", "2");
                data.put("has_super", 0);
                return 0;
            case "add_blekey":
                int keyId = params.path("keyId").asInt();
                if (keys.containsKey(keyId)) {
                    return KEY_EXISTS;
                }
                keys.put(keyId, new String(Base64.decode(params.path("token").asText(), Base64.DEFAULT), StandardCharsets.UTF_8));
                return 0;
            case "blekey_open_lock":
                String token = keys.get(params.path("keyId").asInt());
                if (token == null || !params.path("token").asText().equals(BleCommandBuilder.deriveNewProtocolBlekey(token.substring(16)))) {
                    return BAD_KEY;
                }
                events.add(String.format("01%04X%08X", params.path("keyId").asInt(), now()));
                return 0;
            case "delete_blekey":
                keyId = params.path("keyId").asInt();
                if (keys.remove(keyId) == null) {
                    return INVALID_ID;
                }
                data.put("keyId", keyId);
                return 0;
            case "add_pwd":
                if (held("pwd").containsKey(params.path("keyId").asInt())) {
                    return PWD_EXISTS;
                }
                return put("pwd", params, data);
            case "update_pwd":
                if (!held("pwd").containsKey(params.path("keyId").asInt())) {
                    return INVALID_PWD_ID;
                }
                ((ObjectNode) held("pwd").get(params.path("keyId").asInt())).setAll((ObjectNode) params);
                data.put("keyId", params.path("keyId").asInt());
                return 0;
            case "delete_pwd":
                if (held("pwd").remove(params.path("keyId").asInt()) == null) {
                    return INVALID_PWD_ID;
                }
                data.put("keyId", params.path("keyId").asInt());
                return 0;
            case "add_fp":
            case "add_face":
            case "add_nfc":
                String type = method.substring(4);
                if (held(type).containsKey(params.path("keyId").asInt())) {
                    return KEY_EXISTS;
                }
                return put(type, params, data);
            case "batch_opt_key":
                return batch(params);
            case "sync_key_list":
                data.put("keyType", params.path("keyType").asText());
                return params.path("keyType").asText().isEmpty() ? BAD_PARAMS : 0;
            case "get_event":
                ArrayNode page = data.arrayNode();
                for (String event : events) {
                    if (page.size() < EVENT_PAGE && Long.parseLong(event.substring(event.length() - 8), 16) > params.path("aftertime").asLong()) {
                        page.add(event);
                    }
                }
                data.set("events", page);
                return 0;
            case "set_net_link_info":
                if (!params.path("net_link_info").isArray()) {
                    return BAD_PARAMS;
                }
                netLink = params.path("net_link_info");
                return 0;
            case "get_dev_server":
                data.set("net_link_info", netLink);
                return 0;
            case "set_dev_info":
                if (!params.hasNonNull("uuid") || !params.hasNonNull("pwdseed")) {
                    return BAD_PARAMS;
                }
                devInfo.setAll((ObjectNode) params);
                return 0;
            case "set_room_info":
                if (!params.hasNonNull("roomInfo")) {
                    return BAD_PARAMS;
                }
                roomInfo.setAll((ObjectNode) params);
                return 0;
            case "get_bind_state":
                data.put("bind_state", devInfo.has("uuid") && roomInfo.has("roomInfo") ? 1 : 0);
                return 0;
            case "ota_query":
                return 0;
            case "ota_ready":
                otaReady = params;
                otaStart = null;
                data.put("type", params.path("type").asInt());
                return 0;
            case "ota_start":
                if (otaReady == null || params.path("type").asInt() != otaReady.path("type").asInt() || params.path("length").asInt() <= 0) {
                    return BAD_PARAMS;
                }
                otaStart = params;
                image.reset();
                window(data);
                return 0;
            case "ota_update":
                return update(params, data);
            case "ota_end":
            case "ota_quit":
                otaReady = null;
                return 0;
            default:
                return UNSUPPORTED;
        }
    }

    /** The keys of a type it holds. */
    private Map<Integer, JsonNode> held(String type) {
        return held.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    private int put(String type, JsonNode params, ObjectNode data) {
        if (!params.has("keyId")) {
            return BAD_PARAMS;
        }
        held(type).put(params.path("keyId").asInt(), params.deepCopy());
        data.put("keyId", params.path("keyId").asInt());
        return 0;
    }

    /** batch_opt_key: deletes the listed keys of a type, or adds or updates them with the given settings. */
    private int batch(JsonNode params) {
        String type = params.path("keyType").asText();
        String option = params.path("option").asText();
        if (type.equals("blekey") && !option.equals("del")) {
            // a ble key comes with its token, which only add_blekey carries
            return UNSUPPORTED;
        }
        Map<Integer, ?> of = type.equals("blekey") ? keys : held(type);
        for (JsonNode id : params.path("keyIdList")) {
            if (!option.equals("add") && !of.containsKey(id.asInt())) {
                return INVALID_ID;
            }
        }
        for (JsonNode id : params.path("keyIdList")) {
            if (option.equals("del")) {
                of.remove(id.asInt());
            } else {
                ObjectNode key = ((ObjectNode) params.deepCopy()).put("keyId", id.asInt());
                key.remove("keyIdList");
                held(type).put(id.asInt(), key);
            }
        }
        return 0;
    }

    /** The packages of a sync_key_list: "total-current" and rows of key id, begin and end, texts for cards. */
    private List<ObjectNode> keyList(String type) {
        List<ObjectNode> packages = new ArrayList<>();
        List<JsonNode> keysHeld = new ArrayList<>(held(type).values());
        int total = (keysHeld.size() + LIST_PAGE - 1) / LIST_PAGE;
        for (int i = 0; i == 0 || i < total; i++) {
            ObjectNode data = JSON.createObjectNode();
            data.put("keyType", type);
            data.put("packageInfo", total + "-" + (i + 1));
            ArrayNode list = data.putArray("list");
            for (JsonNode key : keysHeld.subList(Math.min(i * LIST_PAGE, keysHeld.size()), Math.min((i + 1) * LIST_PAGE, keysHeld.size()))) {
                ArrayNode row = list.addArray();
                for (long value : new long[]{key.path("keyId").asLong(), key.path("permission").path("begin").asLong(), key.path("permission").path("end").asLong()}) {
                    if (type.endsWith("nfc")) {
                        row.add(String.valueOf(value));
                    } else {
                        row.add(value);
                    }
                }
            }
            packages.add(data);
        }
        return packages;
    }

    /** The lock's clock in seconds. */
    private long now() {
        return (System.currentTimeMillis() + clockOffset) / 1000;
    }

    /** Where the image goes on: offset, bytes per ota_update, and one ota_update before the next answer. */
    private void window(ObjectNode data) {
        data.put("offset", image.size());
        data.put("length", OTA_CHUNK);
        data.put("count", 1);
    }

    /**
     * ota_update: takes a piece of the image at the offset it expects; with the whole image in, it
     * checks its length, CRC, MD5 and digest against ota_start and ota_ready and, if they hold, runs
     * the new firmware (status 4), or refuses it.
     */
    private int update(JsonNode params, ObjectNode data) {
        byte[] piece = Base64.decode(params.path("data").asText(), Base64.DEFAULT);
        if (otaStart == null || params.path("offset").asInt() != image.size() || piece.length != params.path("length").asInt()
                || image.size() + piece.length > otaStart.path("length").asInt()) {
            return BAD_PARAMS;
        }
        image.write(piece, 0, piece.length);
        window(data);
        if (image.size() < otaStart.path("length").asInt()) {
            return 0;
        }
        byte[] whole = image.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(whole);
        try {
            String md5 = LockSecrets.hex(MessageDigest.getInstance("MD5").digest(whole));
            String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(whole), Base64.NO_WRAP);
            if ((int) crc.getValue() != otaStart.path("crc").asInt()
                    || !md5.equalsIgnoreCase(new String(Base64.decode(otaReady.path("md5").asText(), Base64.DEFAULT), StandardCharsets.UTF_8))
                    || !digest.equals(otaReady.path("digest").asText())) {
                return BAD_PARAMS;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        firmware = otaStart.path("version").asText();
        otaStart = null;
        otaReady = null;
        data.put("status", 4);
        return 0;
    }
}
