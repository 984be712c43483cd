/*
 * Runs ApiRequests.fetchDefaultValue against a JDK HttpServer that answers /v3/sdk/crypt_secret
 * with a chosen status and body, and records which NetCallback channel fired as "channel code
 * msg". fetch builds a fresh server for each given body and repoints ApiConfig at it. It then
 * polls while idling the Robolectric main looper, so callbacks posted to that looper can run. The
 * last case stops the server to show how a failed connection is reported.
 */
package com.norbetro.ydbleapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norbetro.ydbleapi.httpclient.ApiConfig;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.PreferenceHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * handleResponse's channels, through the crypt_secret call.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {

    private HttpServer server;
    /**
     * Written by whichever callback fires and polled by fetch; reset to null before each request
     * so an earlier reply is never read.
     */
    private String reply;

    @Before
    public void setUp() {
        // The session's preferences, where the requests look for the access token.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void resultAndErrorsReachTheirChannels() throws Exception {
        assertEquals("success passphrase", fetch(200, "{\"err_code\":0,\"err_msg\":\"\",\"result\":\"passphrase\"}"));
        assertEquals("error 4002 no device", fetch(200, "{\"err_code\":4002,\"err_msg\":\"no device\"}"));
        // A non-2xx reply hands on the code of its JSON body with the whole body as the message.
        assertEquals("error 401 {\"err_code\":401,\"err_msg\":\"expired\"}", fetch(401, "{\"err_code\":401,\"err_msg\":\"expired\"}"));
        // A body that is not JSON gives code -1 with "Json parse error", whatever the HTTP status.
        assertEquals("error -1 Json parse error", fetch(502, "Bad Gateway"));
        // With the server stopped, the next request cannot connect and is expected on onWrong with
        // code -1.
        server.stop(0);
        assertTrue(fetch(0, null).startsWith("wrong -1 "));
    }

    private String fetch(int status, String body) throws Exception {
        // A null body starts no server, so the request goes to the last URL given to ApiConfig.
        if (body != null) {
            if (server != null) {
                server.stop(0);
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/v3/sdk/crypt_secret", exchange -> {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent as the content length, so the client reads a
                // complete body.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            ApiConfig.setUrls("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
        }
        reply = null;
        ApiRequests.fetchDefaultValue(new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String result) {
                reply = "success " + result;
            }

            @Override
            public void onError(int code, String msg) {
                reply = "error " + code + " " + msg;
            }

            @Override
            public void onWrong(int code, String msg) {
                reply = "wrong " + code + " " + msg;
            }
        });
        // Ten-second deadline; each pass sleeps 10 ms and then idles the main looper so a posted
        // callback can set reply.
        long end = System.currentTimeMillis() + 10000;
        while (reply == null) {
            assertTrue("no reply in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }
}
