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
 * YDBleApi's data jobs on lock 1002 (DSL-PB10, LegacyOperatorFactory's), the legacy stand-in lock
 * that the start puts in range, and the lock server stand-in: what each reads or writes on the lock
 * and the server; the SDK's data calls that no jsmethod reaches through YDApartmentSDK.
 */
@RunWith(RobolectricTestRunner.class)
public class YDBleApiLegacyDataTest extends LockJobTest {

    private static final String UUID = "c8478c00100200020000000000001002";
    private static final String MAC = "C8:47:8C:00:10:02";
    /**
     * Status 2 with a begin and end window, spliced into every password and fingerprint fragment
     * below.
     */
    private static final String PERMISSION = "\"permission\":{\"status\":2,\"begin\":1700000000000,\"end\":1800000000000}";

    public YDBleApiLegacyDataTest() {
        super("1002", UUID, MAC, "DSL-PB10", "3.1.0.0");
    }

    /**
     * Begins with a comma, in the form call takes its parameters; for example password(11,
     * "123456") gives id 11, name "pwd11", pwdValue "123456" plus PERMISSION.
     */
    private static String password(int id, String value) {
        return ",\"pwdInfo\":{\"id\":" + id + ",\"name\":\"pwd" + id + "\",\"pwdValue\":\"" + value + "\"," + PERMISSION + "}";
    }

    /**
     * more is spliced inside fpInfo just before its closing brace, so extra fields such as
     * fp_template_id and data_crc land in the same object; pass "" for none.
     */
    private static String fingerprint(int id, String more) {
        return ",\"phone\":\"13800000001\",\"fpInfo\":{\"id\":" + id + ",\"name\":\"fp" + id + "\",\"renter_id\":\"7\"," + PERMISSION + more + "}";
    }

    /** Records a finger on the lock and saves it under the id. */
    private String addFingerprint(int id) throws Exception {
        // Only the last reply is kept, because a fingerprint job ends on a progress reply and that
        // reply's errcode shows how far it got.
        return last(call("addFingerprintToLock", ",\"type\":1,\"bind_user\":\"alice\"" + fingerprint(id, "")));
    }

    @Test
    public void passwordsWrittenUpdatedAndDeletedOnTheLockAndTheServer() throws Exception {
        // right after initialize: the lock refuses a password it doesn't hold
        assertEquals(Arrays.asList("delPasswordOfLock success more {\"errcode\":6002,\"stageMsg\":\"连接设备成功\"}",
                "delPasswordOfLock error final {\"ret\":{\"errcode\":1102},\"err\":{\"errMsg\":\"删除密码失败\"}}"),
                call("delPasswordOfLock", ",\"pwdId\":11"));
        // Two ids are written so that the update and the delete below act on different passwords.
        assertEquals("writePassword2Lock success final {\"errcode\":0}", last(call("writePassword2Lock", password(11, "123456"))));
        assertEquals("writePassword2Lock success final {\"errcode\":0}", last(call("writePassword2Lock", password(12, "654321"))));
        // A type 3 update of id 12 with a new value; its single reply carries a successMsg rather
        // than an errcode.
        assertEquals(Arrays.asList("updatePassword2Lock success final {\"successMsg\":\"更新密码成功，上传密码到服务器成功\"}"),
                call("updatePassword2Lock", ",\"type\":3" + password(12, "777777")));
        // This time id 11 exists, so the same delete that failed at the start now succeeds.
        assertEquals(Arrays.asList("delPasswordOfLock success final {\"errcode\":0}"), call("delPasswordOfLock", ",\"pwdId\":11"));
        // Only 12 remains, so the delete removed 11 from the server as well as from the lock.
        assertEquals("[12]", server.device("1002").passwords.keySet().toString());
        // operation on the server holds the type given to the update, 3.
        assertEquals(3, server.device("1002").passwords.get(12).get("operation").getAsInt());
    }

    @Test
    public void theLocksPasswordListGoesToTheServerWhichGivesItsOwn() throws Exception {
        // right after initialize: the lock holds none yet
        assertEquals(Arrays.asList("updatePasswords2Server success more {\"errcode\":6002,\"stageMsg\":\"连接设备成功\"}",
                "updatePasswords2Server success final {\"errcode\":0}"), call("updatePasswords2Server", ""));
        // Values run from "123451" to "123454", since id % 10 is 1 to 4 for ids 11 to 14.
        for (int id = 11; id <= 14; id++) {
            call("writePassword2Lock", password(id, "12345" + (id % 10)));
        }
        // four passwords: the lock lists them in two posts
        assertEquals(Arrays.asList("updatePasswords2Server success final {\"errcode\":0}"), call("updatePasswords2Server", ""));
        // pwd_state is checked on the last id written.
        assertEquals(2, server.device("1002").passwords.get(14).get("pwd_state").getAsInt());
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        // The first four values are the outcome, a code, a message and a second outcome; the fifth
        // is the list, holding the four passwords the lock sent.
        List<Object> synced = sdk(2, cb -> sdk.getPasswordsFromServer(context(), UUID, cb));
        assertEquals(Arrays.asList("success", 0, "密码列表已经更新", "success"), synced.subList(0, 4));
        assertEquals(4, ((List<?>) synced.get(4)).size());
        // Without the update the list comes second and still holds four.
        assertEquals(4, ((List<?>) sdk(1, cb -> sdk.getPasswordsFromServerWithoutUpdate(context(), UUID, cb)).get(1)).size());
    }

    @Test
    public void openDoorEventsOfTheLockReachTheServer() throws Exception {
        call("openLock", ",\"userName\":\"alice\"");
        call("openLock", ",\"userName\":\"alice\"");
        // Two opens above give eventCount 2, and no warning was raised.
        assertEquals("uploadOpenDoorHistory2Server success final {\"errcode\":0,\"eventCount\":2,\"warnCount\":0}",
                last(call("uploadOpenDoorHistory2Server", ",\"syncType\":1")));
        assertEquals(2, server.device("1002").records("events").size());
        // The second event's sourceid is the lock number.
        assertEquals(1002, server.device("1002").records("events").get(1).getAsJsonObject().get("sourceid").getAsInt());
        assertEquals("getOpenDoorHistoryFromServer success final {\"errcode\":0}",
                last(call("getOpenDoorHistoryFromServer", ",\"endTime\":0,\"offset\":0,\"limit\":20")));
        // Reading the history back adds no event: the server still holds two.
        assertEquals(2, server.device("1002").records("events").size());
    }

    @Test
    public void fingerprintsAndTheirTemplatesGoBetweenTheLockAndTheServer() throws Exception {
        // the fingerprint jobs end on progress: no final reply
        assertEquals("addFingerprintToLock success more {\"errcode\":6039,\"stageMsg\":\"通知服务器门锁保存指纹模板成功\"}", addFingerprint(21));
        // msg_id on the server carries the bind_user given to addFingerprint.
        assertEquals("alice", server.device("1002").fingerprints.get(21).get("msg_id").getAsString());
        // A type 2 add for id 23: its fourth reply is checked only by its errcode prefix, and the
        // assertion message prints the whole reply if that fails.
        List<String> taken = call("addFingerprintToLock", ",\"type\":2" + fingerprint(23, ""));
        assertTrue(taken.get(3), taken.get(3).startsWith("addFingerprintToLock success more {\"errcode\":6042,"));
        assertEquals("addFingerprintToLock success more {\"errcode\":6043,\"stageMsg\":\"1\"}", last(taken));
        // The type 2 add posted a template named after the fingerprint; its crc is passed on to
        // the download below.
        JsonObject template = server.device("1002").records("fp_templates").get(0).getAsJsonObject();
        assertEquals("fp23", template.get("name").getAsString());
        // Downloads template "1" to id 24 with the server's crc, giving three progress replies and
        // no final one.
        assertEquals(Arrays.asList("downloadFingerprintTemplateToLock success more {\"errcode\":6033,\"stageMsg\":\"下载指纹模板到门锁成功\"}",
                "downloadFingerprintTemplateToLock success more {\"errcode\":6036,\"stageMsg\":\"门锁保存指纹模板成功\"}",
                "downloadFingerprintTemplateToLock success more {\"errcode\":6039,\"stageMsg\":\"通知服务器门锁保存指纹模板成功\"}"),
                call("downloadFingerprintTemplateToLock", fingerprint(24, ",\"fp_template_id\":\"1\",\"data_crc\":" + template.get("crc").getAsString())));
        assertEquals(Arrays.asList("updateFingerprintToLock success more {\"errcode\":6045,\"stageMsg\":\"更新指纹成功\"}",
                "updateFingerprintToLock success more {\"errcode\":6046,\"stageMsg\":\"更新指纹状态到服务器成功\"}"),
                call("updateFingerprintToLock", ",\"type\":2" + fingerprint(24, "")));
        // fp_state 5 on the server follows the type 2 update of id 24.
        assertEquals(5, server.device("1002").fingerprints.get(24).get("fp_state").getAsInt());
        // Deleting 21 twice gives errcode 6026 both times; only the message text tells the success
        // from the failure, so the text is asserted.
        assertEquals("deleteFingerprintFromLock success more {\"errcode\":6026,\"stageMsg\":\"删除指纹成功\"}",
                call("deleteFingerprintFromLock", fingerprint(21, "")).get(0));
        assertEquals("deleteFingerprintFromLock success more {\"errcode\":6026,\"stageMsg\":\"删除指纹失败\"}",
                call("deleteFingerprintFromLock", fingerprint(21, "")).get(0));
        // With 21 gone from the lock, an update of it ends in a final error.
        assertEquals(Arrays.asList("updateFingerprintToLock error final {\"ret\":{\"errcode\":1102},\"err\":{\"errMsg\":\"更新指纹返回结果失败\"}}"),
                call("updateFingerprintToLock", ",\"type\":1" + fingerprint(21, "")));
    }

    @Test
    public void theLocksFingerprintListGoesToTheServer() throws Exception {
        for (int id = 21; id <= 24; id++) {
            addFingerprint(id);
        }
        // four fingerprints: the lock lists them in two posts
        assertEquals(Arrays.asList("syncFingerprintList success more {\"errcode\":6020,\"stageMsg\":\"同步指纹列表到服务器成功\"}"),
                call("syncFingerprintList", ",\"phone\":\"13800000001\""));
        // All four ids added above reach the server.
        assertEquals("[21, 22, 23, 24]", server.device("1002").fingerprints.keySet().toString());
        assertEquals(2, server.device("1002").fingerprints.get(24).get("fp_state").getAsInt());
    }

    @Test
    public void theLocksCardsGoToTheServer() throws Exception {
        // Seeds a card the lock does not hold; after the sync the server's list is empty, so the
        // lock's list replaces the server's.
        server.device("1002").nfcCards.put("9", new JsonObject());
        assertEquals(Arrays.asList("updateNFCs2Server success final {\"successMsg\":\"同步NFC列表到服务器成功\"}"), call("updateNFCs2Server", ""));
        // the lock holds none
        assertTrue(server.device("1002").nfcCards.isEmpty());
    }

    @Test
    public void updateBleKeysFreezesAndUnfreezesAKeyTheLockHolds() throws Exception {
        // The key id is the lock number, with status 1 and zero begin and end.
        String key = ",\"blekeyId\":1002,\"permission\":{\"status\":1,\"begin\":0,\"end\":0}";
        assertEquals(Arrays.asList("updateBleKeys success final {\"errcode\":0,\"errMsg\":\"更新蓝牙钥匙成功\"}"),
                call("updateBleKeys", ",\"operation\":2" + key));
        // After operation 2 the open fails with 5014; after operation 3 below it succeeds again.
        assertEquals("openLock error final {\"ret\":{\"errcode\":5014},\"err\":{\"errMsg\":\"开锁失败\"}}",
                last(call("openLock", ",\"userName\":\"alice\"")));
        assertEquals(Arrays.asList("updateBleKeys success final {\"errcode\":0,\"errMsg\":\"更新蓝牙钥匙成功\"}"),
                call("updateBleKeys", ",\"operation\":3" + key));
        assertEquals("openLock success final {\"errcode\":0}", last(call("openLock", ",\"userName\":\"alice\"")));
        // Operation 1 on id 77 ends in a final error.
        assertEquals(Arrays.asList("updateBleKeys error final {\"ret\":{\"errcode\":1102},\"err\":{\"errMsg\":\"更新蓝牙钥匙失败\"}}"),
                call("updateBleKeys", ",\"operation\":1,\"blekeyId\":77,\"permission\":{\"status\":1,\"begin\":0,\"end\":0}"));
    }

    @Test
    public void jobsTheLegacyLockDoesNotSupportSaySo() throws Exception {
        // Each row pairs a job with the exact errMsg expected; every row expects errcode -1.
        String[][] jobs = {
                {"addFaceToLock", "该门锁不支持添加人脸"},
                {"syncFaceList", "该门锁不支持同步人脸列表"},
                {"batchOptionKey", "该门锁不支持批量修改"},
                {"deleteBleKey", "该门锁不支持删除蓝牙钥匙"},
                {"addPwd2Lock", "功能不支持"},
                {"updateBlackNFCs2Server", "该锁不支持该操作"},
        };
        for (String[] job : jobs) {
            // Every job gets the same fragment and must give a single final error.
            assertEquals(Arrays.asList(job[0] + " error final {\"ret\":{\"errcode\":-1},\"err\":{\"errMsg\":\"" + job[1] + "\"}}"),
                    call(job[0], ",\"phone\":\"13800000001\",\"bleKeyId\":1002,\"keyInfo\":{\"keyId\":51,\"pwdValue\":\"112233\"}"));
        }
    }

    @Test
    public void passThroughCommandsGoToTheLockUntilTheServerHasNoneLeft() throws Exception {
        // command 21: the lock's battery
        server.queueCommand("1002", "21", null, null);
        // The queued command yields exactly two replies: the lock's answer as escaped JSON inside
        // the first, then the final success.
        List<String> replies = call("downloadPassThroughCommand2Lock", "");
        assertEquals(2, replies.size());
        // The backslashes are there because the lock's reply sits as a JSON string inside the
        // reply's JSON.
        assertTrue(replies.get(0), replies.get(0).contains("\\\"command\\\":134,\\\"fields\\\":{\\\"16\\\":\\\"57\\\"}"));
        assertEquals("downloadPassThroughCommand2Lock success final {\"successMsg\":\"下发透传指令成功\"}", replies.get(1));
        // The lock's answer is also posted to the server once.
        assertEquals(1, server.device("1002").records("lock_replies").size());
    }

    @Test
    public void uploadLogFilesSendsTheSdksLog() throws Exception {
        // The log is enabled and a token set before the upload.
        host.call("enableLog", "{\"enableLog\":true}");
        host.call("setAccessToken", "{\"token\":\"tok-alice-0001\"}");
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        // The upload's callbacks give 100 and then "success", and the server's record holds the
        // given title and a nonzero length.
        assertEquals(Arrays.asList(100, "success"), sdk(1, cb -> sdk.uploadLogFiles(context(), "door log", UUID, cb)));
        JsonObject log = server.device("1002").records("unusual_logs").get(0).getAsJsonObject();
        assertEquals("door log", log.get("title").getAsString());
        assertTrue(log.get("length").getAsInt() > 0);
    }
}
