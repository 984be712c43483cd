package com.dorrobex.ydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.manager.YDApartmentSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/**
 * YDBleApi's binds on lock 1003 (DSL-PB01 at ble version 5.9.0.0, which initialize gives to
 * LegacyOperatorFactory on the older protocol: commands signed and sealed with the lock's trans
 * key), the stand-in lock not yet bound, and the lock server stand-in; the SDK's calls that no
 * jsmethod reaches through YDApartmentSDK, as an app makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class YDBleApiLegacyBindTest extends LockJobTest {

    private static final String UUID = "c8478c00100300030000000000001003";
    private static final String MAC = "C8:47:8C:00:10:03";

    public YDBleApiLegacyBindTest() {
        super("1003", UUID, MAC, "DSL-PB01", "5.9.0.0");
    }

    @Test
    public void bindLock2UserWritesTheKeyThatOpensTheLock() throws Exception {
        assertEquals(Arrays.asList("bindLock2User success final {\"errcode\":0}"), host.call("bindLock2User", "{\"uuid\":\"" + UUID + "\"}"));
        assertTrue(server.device("1003").bound);
        assertEquals(Arrays.asList("openLock success final {\"errcode\":0}"), call("openLock", ",\"userName\":\"alice\""));
        // the bind cached the lock's address under its uuid
        assertTrue(YDApartmentSDK.getInstance().checkMatchStatus(UUID));
    }

    @Test
    public void matchLockBindsTheLockInTheDarkThenAnswersThatItIsBound() throws Exception {
        assertEquals(Arrays.asList("matchLock success final {\"errcode\":0}"), call("matchLock", ""));
        assertEquals("\"ok\"", server.device("1003").latest.get("register_state").toString());
        // the second asks the server alone: the lock's battery, which the dark bind reports, isn't read again
        assertEquals(Arrays.asList("matchLock success final {\"errcode\":0}"), call("matchLock", ""));
        assertEquals(1, server.device("1003").records("battery").size());
    }

    @Test
    public void openLockOfflineWritesTheKeyCachedAfterTheDarkBindThenOpens() throws Exception {
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        call("matchLock", "");
        HashMap<String, Long> times = new HashMap<>();
        times.put(UUID, 10 * 24 * 3600L);
        assertEquals(Arrays.asList("success"), sdk(cb -> sdk.cacheDeviceInfo(context(), "alice", times, cb)));
        assertEquals(Arrays.asList("success", "离线开门成功"), sdk(cb -> sdk.openLockOffline(context(), UUID, cb)));
        assertEquals(Arrays.asList("success", "离线开门成功"), sdk(cb -> sdk.openLockOffline(context(), UUID, cb)));
    }
}
