package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.norbetro.ydbleapi.manager.GattLock.await;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.BleFrame;
import com.norbetro.ydbleapi.response.BaseResponse;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.PreferenceHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A job through CommandSender on Robolectric's Bluetooth: the scan finds the lock by its MAC, the
 * GATT link and service discovery come up, each request goes out in chunks of the MTU, and the
 * lock's replies reach the waiting callback. A loopback server hands out the session key.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandSenderTest {

    private static final String MAC = "C0:11:22:33:44:55";
    private static final String DEVICE_ID = "1001";
    private static final String SESSION_KEY = "session-key-16ch";
    private static final byte[] AES_KEY = "aes-key-16-bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CHALLENGE = {0x12, 0x34, 0x56, 0x78};

    private Context context;
    private HttpServer server;
    private final List<String> sessionKeyQueries = new ArrayList<>();
    private final FakeLock lock = new FakeLock();
    private Object[] success;
    private String error;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{CommandSender.class, BleApiManager.class, PreferenceHelper.class, DeviceInfoManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = "{\"err_code\":404,\"err_msg\":\"no such endpoint\"}";
            if (exchange.getRequestURI().getPath().equals("/v3/sdk/devices/" + DEVICE_ID + "/lkc/session_key")) {
                sessionKeyQueries.add(exchange.getRequestURI().getQuery());
                body = "{\"err_code\":0,\"err_msg\":\"\",\"result\":{\"session_key\":\"" + SESSION_KEY
                        + "\",\"aes_key\":\"" + Base64.encodeToString(AES_KEY, Base64.NO_WRAP) + "\",\"permission\":1}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        BleApiManager.getInstance().setYDAppMark("mark", url, url);
        // The token counts from this call on; the server's verdict on it plays no part here.
        BleApiManager.getInstance().setAccessToken(context, "token", new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void cancelAddingACardFindsTheLockByMacAndHandsItsReplyToTheCallback() throws Exception {
        CommandSender sender = CommandSender.getInstance();
        assertEquals(0, sender.addLock(context, "0123456789abcdef", MAC, DEVICE_ID, "DSL-T1", "1.0"));
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setGattConnectionInterceptor(lock::plugInto);
        BluetoothDevice stranger = adapter.getRemoteDevice("C0:11:22:33:44:66");
        shadowOf(stranger).setName("DingDing");

        sender.setLockAdmin(context, MAC, "0123456789abcdef", callback());
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(stranger, -40, new byte[0]);
        scan.onLeScan(device, -70, new byte[0]);
        await(() -> lock.gatt != null);
        assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // No key yet: the challenge goes out plain, 20 bytes a write at the lock's default MTU.
        JsonNode challenge = lock.awaitRequest(null);
        assertEquals("get_challengekey", challenge.get("method").asText());
        assertTrue(lock.chunks.size() > 1);
        for (byte[] chunk : lock.chunks) {
            assertTrue(chunk.length <= 20);
        }
        lock.reply(null, "get_challengekey", challenge, "{\"challengekey\":\"" + Base64.encodeToString(CHALLENGE, Base64.NO_WRAP) + "\"}");

        // The server's session key for that challenge goes to the lock under the server's AES key.
        JsonNode setKey = lock.awaitRequest(AES_KEY);
        assertTrue(sessionKeyQueries.get(0).startsWith("challenge_code=" + HexUtil.toHex(CHALLENGE)));
        assertEquals("set_sessionkey", setKey.get("method").asText());
        assertArrayEquals(SESSION_KEY.getBytes(StandardCharsets.UTF_8), Base64.decode(setKey.get("params").get("sessionkey").asText(), Base64.DEFAULT));
        lock.reply(AES_KEY, "set_sessionkey", setKey, "{}");

        JsonNode cancel = lock.awaitRequest(SESSION_KEY.getBytes(StandardCharsets.UTF_8));
        assertEquals("cancel_nfc", cancel.get("method").asText());
        lock.reply(SESSION_KEY.getBytes(StandardCharsets.UTF_8), "cancel_nfc", cancel, "{}");
        await(() -> success != null || error != null);
        assertEquals(null, error);
        assertEquals(6066, success[0]);
    }

    private YDBleCallback.GeneralCallback callback() {
        return new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                success = params;
            }

            @Override
            public void onError(int code, String msg) {
                error = code + " " + msg;
            }
        };
    }

    /** The lock's side, granting only the default 23-byte MTU. */
    private static class FakeLock extends GattLock {
        FakeLock() {
            super("00005000-0000-6b63-6f6c-2e6b636f6f6c", "00000002-0000-6b63-6f6c-2e6b636f6f6c",
                    "00000003-0000-6b63-6f6c-2e6b636f6f6c");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            sdk.onMtuChanged(gatt, 23, status);
        }

        /** Waits for a whole request frame and returns its JSON, decrypted with key if encrypted. */
        JsonNode awaitRequest(byte[] key) throws Exception {
            BaseResponse[] frame = new BaseResponse[1];
            await(() -> (frame[0] = BleFrame.parseCbor(received.toByteArray())) != null);
            received.reset();
            byte[] payload = frame[0].payload;
            if (frame[0].flagEncryption == 1) {
                payload = BleCommandBuilder.encryptPayload(key, payload);
            }
            return new ObjectMapper(new CBORFactory()).readTree(payload);
        }

        void reply(byte[] key, String method, JsonNode request, String data) {
            String json = "{\"method\":\"" + method + "\",\"reqid\":" + request.get("reqid").asInt()
                    + ",\"code\":0,\"data\":" + new com.google.gson.Gson().toJson(data) + "}";
            chunks.clear();
            notify(BleCommandBuilder.encodeEchoCbor(key, json));
        }
    }
}
