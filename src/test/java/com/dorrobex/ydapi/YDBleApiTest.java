/*
 * Drives YDBleApi through an EngineHost, which calls a job by name with a JSON argument string,
 * against a LockServer on a free loopback port. Each host.call result is compared with a list of
 * replies written as "job channel final json". setUp points both the SaaS and passport URLs of
 * setYDAppMark at that one server before each test. Tests that touch a lock call setAccessToken
 * first and then initialize, in that order, before any device job.
 */
package com.dorrobex.ydapi;

import static org.junit.Assert.assertEquals;

import com.uzmap.pkg.uzcore.EngineHost;

import lockserver.LockServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** YDBleApi's account jobs through the engine host, against the lock server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YDBleApiTest {

    private LockServer server;
    private EngineHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() then reads back to build
        // the URL.
        server = LockServer.start("127.0.0.1", 0);
        host = new EngineHost("com.dorrobex.ydapi.YDBleApi");
        String url = "http://127.0.0.1:" + server.port() + "/";
        host.call("setYDAppMark", "{\"appMark\":\"demo\",\"saasUrl\":\"" + url + "\",\"passportUrl\":\"" + url + "\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void setAccessTokenTakesAKnownTokenAndRefusesAnUnknownOne() throws Exception {
        assertEquals(Arrays.asList("setAccessToken success final {\"errcode\":0}"),
                host.call("setAccessToken", "{\"token\":\"tok-alice-0001\"}"));
        // A refused token comes back on the error channel with the server's errcode 4001 under
        // "ret" and its message under "err".
        assertEquals(Arrays.asList("setAccessToken error final {\"ret\":{\"errcode\":4001},\"err\":{\"errMsg\":\"access_token invalid\"}}"),
                host.call("setAccessToken", "{\"token\":\"tok-unknown\"}"));
    }

    @Test
    public void initializeAcceptsALockOnAPhoneWithBluetooth() throws Exception {
        host.call("setAccessToken", "{\"token\":\"tok-alice-0001\"}");
        assertEquals(Arrays.asList("initialize success final {\"errcode\":0}"),
                host.call("initialize", "{\"uuid\":\"c8478c0010010001\",\"lockModel\":\"DSL-PB25\",\"bleVersion\":\"7.1.0.0\","
                        + "\"deviceId\":\"1001\",\"bleMAC\":\"C8:47:8C:00:10:01\"}"));
    }

    @Test
    public void sendBleKey2UserAndUpdateBleKeysTakeTheirPermissionAsJson() throws Exception {
        host.call("setAccessToken", "{\"token\":\"tok-alice-0001\"}");
        // initialize runs only after a known token is set, as in the test above, so the lock is
        // registered for that session.
        host.call("initialize", "{\"uuid\":\"c8478c0010010001\",\"lockModel\":\"DSL-PB25\",\"bleVersion\":\"7.1.0.0\","
                + "\"deviceId\":\"1001\",\"bleMAC\":\"C8:47:8C:00:10:01\"}");
        String permission = "{\"status\":2,\"begin\":1700000000,\"end\":1800000000}";
        assertEquals(Arrays.asList("sendBleKey2User success final {\"errcode\":0}"),
                host.call("sendBleKey2User", "{\"uuid\":\"c8478c0010010001\",\"phoneNum\":\"13800000002\","
                        + "\"keyName\":\"bob\",\"permission\":" + permission + "}"));
        // The server keeps the slave under device 1001, keyed by phone number, with the permission
        // stored as a string: the same JSON object with its inner quotes escaped.
        assertEquals("{\"slave_name\":\"13800000002\",\"slave_nickname\":\"bob\",\"notify\":\"1\",\"permission\":\""
                + permission.replace("\"", "\\\"") + "\"}", server.device("1001").slaves.get("13800000002").toString());
        // updateBleKeys is refused for this lock with errcode -1 even though the same permission
        // object was just accepted by sendBleKey2User.
        assertEquals(Arrays.asList("updateBleKeys error final {\"ret\":{\"errcode\":-1},\"err\":{\"errMsg\":\"该门锁不支持该操作\"}}"),
                host.call("updateBleKeys", "{\"bleMAC\":\"C8:47:8C:00:10:01\",\"operation\":1,\"blekeyId\":2,\"permission\":" + permission + "}"));
    }
}
