package locks;

import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.BleFrame;
import com.norbetro.ydbleapi.response.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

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

    public CborLock(LockBook.Lock record) {
        super(record);
        keys.put(Integer.parseInt(record.device_id), record.token);
        wifi.put("config_valid", false);
    }

    @Override
    public String name() {
        return "DingDing";
    }

    @Override
    public UUID writeCharacteristic() {
        return UUID.fromString("00000002-0000-6b63-6f6c-2e6b636f6f6c");
    }

    @Override
    public UUID notifyCharacteristic() {
        return UUID.fromString("00000003-0000-6b63-6f6c-2e6b636f6f6c");
    }

    @Override
    protected UUID service() {
        return UUID.fromString("00005000-0000-6b63-6f6c-2e6b636f6f6c");
    }

    @Override
    protected UUID batteryService() {
        return UUID.fromString("00004000-0000-6b63-6f6c-2e6b636f6f6c");
    }

    @Override
    protected UUID batteryLevel() {
        return UUID.fromString("00002a19-0000-6b63-6f6c-2e6b636f6f6c");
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
            JsonNode request = CBOR.readTree(key == null ? frame.payload : BleCommandBuilder.encryptPayload(key, frame.payload));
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
        ObjectNode reply = JSON.createObjectNode();
        reply.put("method", method);
        reply.put("reqid", request.path("reqid").asInt());
        reply.put("code", code);
        reply.put("data", data.toString());
        send(BleCommandBuilder.encodeEchoCbor(key, reply.toString()));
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
                data.put("ble_version", VERSION);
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
                return 0;
            default:
                return UNSUPPORTED;
        }
    }
}
