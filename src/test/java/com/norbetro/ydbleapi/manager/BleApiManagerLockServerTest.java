/*
 * Runs BleApiManager and ApiRequests against a LockServer on loopback, with the manager singletons
 * reset before each test. After a known token is set, the passphrase and a device key are fetched
 * and the key's token must decrypt to 32 characters. An unknown device or token must come back
 * through onError with LockServer's code. The callbacks write the shared fields success and error,
 * and await polls them while idling the main looper.
 */
package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norbetro.ydbleapi.api.ApiRequests;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.PreferenceHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import lockserver.LockServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account calls and a device call against the lock server stand-in and its locks.json. */
@RunWith(RobolectricTestRunner.class)
public class BleApiManagerLockServerTest {

    private LockServer server;
    /**
     * Parameters of the last GeneralCallback success; for setAccessToken the first one is the
     * account's phone number.
     */
    private Object[] success;
    /**
     * Last error written as "code msg"; NetCallback failures from reply() also land here.
     */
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
        // Clears each class's static "instance" field by reflection so that getInstance builds a
        // fresh object and no session carries over between tests.
        for (Class<?> c : new Class<?>[]{BleApiManager.class, PreferenceHelper.class, DeviceInfoManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = LockServer.start("127.0.0.1", 0);
        String url = "http://127.0.0.1:" + server.port() + "/";
        BleApiManager.getInstance().setYDAppMark("mark", url, url);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void knownTokenReachesTheLocksAndUnknownDeviceIsRefused() throws Exception {
        BleApiManager manager = BleApiManager.getInstance();
        manager.setAccessToken(RuntimeEnvironment.getApplication(), "tok-alice-0001", callback);
        await(() -> success != null || error != null);
        // tok-alice-0001 belongs to phone 13800000001 in the server's data.
        assertEquals("13800000001", success[0]);

        final String[] passphrase = new String[1];
        // These three requests are in flight together; the await below waits for both successes
        // and for device 999's failure.
        ApiRequests.fetchDefaultValue(reply(r -> passphrase[0] = r));
        final BleKeyInfo[] key = new BleKeyInfo[1];
        ApiRequests.fetchBleKey("1001", reply(r -> key[0] = r));
        // If device 999 were found, this would clear key[0] and the await would time out.
        ApiRequests.fetchBleKey("999", reply(r -> key[0] = null));
        await(() -> passphrase[0] != null && key[0] != null && error != null);
        // The key token, decrypted with the fetched passphrase, yields a 32-character string.
        assertEquals(32, AesUtil.decrypt(key[0].getToken(), passphrase[0]).length());
        // The refusal message starts with LockServer.NO_DEVICE and a space, following the "code
        // msg" form.
        assertTrue(error, error.startsWith(LockServer.NO_DEVICE + " "));
    }

    @Test
    public void unknownTokenIsRefusedThroughOnError() throws Exception {
        BleApiManager.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), "tok-nobody", callback);
        await(() -> success != null || error != null);
        assertEquals(LockServer.BAD_TOKEN + " access_token invalid", error);
    }

    /**
     * Wraps a Consumer as the success channel. onError and onWrong both write the shared error
     * field, and onWrong adds a "wrong" prefix so the two can be told apart.
     */
    private <T> HttpInterface.NetCallback<T> reply(java.util.function.Consumer<T> onSuccess) {
        return new HttpInterface.NetCallback<T>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onError(int code, String msg) {
                error = code + " " + msg;
            }

            @Override
            public void onWrong(int code, String msg) {
                error = "wrong " + msg;
            }
        };
    }

    /**
     * Polls until done holds or ten seconds pass, idling the main looper each 10 ms so posted
     * callbacks run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no reply in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
