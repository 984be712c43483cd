/*
 * Exercises BleApiManager's account flow against JDK HttpServers that log every path and query
 * they receive. check_access_token returns the phone for token "good" and err 10001 for any other
 * token; crypt_secret returns a passphrase. setUp resets the singletons and points the app mark at
 * the first server. Tests then set a token and wait, and check the stored preferences, the
 * per-phone key cache file, which server is asked after setYDAppMark changes, and the log file
 * written while logging is on. The callbacks write success or error, and await polls them while
 * idling the main looper.
 */
package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.util.PreferenceHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account calls against a loopback server that knows one token, "good", of phone 13800000000.
 */
@RunWith(RobolectricTestRunner.class)
public class BleApiManagerTest {

    private static final String PHONE = "13800000000";

    /**
     * Every server started by startServer, so tearDown can stop them all.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private Context context;
    /**
     * Requests received by the first server, the one setUp names in setYDAppMark.
     */
    private List<String> requests;
    private Object[] success;
    private String error;

    private final YDBleCallback.GeneralCallback callback = new YDBleCallback.GeneralCallback() {
        @Override
        public void onSuccess(Object... params) {
            success = params;
        }

        @Override
        public void onError(int code, String msg) {
            error = code + " " + msg;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The managers are process-wide singletons; each test starts from a fresh app.
        for (Class<?> c : new Class<?>[]{BleApiManager.class, PreferenceHelper.class, DeviceInfoManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        requests = startServer();
        // Both URLs go to the first server.
        BleApiManager.getInstance().setYDAppMark("mark", url(servers.get(0)), url(servers.get(0)));
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void goodTokenIsStoredWithItsPhoneAndDelAccessTokenDropsIt() throws Exception {
        BleApiManager manager = BleApiManager.getInstance();
        manager.setAccessToken(context, "good", callback);
        awaitReply();

        assertEquals(PHONE, success[0]);
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        // A known token is stored in preferences together with the phone the server returned and
        // the app mark.
        assertEquals("good", prefs.getValue("access_token", ""));
        assertEquals(PHONE, prefs.getValue("phone_number", ""));
        assertEquals("mark", prefs.getValue("app_mark", ""));
        // Then the AES passphrase is fetched, with the session's token on the request.
        await(() -> requests.contains("/v3/sdk/crypt_secret?access_token=good"));
        // The phone names the key cache file.
        BleKeyInfo key = new BleKeyInfo();
        key.setUuid("0123456789AB");
        key.setToken("token");
        // The key is saved under the current phone, so the cache file is named phone plus
        // "blekey.data".
        DeviceInfoManager.getInstance(context).saveBleKey(key);
        assertTrue(context.getFileStreamPath(PHONE + "blekey.data").exists());
        // A new start that first removes another lock's key keeps this one; another account has none.
        Field instance = DeviceInfoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DeviceInfoManager keys = DeviceInfoManager.getInstance(context);
        // Removing a key for a uuid that was never saved must leave the saved key in place.
        keys.removeBleKey("BA9876543210");
        assertNotNull(keys.getBleKeyByUuid("0123456789AB"));
        // Switching the file key to another phone reads a different cache, where this uuid does
        // not exist.
        keys.setFileKey("13900000000");
        assertNull(keys.getBleKeyByUuid("0123456789AB"));

        // delAccessToken clears the token to "" but keeps the phone number.
        manager.delAccessToken(context);
        assertEquals("", manager.getAccessToken());
        assertEquals(PHONE, manager.getPhoneNumber());
    }

    @Test
    public void refusedTokenReachesOnErrorWithTheServersCode() throws Exception {
        BleApiManager.getInstance().setAccessToken(context, "stale", callback);
        awaitReply();

        assertEquals("10001 token invalid", error);
        // A refused token is never stored.
        assertEquals("", PreferenceHelper.getInstance(context).getValue("access_token", ""));
        // After a refusal the passphrase is never requested.
        assertFalse(requests.contains("/v3/sdk/crypt_secret?access_token=stale"));
    }

    @Test
    public void requestsGoToTheServerSetYDAppMarkNamesLast() throws Exception {
        BleApiManager manager = BleApiManager.getInstance();
        manager.setAccessToken(context, "good", callback);
        awaitReply();
        List<String> other = startServer();

        manager.setYDAppMark("mark2", url(servers.get(1)), url(servers.get(1)));
        // Only success is cleared because the first call succeeded, so error is still null and
        // awaitReply waits for the new reply.
        success = null;
        manager.setAccessToken(context, "good", callback);
        awaitReply();

        // After setYDAppMark, the check goes only to the second server; the first one still holds
        // just its single earlier check.
        assertTrue(other.contains("/v3/sdk/check_access_token?access_token=good"));
        assertEquals(1, Collections.frequency(requests, "/v3/sdk/check_access_token?access_token=good"));
        assertEquals("mark2", PreferenceHelper.getInstance(context).getValue("app_mark", ""));
    }

    @Test
    public void logSwitchesWriteTheSessionToTheLogFolder() throws Exception {
        BleApiManager manager = BleApiManager.getInstance();
        manager.setLogCat(true);
        manager.setLog(true);
        manager.setAccessToken(context, "good", callback);
        awaitReply();

        // The log folder is "YDASDKLog" under the app's external files directory, and the session
        // must leave exactly one file there.
        File[] logs = new File(context.getExternalFilesDir(null), "YDASDKLog").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("check_access_token"));
        manager.setLog(false);
    }

    /**
     * Starts a server that answers check_access_token and crypt_secret and returns the paths
     * (with queries) it receives.
     */
    private List<String> startServer() throws Exception {
        // Synchronized because the handler adds entries on the server's thread while the test
        // thread reads the list.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            // A request without a query is recorded as "path?null".
            received.add(path + "?" + query);
            String body;
            if (path.equals("/v3/sdk/check_access_token")) {
                body = "access_token=good".equals(query)
                        ? "{\"err_code\":0,\"err_msg\":\"\",\"phone\":\"" + PHONE + "\"}"
                        : "{\"err_code\":10001,\"err_msg\":\"token invalid\"}";
            } else if (path.equals("/v3/sdk/crypt_secret")) {
                body = "{\"err_code\":0,\"err_msg\":\"\",\"result\":\"passphrase\"}";
            } else {
                // Unknown paths get a 404 code inside the JSON body.
                body = "{\"err_code\":404,\"err_msg\":\"no such endpoint\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The HTTP status is always 200, so every refusal is carried only by err_code in the
            // body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        return received;
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void awaitReply() throws InterruptedException {
        await(() -> success != null || error != null);
    }

    /**
     * Polls until done holds or ten seconds pass, sleeping 10 ms and idling the main looper on
     * each pass.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no reply in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
