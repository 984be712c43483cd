/*
 * Checks YDBleApi's data jobs on lock 1001 from end to end. Each test calls jsmethods through
 * LockJobTest.call, which adds the lock's uuid and MAC. It then checks the reply lines and what
 * the lock server holds for device 1001: passwords, grants, records and latest values. Before
 * every test, LockJobTest's setUp starts a new server on a free port and initialises the lock. SDK
 * calls with no jsmethod go straight to the YDApartmentSDK singleton through sdk(), which runs the
 * host until the callback has answered the given number of times.
 */
package com.dorrobex.ydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.manager.YDApartmentSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * YDBleApi's data jobs on lock 1001 (DSL-PB25, CommandSender's), the stand-in lock that the start
 * puts in range, and the lock server stand-in: what each reads or writes on the lock and the server;
 * the SDK's data calls that no jsmethod reaches through YDApartmentSDK.
 */
@RunWith(RobolectricTestRunner.class)
public class YDBleApiCommandSenderDataTest extends LockJobTest {

    /**
     * LockJobTest puts this UUID and MAC into every call's params and into initialize.
     */
    private static final String UUID = "c8478c0010010001";
    private static final String MAC = "C8:47:8C:00:10:01";

    public YDBleApiCommandSenderDataTest() {
        super("1001", UUID, MAC, "DSL-PB25", "7.1.0.0");
    }

    /**
     * Builds a pwdInfo member with its leading comma, so it follows the lock members. The name is
     * pwd plus the id, so id 11 gives pwd11, and the permission window is in milliseconds.
     */
    private static String password(int id, String value) {
        return ",\"pwdInfo\":{\"id\":" + id + ",\"name\":\"pwd" + id + "\",\"pwdValue\":\"" + value
                + "\",\"permission\":{\"status\":2,\"begin\":1700000000000,\"end\":1800000000000}}";
    }

    @Test
    public void passwordsWrittenUpdatedAndDeletedOnTheLockAndTheServer() throws Exception {
        // Only the last reply line of each write is checked, which must be errcode 0.
        assertEquals("writePassword2Lock success final {\"errcode\":0}", last(call("writePassword2Lock", password(11, "123456"))));
        assertEquals("writePassword2Lock success final {\"errcode\":0}", last(call("writePassword2Lock", password(12, "654321"))));
        // Type 3 updates password 12 on the lock and uploads it; the server then records operation
        // 3 for it.
        assertEquals(Arrays.asList("updatePassword2Lock success final {\"successMsg\":\"更新密码成功, 上传密码到服务器成功\"}"),
                call("updatePassword2Lock", ",\"type\":3" + password(12, "777777")));
        // Deleting 11 succeeds once. The second delete is refused by the lock with errcode 6313,
        // as a final error line.
        assertEquals(Arrays.asList("delPasswordOfLock success final {\"errcode\":0}"), call("delPasswordOfLock", ",\"pwdId\":11"));
        assertEquals(Arrays.asList("delPasswordOfLock error final {\"ret\":{\"errcode\":6313},\"err\":{\"errMsg\":\"锁端报错:无效密码ID\"}}"),
                call("delPasswordOfLock", ",\"pwdId\":11"));
        // After the deletes the server holds password 12 alone.
        assertEquals("[12]", server.device("1001").passwords.keySet().toString());
        assertEquals(3, server.device("1001").passwords.get(12).get("operation").getAsInt());
    }

    @Test
    public void theLocksPasswordListGoesToTheServerWhichGivesItsOwn() throws Exception {
        call("writePassword2Lock", password(11, "123456"));
        call("writePassword2Lock", password(12, "654321"));
        // Uploads the lock's password list. The server stores each entry as id, begin and end in
        // seconds, so 1700000000000 ms becomes 1700000000.
        assertEquals(Arrays.asList("updatePasswords2Server success final {\"errcode\":0}"), call("updatePasswords2Server", ""));
        assertEquals("{\"data\":[[11,1700000000,1800000000],[12,1700000000,1800000000]]}",
                server.device("1001").grants.get("sync_pwds").toString());
        // No jsmethod reaches these reads, so the SDK singleton is called directly.
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        // Waits for two success answers. The sync first reports code 6052 with its message, then a
        // second success followed by the list.
        List<Object> synced = sdk(2, cb -> sdk.getPasswordsFromServer(context(), UUID, cb));
        assertEquals(Arrays.asList("success", 6052, "同步密码列表成功，上传服务器成功", "success"), synced.subList(0, 4));
        // The fifth thing heard is the list, which holds the two passwords written above.
        assertEquals(2, ((List<?>) synced.get(4)).size());
        // The read without update also gives both passwords, right after its success marker.
        assertEquals(2, ((List<?>) sdk(1, cb -> sdk.getPasswordsFromServerWithoutUpdate(context(), UUID, cb)).get(1)).size());
    }

    @Test
    public void openDoorEventsOfTheLockReachTheServer() throws Exception {
        // a server that holds no history yet answers time 0
        server.device("1001").historySyncTime = 0;
        // Two openings leave two events on the lock for the upload to find.
        call("openLock", ",\"userName\":\"alice\"");
        call("openLock", ",\"userName\":\"alice\"");
        // syncType 1 uploads every event newer than the server's time, which is 0, so both
        // openings go up with no warnings.
        assertEquals("uploadOpenDoorHistory2Server success final {\"errcode\":0,\"eventCount\":2,\"warnCount\":0}",
                last(call("uploadOpenDoorHistory2Server", ",\"syncType\":1")));
        assertEquals(2, server.device("1001").records("history").size());
        // Only the prefix of the first stored record is checked.
        assertTrue(server.device("1001").records("history").get(0).getAsString().startsWith("0103E9"));
        // the server has all of them now, so the next sync finds none newer
        assertEquals("getOpenDoorHistoryFromServer success final {\"errcode\":0}",
                last(call("getOpenDoorHistoryFromServer", ",\"endTime\":0,\"offset\":0,\"limit\":20")));
        // Still two records, so the sync added nothing.
        assertEquals(2, server.device("1001").records("history").size());
    }

    @Test
    public void fingerprintsFacesAndCardsAddedToTheLockAreSyncedToTheServer() throws Exception {
        // The ids split by kind: fingerprints get 21 and 22, faces get 31 and 32, and NFC gets 41
        // and 42. That lets each server list be checked apart.
        for (int id : new int[]{21, 22}) {
            // the lock's answer to an add is only logged: no reply
            assertEquals(Arrays.asList(), call("addFp2Lock", ",\"keyInfo\":{\"keyId\":" + id + ",\"permission\":{\"begin\":1,\"end\":2}}"));
            assertEquals(Arrays.asList(), call("addFace2Lock", ",\"keyInfo\":{\"keyId\":" + (id + 10) + "}"));
            assertEquals(Arrays.asList(), call("addNFC2Lock", ",\"keyInfo\":{\"keyId\":" + (id + 20) + "}"));
        }
        // Each sync reads the lock's list and uploads it; only the final line is checked.
        assertEquals("syncFingerprintList success final {\"errcode\":0}", last(call("syncFingerprintList", ",\"phone\":\"13800000001\"")));
        assertEquals("syncFaceList success final {\"errcode\":0}", last(call("syncFaceList", ",\"phone\":\"13800000001\"")));
        assertEquals("updateNFCs2Server success final {\"successMsg\":\"同步NFC列表成功，上传服务器成功\"}", last(call("updateNFCs2Server", "")));
        // Fingerprints keep the begin 1 and end 2 given, while faces and NFC had no permission and
        // get 0.
        assertEquals("{\"data\":[[21,1,2],[22,1,2]]}", server.device("1001").grants.get("sync_fps").toString());
        assertEquals("{\"data\":[[31,0,0],[32,0,0]]}", server.device("1001").grants.get("sync_faces").toString());
        // NFC entries reach the server as strings, while the other lists use numbers.
        assertEquals("{\"data\":[[\"41\",\"0\",\"0\"],[\"42\",\"0\",\"0\"]]}", server.device("1001").grants.get("sync_nfc").toString());
    }

    @Test
    public void cardsBlackListedInABatchAreSyncedToTheServer() throws Exception {
        // Adds keys 7 and 8 to the black_nfc list in one batch, which the server records with its
        // params.
        assertEquals("batchOptionKey success final {\"errcode\":0}", last(call("batchOptionKey", ",\"phone\":\"13800000001\","
                + "\"batchOptionKeyInfo\":{\"keyIdCnt\":2,\"keyIdList\":[7,8],\"keyType\":\"black_nfc\",\"option\":\"add\"}")));
        assertEquals("black_nfc", server.device("1001").records("batch_opt_key").get(0).getAsJsonObject()
                .getAsJsonObject("params").get("keyType").getAsString());
        // Uploads the lock's black list, which now holds the two batch keys.
        assertEquals("updateBlackNFCs2Server success final {\"successMsg\":\"同步NFC列表成功，上传服务器成功\",\"errcode\":0}",
                last(call("updateBlackNFCs2Server", "")));
        // The black list is stored as string ids with 0 times, like the NFC list.
        assertEquals("{\"data\":[[\"7\",\"0\",\"0\"],[\"8\",\"0\",\"0\"]]}", server.device("1001").grants.get("sync_black_nfc").toString());
    }

    @Test
    public void deleteBleKeyDeletesAKeyTheLockHoldsOnTheServerToo() throws Exception {
        // Deletes key 1001 on the lock and records it on the server as a one-key blekey del batch.
        assertEquals(Arrays.asList("deleteBleKey success final {\"errcode\":0}"), call("deleteBleKey", ",\"phone\":\"13800000001\",\"bleKeyId\":1001"));
        assertEquals("{\"params\":{\"keyIdCnt\":1,\"keyIdList\":[1001],\"keyType\":\"blekey\",\"option\":\"del\"}}",
                server.device("1001").records("batch_opt_key").get(0).toString());
        // The key is gone from the lock, so a second delete is refused with errcode 5052.
        assertEquals(Arrays.asList("deleteBleKey error final {\"ret\":{\"errcode\":5052},\"err\":{\"errMsg\":\"锁端报错:无效ID\"}}"),
                call("deleteBleKey", ",\"phone\":\"13800000001\",\"bleKeyId\":1001"));
    }

    @Test
    public void addPwd2LockReachesTheLockButNoReplyComes() throws Exception {
        // This earlier write is what reports the later add. Its pwdInfo, named pwd11, is what the
        // server files under key 51.
        call("writePassword2Lock", password(11, "123456"));
        // addPwd2Lock itself gets no reply line.
        assertEquals(Arrays.asList(), call("addPwd2Lock", ",\"keyInfo\":{\"keyId\":51,\"pwdValue\":\"112233\"}"));
        // the lock's answer goes to writePassword2Lock's handler, which reports it to the server
        assertEquals("pwd11", server.device("1001").passwords.get(51).get("name").getAsString());
    }

    @Test
    public void roomInfoAndNbActivationSetTheLockUpWithTheServer() throws Exception {
        // Setting room info leaves a room_info_set entry among the server's latest values.
        assertEquals(Arrays.asList("setRoomInfoToLock success final {\"successMsg\":\"success\"}"), call("setRoomInfoToLock", ""));
        assertTrue(server.device("1001").latest.containsKey("room_info_set"));
        // NB activation records bind_state 1 and a remote_service entry naming the lock's device.
        assertEquals(Arrays.asList("setNBActive success final {\"successMsg\":\"success\"}"), call("setNBActive", ""));
        assertEquals("{\"params\":{\"bind_state\":1}}", server.device("1001").latest.get("bind_state").toString());
        assertTrue(server.device("1001").latest.get("remote_service").toString().contains("lock-1001"));
    }

    @Test
    public void bleBindNbLockWritesAFrameTheLockDoesNotSpeak() throws Exception {
        // The lock never answers this frame, so the job ends with errcode 6003 and its message.
        assertEquals(Arrays.asList("bleBindNbLock error final {\"ret\":{\"errcode\":6003},\"err\":{\"errMsg\":\"连接已断开\"}}"),
                call("bleBindNbLock", ""));
    }

    @Test
    public void passThroughCommandsGoToTheLockUntilTheServerHasNoneLeft() throws Exception {
        // One password payload serves both queued commands.
        JsonObject password = new JsonObject();
        password.addProperty("keyId", 61);
        password.addProperty("pwdValue", "445566");
        server.queueCommand("1001", "add_pwd", null, password);
        server.queueCommand("1001", "delete_pwd", null, password);
        // The job fetches and forwards commands until the server has none left: one line per
        // command, then a final line.
        List<String> replies = call("downloadPassThroughCommand2Lock", "");
        // Two queued commands plus the closing final line make three.
        assertEquals(3, replies.size());
        // The lock's reply is JSON nested in the reply string, hence the escaped quotes; each
        // command shows code 0, in queue order.
        assertTrue(replies.get(0), replies.get(0).contains("\\\"method\\\":\\\"add_pwd\\\",\\\"code\\\":0"));
        assertTrue(replies.get(1), replies.get(1).contains("\\\"method\\\":\\\"delete_pwd\\\",\\\"code\\\":0"));
        assertEquals("downloadPassThroughCommand2Lock success final {\"successMsg\":\"透传结束，没有新的指令\"}", replies.get(2));
        // The server keeps one lock reply per forwarded command.
        assertEquals(2, server.device("1001").records("lock_replies").size());
    }

    @Test
    public void updateFirmwareSendsTheServersPackageToTheLock() throws Exception {
        YDApartmentSDK.getInstance().setOtaSendTimes(3);
        // updateFirmware is called with an empty object and no lock members, so host.call is used
        // instead of call.
        List<String> replies = host.call("updateFirmware", "{}");
        // The first progress line is stage 1, with all counts at zero.
        assertEquals("updateFirmware success more {\"stage\":1,\"type\":0,\"progress\":0,\"total\":0,\"count\":0}", replies.get(0));
        // The last progress line before the final one reports stage 2, type 1, progress 88 and
        // count 1 of total 1.
        assertEquals("updateFirmware success more {\"stage\":2,\"type\":1,\"progress\":88,\"total\":1,\"count\":1}", replies.get(replies.size() - 2));
        assertEquals("updateFirmware success final {\"errcode\":0,\"message\":\"OTA成功\"}", last(replies));
        // After the update the server holds the new BLE version, 7.2.0.0.
        assertEquals("7.2.0.0", server.device("1001").latest.get("versions").getAsJsonObject().get("ble_version").getAsString());
    }

    @Test
    public void uploadLogFilesSendsTheSdksLog() throws Exception {
        // Logging is switched on so that the SDK has a log to upload.
        host.call("enableLog", "{\"enableLog\":true}");
        host.call("setAccessToken", "{\"token\":\"tok-alice-0001\"}");
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        // The upload reports progress 100 and then its one success.
        assertEquals(Arrays.asList(100, "success"), sdk(1, cb -> sdk.uploadLogFiles(context(), "door log", UUID, cb)));
        // The server files the upload under unusual_logs with the title passed and a length above
        // zero.
        JsonObject log = server.device("1001").records("unusual_logs").get(0).getAsJsonObject();
        assertEquals("door log", log.get("title").getAsString());
        assertTrue(log.get("length").getAsInt() > 0);
    }
}
