/*
 * Exercises the lock server over real HTTP on the loopback address. Each test starts its own
 * server and stops it afterwards, sending requests through one helper that parses every reply body
 * as a JSON object. The tests check four things: that unknown tokens and devices get error codes,
 * that an uploaded password comes back in a later fetch, that a device key decrypts with the
 * secret the server hands out and its use count changes, and that a queued command is handed out
 * once.
 */
package lockserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norbetro.ydbleapi.util.AesUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LockServerTest {

    private static final String TOKEN = "tok-alice-0001";
    private LockServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; call() reads the port actually bound through
        // server.port().
        server = LockServer.start("127.0.0.1", 0);
    }

    @After
    public void tearDown() {
        // Runs after every test, so no test's server is left open behind it.
        server.stop();
    }

    private JsonObject call(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream on a status of 400 or more, so such replies
        // are read from the error stream instead; either way the body must parse as a JSON object,
        // or the call throws.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return JsonParser.parseString(out.toString(StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void refusesUnknownTokensAndDevices() throws Exception {
        assertEquals(4001, call("GET", "v3/sdk/check_access_token?access_token=nobody", null).get("err_code").getAsInt());
        assertEquals("13800000001", call("GET", "v3/sdk/check_access_token?access_token=" + TOKEN, null).get("phone").getAsString());
        assertEquals(4001, call("GET", "v3/sdk/devices/1001/token?access_token=nobody", null).get("err_code").getAsInt());
        // A known token passes the token check, so device 999 gets 4004 rather than the 4001 the
        // unknown token gets.
        assertEquals(4004, call("GET", "v3/sdk/devices/999/token?access_token=" + TOKEN, null).get("err_code").getAsInt());
    }

    @Test
    public void keepsUploadsAndKeyUse() throws Exception {
        call("POST", "v3/sdk/devices/1001/lkc/synchronize_by_pwdid?access_token=" + TOKEN,
                "{\"device_id\":1001,\"password_id\":7,\"name\":\"door\",\"operation\":1}");
        JsonObject info = call("GET", "v3/sdk/devices/1001/fetch_pwd_fp?access_token=" + TOKEN, null)
                .getAsJsonObject("result").getAsJsonObject("info");
        assertEquals("door", info.getAsJsonArray("passwords").get(0).getAsJsonObject().get("name").getAsString());

        // The token field comes back encrypted; decrypting it with the secret from crypt_secret
        // must give exactly 32 characters.
        String secret = call("GET", "v3/sdk/crypt_secret?access_token=" + TOKEN, null).get("result").getAsString();
        JsonObject key = call("GET", "v3/sdk/devices/1001/token?access_token=" + TOKEN, null).getAsJsonObject("result");
        assertEquals(32, AesUtil.decrypt(key.get("token").getAsString(), secret).length());
        assertEquals(2, key.get("used").getAsInt());
        // One PUT to ble_used_state, with no body, is expected to lower used from 2 to 1.
        call("PUT", "v3/sdk/devices/1001/ble_used_state?access_token=" + TOKEN, null);
        key = call("GET", "v3/sdk/devices/1001/token?access_token=" + TOKEN, null).getAsJsonObject("result");
        assertEquals(1, key.get("used").getAsInt());
    }

    @Test
    public void nextCommandEndsWith5313() throws Exception {
        String path = "v3/sdk/gatewayless_lock/1001/get_next_cmd?access_token=" + TOKEN;
        // queueCommand returns the new command's id, which the first get_next_cmd must hand back.
        // The second identical request finds nothing left for device 1001 and must get err_code
        // 5313.
        int id = server.queueCommand("1001", "add_pwd", "AQI=", null);
        assertEquals(id, call("POST", path, "{\"challenge\":\"0102\"}").getAsJsonObject("result").get("id").getAsInt());
        assertEquals(5313, call("POST", path, "{\"challenge\":\"0102\"}").get("err_code").getAsInt());
    }
}
