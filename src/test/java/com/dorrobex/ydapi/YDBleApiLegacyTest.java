package com.dorrobex.ydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.manager.YDApartmentSDK;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * YDBleApi's connection jobs on lock 1002 (DSL-PB10, which initialize gives to
 * LegacyOperatorFactory), the legacy stand-in lock that the start puts in range, and the lock
 * server stand-in; the SDK's calls that no jsmethod reaches through YDApartmentSDK, as an app
 * makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class YDBleApiLegacyTest extends LockJobTest {

    private static final String UUID = "c8478c00100200020000000000001002";
    private static final String MAC = "C8:47:8C:00:10:02";

    public YDBleApiLegacyTest() {
        super("1002", UUID, MAC, "DSL-PB10", "3.1.0.0");
    }

    @Test
    public void matchLockAnswersThatTheLockIsBound() throws Exception {
        assertEquals(Arrays.asList("matchLock success final {\"errcode\":0}"), call("matchLock", ""));
    }

    @Test
    public void bindLock2UserFindsTheNearestLockThatRefusesATimeOutsideASession() throws Exception {
        // a bind takes the strongest "DingDing" it hears, which only a lock not yet bound advertises
        startAloneUnbound();
        // The lock's refusal ends the job with 5051, yet the server's register_state already reads
        // ok.
        assertEquals(Arrays.asList("bindLock2User error final {\"ret\":{\"errcode\":5051},\"err\":{\"errMsg\":\"设备报错\"}}"),
                host.call("bindLock2User", "{\"uuid\":\"" + UUID + "\"}"));
        assertEquals("\"ok\"", server.device("1002").latest.get("register_state").toString());
    }

    @Test
    public void openLockWritesTheServersKeyToTheLockThenOpens() throws Exception {
        assertEquals(Arrays.asList("openLock success final {\"errcode\":0}"), call("openLock", ",\"userName\":\"alice\""));
        // used counts the key's writes to the lock: 1 after the first open.
        assertEquals(1, server.device("1002").used);
        // the key now reads used: the next open unlocks with it at once
        assertEquals(Arrays.asList("openLock success final {\"errcode\":0}"), call("openLock", ",\"userName\":\"alice\""));
    }

    @Test
    public void connectLockAnswersOnceLinked() throws Exception {
        assertEquals(Arrays.asList("connectLock success final {\"errcode\":0}"), call("connectLock", ""));
    }

    @Test
    public void setLongLinkModelIsAnsweredByTheLock() throws Exception {
        assertEquals(Arrays.asList("setLongLinkModel success final {\"errcode\":0}"), call("setLongLinkModel", ""));
    }

    @Test
    public void getBatteryInfoReportsTheLocksBatteryToTheServer() throws Exception {
        // The "87" returned is the same value the server records as batt.
        assertEquals(Arrays.asList("getBatteryInfo success final {\"info\":\"87\"}"), call("getBatteryInfo", ""));
        assertEquals(87, server.device("1002").records("battery").get(0).getAsJsonObject().get("batt").getAsInt());
    }

    @Test
    public void syncServerTimeToLockSetsTheLocksClock() throws Exception {
        assertEquals(Arrays.asList("syncServerTimeToLock success final {\"successMsg\":\"同步服务器时间到锁成功\"}"),
                call("syncServerTimeToLock", ""));
    }

    @Test
    public void syncLockVersionToServerUploadsTheLocksVersions() throws Exception {
        assertEquals(Arrays.asList("syncLockVersionToServer success final {\"successMsg\":\"同步版本号成功\"}"),
                call("syncLockVersionToServer", ""));
        // The uploaded versions include the ble version passed to the constructor.
        assertTrue(server.device("1002").latest.get("versions").toString().contains("3.1.0.0"));
    }

    @Test
    public void quitFirmwareUpgradeModeIsAnsweredByTheLock() throws Exception {
        assertEquals(Arrays.asList("quitFirmwareUpgradeMode success final {\"successMsg\":\"取消ota成功\"}"),
                call("quitFirmwareUpgradeMode", ""));
    }

    @Test
    public void setRoomInfoToLockSendsTheServersRoomAndReportsIt() throws Exception {
        // Given an empty object, the job still sends a room and the server records room_info_set.
        assertEquals(Arrays.asList("setRoomInfoToLock success final {\"successMsg\":\"success\"}"), host.call("setRoomInfoToLock", "{}"));
        assertTrue(server.device("1002").latest.containsKey("room_info_set"));
    }

    @Test
    public void setNBActiveReportsTheActivationToTheServer() throws Exception {
        assertEquals(Arrays.asList("setNBActive success final {\"successMsg\":\"success\"}"), call("setNBActive", ""));
        assertTrue(server.device("1002").latest.containsKey("nb_active"));
    }

    @Test
    public void keysOfOtherUsersAreTheServersBusiness() throws Exception {
        String permission = "{\"status\":2,\"begin\":1700000000,\"end\":1800000000}";
        // Sending a key adds the phone number to the server's slaves; deleting by that number as
        // userName removes it again.
        assertEquals(Arrays.asList("sendBleKey2User success final {\"errcode\":0}"), host.call("sendBleKey2User",
                "{\"uuid\":\"" + UUID + "\",\"phoneNum\":\"13800000002\",\"keyName\":\"bob\",\"permission\":" + permission + "}"));
        assertTrue(server.device("1002").slaves.containsKey("13800000002"));
        assertEquals(Arrays.asList("delBleKeyOfServer success final {\"errcode\":0}"),
                host.call("delBleKeyOfServer", "{\"uuid\":\"" + UUID + "\",\"userName\":\"13800000002\"}"));
        assertFalse(server.device("1002").slaves.containsKey("13800000002"));
    }

    @Test
    public void bleBindNbLockReportsTheLocksNbModuleToTheServer() throws Exception {
        assertEquals(Arrays.asList("bleBindNbLock success final {\"successMsg\":\"success\"}"), host.call("bleBindNbLock", "{}"));
        JsonObject bind = server.device("1002").latest.get("nb_bind").getAsJsonObject();
        // Both values the server records end in the lock number.
        assertEquals("860000000001002", bind.get("imei").getAsString());
        assertEquals("SN1002", bind.get("sn_scr").getAsString());
    }

    @Test
    public void jobsTheLegacyLockDoesNotSupportSaySo() throws Exception {
        // Even with every Wi-Fi field given, the job is refused with errcode -1.
        assertEquals(Arrays.asList("setWifiConfig error final {\"ret\":{\"errcode\":-1},\"err\":{\"errMsg\":\"暂不支持配网\"}}"),
                call("setWifiConfig", ",\"ssid\":\"office-2g\",\"password\":\"pw\",\"isWifiStaticIp\":false,\"wifiIp\":\"\",\"wifiMask\":\"\",\"wifiGate\":\"\",\"wifiDns\":\"\""));
        assertEquals(Arrays.asList("cancelAddNFC error final {\"ret\":{\"errcode\":-1},\"err\":{\"errMsg\":\"功能不支持\"}}"),
                call("cancelAddNFC", ""));
    }

    @Test
    public void offlineCallsAndTheLocksBatteryCharacteristic() throws Exception {
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        // The offline battery read gives code 6048 and the same "87" as the online read.
        assertEquals(Arrays.asList("success", 6048, "87"), sdk(cb -> sdk.getBatteryOffline(context(), MAC, UUID, cb)));
        // Before cacheDeviceInfo runs, an offline open fails with 5036.
        assertEquals(Arrays.asList("error", 5036, "离线开门失败：无此门锁缓存，请先去缓存离线信息"),
                sdk(cb -> sdk.openLockOffline(context(), UUID, cb)));
        HashMap<String, Long> times = new HashMap<>();
        // The cache time is in seconds: three days.
        times.put(UUID, 3 * 24 * 3600L);
        sdk(cb -> sdk.cacheDeviceInfo(context(), "alice", times, cb));
        // the key not yet used is written with the server's frame first, then it is used
        assertEquals(Arrays.asList("success", "离线开门成功"), sdk(cb -> sdk.openLockOffline(context(), UUID, cb)));
        // A second offline open also succeeds.
        assertEquals(Arrays.asList("success", "离线开门成功"), sdk(cb -> sdk.openLockOffline(context(), UUID, cb)));
        // checkMatchStatus with the address gives false here; the legacy bind test gets true by
        // passing the uuid after a bind.
        assertFalse(sdk.checkMatchStatus(MAC));
        sdk.disconnectBle();
    }

    @Test
    public void theConfigWrittenIsWhatTheLockReportsNext() throws Exception {
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        LockConfigInfo config = new LockConfigInfo();
        // Only authOverDueEnable is set; the read below returns a LockConfigInfo as its second
        // value, holding 1.
        config.authOverDueEnable = 1;
        assertEquals(Arrays.asList("success", "下发配置到锁成功"), sdk(cb -> sdk.setConfig2Lock(context(), MAC, UUID, config, cb)));
        List<Object> read = sdk(cb -> sdk.getConfigFromLock(context(), MAC, UUID, cb));
        assertEquals(1, ((LockConfigInfo) read.get(1)).authOverDueEnable.intValue());
    }

    @Test
    public void theDeviceCacheKeepsTheServersKeysForTheirTime() throws Exception {
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        HashMap<String, Long> times = new HashMap<>();
        times.put(UUID, 3 * 24 * 3600L);
        assertEquals(Arrays.asList("success"), sdk(cb -> sdk.cacheDeviceInfo(context(), "alice", times, cb)));
        // The expiry comes back in milliseconds: 3 * 24 * 3600 s is 259,200,000 ms after now, and
        // a minute's slack is allowed.
        long expires = (Long) ((HashMap<?, ?>) sdk(cb -> sdk.getCacheExpireTime(context(), new String[]{UUID}, cb)).get(1)).get(UUID);
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 3 * 24 * 3600_000L) < 60_000);
        // Clearing reports true for the uuid; afterwards hasValidCache gives just "success" and
        // the expiry reads 0.
        assertEquals(true, ((HashMap<?, ?>) sdk(cb -> sdk.clearDeviceCacheInfo(context(), new String[]{UUID}, cb)).get(1)).get(UUID));
        assertEquals(Arrays.asList("success"), sdk(cb -> sdk.hasValidCache(context(), new String[]{UUID}, cb)));
        assertEquals(0L, ((HashMap<?, ?>) sdk(cb -> sdk.getCacheExpireTime(context(), new String[]{UUID}, cb)).get(1)).get(UUID));
    }
}
