/*
 * Checks YDBleApi's connection jobs on lock 1001 through LockJobTest, whose setUp starts the lock
 * server and initialises the lock before every test. Most tests compare the full reply list of one
 * jsmethod, and some also read what the server recorded for device 1001. SDK calls with no
 * jsmethod go to the YDApartmentSDK singleton through sdk(), which runs the host until the
 * callback answers. Jobs whose frame the lock never answers are expected to end in errcode 6003.
 */
package com.dorrobex.ydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.manager.YDApartmentSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/**
 * YDBleApi's connection jobs on lock 1001 (DSL-PB25, which initialize gives to CommandSender), the
 * stand-in lock that the start puts in range, and the lock server stand-in; the SDK's calls that
 * no jsmethod reaches through YDApartmentSDK, as an app makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class YDBleApiCommandSenderTest extends LockJobTest {

    /**
     * Passed to LockJobTest, which adds them to every call and to initialize.
     */
    private static final String UUID = "c8478c0010010001";
    private static final String MAC = "C8:47:8C:00:10:01";

    public YDBleApiCommandSenderTest() {
        // These values go to initialize; the version is what syncLockVersionToServer later
        // uploads.
        super("1001", UUID, MAC, "DSL-PB25", "7.1.0.0");
    }

    @Test
    public void openLockAddsTheServersKeyToTheLockThenOpens() throws Exception {
        // Opening answers one final line, and the server counts one use of its key.
        assertEquals(Arrays.asList("openLock success final {\"errcode\":0}"), call("openLock", ",\"userName\":\"alice\""));
        assertEquals(1, server.device("1001").used);
    }

    @Test
    public void aMacNoLockAnswersEndsInTheScanTimeout() throws Exception {
        // host.call is used because call would add the lock's own MAC. No lock answers this one,
        // so the scan times out with errcode -1.
        assertEquals(Arrays.asList("openLock error final {\"ret\":{\"errcode\":-1},\"err\":{\"errMsg\":\"连接超时\"}}"),
                host.call("openLock", "{\"uuid\":\"" + UUID + "\",\"bleMAC\":\"C8:47:8C:00:10:09\",\"userName\":\"alice\"}"));
        // the next scan finds its own lock, not one heard before
        assertTrue(call("getBatteryInfo", "").get(0).startsWith("getBatteryInfo success final {\"info\":"));
    }

    @Test
    public void matchLockAnswersWithoutTheLock() throws Exception {
        // matchLock answers success without any reply from the lock.
        assertEquals(Arrays.asList("matchLock success final {\"errcode\":0}"), call("matchLock", ""));
    }

    @Test
    public void bindLock2UserWritesAFrameTheLockDoesNotSpeak() throws Exception {
        // a bind takes the strongest "DingDing" it hears, which only a lock not yet bound advertises
        startAloneUnbound();
        // Only the uuid is passed, since the bind finds the lock by scanning. The lock ignores the
        // frame and the job ends with errcode 6003.
        assertEquals(Arrays.asList("bindLock2User error final {\"ret\":{\"errcode\":6003},\"err\":{\"errMsg\":\"连接已断开\"}}"),
                host.call("bindLock2User", "{\"uuid\":\"" + UUID + "\"}"));
    }

    @Test
    public void connectLockAnswersOnceLinked() throws Exception {
        // Succeeds once the link to the lock is up.
        assertEquals(Arrays.asList("connectLock success final {\"errcode\":0}"), call("connectLock", ""));
    }

    @Test
    public void setLongLinkModelAnswersItsOwnCall() throws Exception {
        assertEquals(Arrays.asList("setLongLinkModel success final {\"errcode\":0}"), call("setLongLinkModel", ""));
    }

    @Test
    public void getBatteryInfoReportsTheLocksBatteryToTheServer() throws Exception {
        // The battery info is JSON inside the reply string, and the same 87 percent lands in the
        // server's battery records.
        String info = call("getBatteryInfo", "").get(0);
        assertTrue(info, info.contains("\\\"dry_batt_percentage\\\":87"));
        assertEquals(87, server.device("1001").records("battery").get(0).getAsJsonObject()
                .getAsJsonObject("data").get("dry_batt_percentage").getAsInt());
    }

    @Test
    public void syncServerTimeToLockSetsTheLocksClock() throws Exception {
        // Sets the lock's clock from the server's time and answers one success line.
        assertEquals(Arrays.asList("syncServerTimeToLock success final {\"successMsg\":\"同步服务器时间到锁成功\"}"),
                call("syncServerTimeToLock", ""));
    }

    @Test
    public void syncLockVersionToServerUploadsTheLocksVersions() throws Exception {
        assertEquals(Arrays.asList("syncLockVersionToServer success final {\"successMsg\":\"同步版本号成功\"}"),
                call("syncLockVersionToServer", ""));
        assertTrue(server.device("1001").latest.get("versions").toString().contains("7.1.0.0"));
    }

    @Test
    public void setWifiConfigIsWhatTheLockReportsNext() throws Exception {
        // The reply carries only an empty stageMsg, because the lock reports the new config later.
        assertEquals(Arrays.asList("setWifiConfig success final {\"errcode\":0,\"stageMsg\":\"{}\"}"), call("setWifiConfig",
                ",\"ssid\":\"office-2g\",\"password\":\"pw\",\"isWifiStaticIp\":false,\"wifiIp\":\"\",\"wifiMask\":\"\",\"wifiGate\":\"\",\"wifiDns\":\"\""));
        // The config reaches the server only after a disconnect and a new connection made by
        // another job.
        host.call("disconnect", "{}");
        call("cancelAddNFC", "");
        assertTrue(server.device("1001").latest.get("net_config").toString().contains("office-2g"));
    }

    @Test
    public void cancelAddNFCIsAnsweredByTheLock() throws Exception {
        // Answered by the lock with an empty successMsg and errcode 0.
        assertEquals(Arrays.asList("cancelAddNFC success final {\"successMsg\":\"{}\",\"errcode\":0}"), call("cancelAddNFC", ""));
    }

    @Test
    public void quitFirmwareUpgradeModeIsAnsweredByTheLock() throws Exception {
        assertEquals(Arrays.asList("quitFirmwareUpgradeMode success final {\"successMsg\":\"canceling the firmware upgrade succeeded\"}"),
                call("quitFirmwareUpgradeMode", ""));
    }

    @Test
    public void jobsCommandSenderDoesNotSupportSaySoOrOnlyLog() throws Exception {
        // Jobs CommandSender lacks fail at once with errcode -1. firmwareUpgradeByDfu sends no
        // reply line at all.
        assertEquals(Arrays.asList("addFaceToLock error final {\"ret\":{\"errcode\":-1},\"err\":{\"errMsg\":\"暂不支持\"}}"),
                call("addFaceToLock", ""));
        assertEquals(Arrays.asList("deleteFingerprintFromLock error final {\"ret\":{\"errcode\":-1},\"err\":{\"errMsg\":\"暂不支持\"}}"),
                call("deleteFingerprintFromLock", ""));
        assertEquals(Arrays.asList(), call("firmwareUpgradeByDfu", ",\"otaType\":1"));
    }

    @Test
    public void offlineCallsAndTheLocksBatteryCharacteristic() throws Exception {
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        // The offline open is refused with -1, the same answer as the unsupported jsmethods.
        assertEquals(Arrays.asList("error", -1, "暂不支持"), sdk(cb -> sdk.openLockOffline(context(), MAC, cb)));
        // The offline battery read answers code 6048 with 87 as a string.
        assertEquals(Arrays.asList("success", 6048, "87"), sdk(cb -> sdk.getBatteryOffline(context(), MAC, UUID, cb)));
        // No match status is held for this MAC.
        assertFalse(sdk.checkMatchStatus(MAC));
        sdk.disconnectBle();
    }

    @Test
    public void configCallsWriteFramesTheLockDoesNotSpeak() throws Exception {
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        // The config read and write both end in error, because the lock does not answer their
        // frames.
        assertEquals("error", sdk(cb -> sdk.getConfigFromLock(context(), MAC, UUID, cb)).get(0));
        assertEquals("error", sdk(cb -> sdk.setConfig2Lock(context(), MAC, UUID, new LockConfigInfo(), cb)).get(0));
    }

    @Test
    public void theDeviceCacheKeepsTheServersKeysForTheirTime() throws Exception {
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        HashMap<String, Long> times = new HashMap<>();
        // Three days in seconds, keyed by the lock's uuid.
        times.put(UUID, 3 * 24 * 3600L);
        assertEquals(Arrays.asList("success"), sdk(cb -> sdk.cacheDeviceInfo(context(), "alice", times, cb)));
        // The expiry comes back in epoch milliseconds, about now plus 3 * 24 * 3600 * 1000 =
        // 259,200,000 ms.
        long expires = (Long) ((HashMap<?, ?>) sdk(cb -> sdk.getCacheExpireTime(context(), new String[]{UUID}, cb)).get(1)).get(UUID);
        // A minute of slack covers the time between caching and this check.
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 3 * 24 * 3600_000L) < 60_000);
        // Clearing reports true for the uuid in its result map.
        assertEquals(true, ((HashMap<?, ?>) sdk(cb -> sdk.clearDeviceCacheInfo(context(), new String[]{UUID}, cb)).get(1)).get(UUID));
        // hasValidCache answers a bare success, even after the clear.
        assertEquals(Arrays.asList("success"), sdk(cb -> sdk.hasValidCache(context(), new String[]{UUID}, cb)));
        // After the clear, the expiry for the uuid reads 0.
        assertEquals(0L, ((HashMap<?, ?>) sdk(cb -> sdk.getCacheExpireTime(context(), new String[]{UUID}, cb)).get(1)).get(UUID));
    }
}
