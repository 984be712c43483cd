package com.dorrobex.ydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDApartmentSDK;
import com.uzmap.pkg.uzcore.EngineHost;

import lockserver.LockServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * YDBleApi's data jobs on lock 1001 (DSL-PB25, CommandSender's), the stand-in lock that the start
 * puts in range, and the lock server stand-in: what each reads or writes on the lock and the server;
 * the SDK's data calls that no jsmethod reaches through YDApartmentSDK.
 */
@RunWith(RobolectricTestRunner.class)
public class YDBleApiCommandSenderDataTest {

    private static final String UUID = "c8478c0010010001";
    private static final String MAC = "C8:47:8C:00:10:01";
    private static final String LOCK = "\"uuid\":\"" + UUID + "\",\"bleMAC\":\"" + MAC + "\"";

    private LockServer server;
    private EngineHost host;

    @Before
    public void setUp() throws Exception {
        server = LockServer.start("127.0.0.1", 0);
        host = new EngineHost("com.dorrobex.ydapi.YDBleApi");
        String url = "http://127.0.0.1:" + server.port() + "/";
        host.call("setYDAppMark", "{\"appMark\":\"demo\",\"saasUrl\":\"" + url + "\",\"passportUrl\":\"" + url + "\"}");
        host.call("setAccessToken", "{\"token\":\"tok-alice-0001\"}");
        host.call("initialize", "{" + LOCK + ",\"lockModel\":\"DSL-PB25\",\"bleVersion\":\"7.1.0.0\",\"deviceId\":\"1001\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> call(String method, String params) throws Exception {
        List<String> replies = host.call(method, "{" + LOCK + params + "}");
        System.out.println("REPLIES " + method + " " + replies);
        return replies;
    }

    private static String last(List<String> replies) {
        return replies.isEmpty() ? "" : replies.get(replies.size() - 1);
    }

    private static String password(int id, String value) {
        return ",\"pwdInfo\":{\"id\":" + id + ",\"name\":\"pwd" + id + "\",\"pwdValue\":\"" + value
                + "\",\"permission\":{\"status\":2,\"begin\":1700000000000,\"end\":1800000000000}}";
    }

    /** Runs an SDK call and the phone until its callback answers; gives the answers. */
    private List<Object> sdk(int answers, SdkCall job) throws Exception {
        List<Object> answer = new ArrayList<>();
        job.run(new Callbacks(answer));
        host.run(() -> answer.stream().filter(a -> a.equals("success") || a.equals("error")).count() >= answers);
        System.out.println("SDK " + answer);
        return answer;
    }

    private interface SdkCall {
        void run(Callbacks callback);
    }

    /** Every callback kind the SDK-only calls take, noting what they hear. */
    private static class Callbacks implements YDBleCallback.OperatePwdCallback, YDBleCallback.ProgressCallback {
        final List<Object> answer;

        Callbacks(List<Object> answer) {
            this.answer = answer;
        }

        @Override
        public void onSuccess(Object... params) {
            answer.add("success");
            answer.addAll(Arrays.asList(params));
        }

        @Override
        public void onStage(int stage, String msg) {
        }

        @Override
        public void onProgress(int percent) {
            answer.add(percent);
        }

        @Override
        public void onError(int code, String msg) {
            answer.addAll(Arrays.asList("error", code, msg));
        }
    }

    private static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void passwordsWrittenUpdatedAndDeletedOnLockAndServer() throws Exception {
        call("writePassword2Lock", password(11, "123456"));
        call("writePassword2Lock", password(12, "654321"));
        call("writePassword2Lock", password(12, "654321"));
        call("updatePassword2Lock", ",\"type\":3" + password(12, "777777"));
        call("updatePassword2Lock", ",\"type\":3" + password(13, "777777"));
        call("delPasswordOfLock", ",\"pwdId\":11");
        call("delPasswordOfLock", ",\"pwdId\":11");
        call("updatePasswords2Server", "");
        System.out.println("SERVER " + server.device("1001").passwords + " " + server.device("1001").grants);
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        sdk(2, cb -> sdk.getPasswordsFromServer(context(), UUID, cb));
        sdk(1, cb -> sdk.getPasswordsFromServerWithoutUpdate(context(), UUID, cb));
    }

    @Test
    public void history() throws Exception {
        call("openLock", ",\"userName\":\"alice\"");
        call("openLock", ",\"userName\":\"alice\"");
        call("uploadOpenDoorHistory2Server", ",\"syncType\":1");
        System.out.println("SERVER " + server.device("1001").records("history"));
        call("getOpenDoorHistoryFromServer", ",\"endTime\":0,\"offset\":0,\"limit\":20");
    }

    @Test
    public void keyLists() throws Exception {
        call("addFp2Lock", ",\"keyInfo\":{\"keyId\":21,\"permission\":{\"begin\":1,\"end\":2}}");
        call("addFace2Lock", ",\"keyInfo\":{\"keyId\":31}");
        call("addNFC2Lock", ",\"keyInfo\":{\"keyId\":41}");
        call("addPwd2Lock", ",\"keyInfo\":{\"keyId\":51,\"pwdValue\":\"112233\"}");
        call("batchOptionKey", ",\"phone\":\"13800000001\",\"batchOptionKeyInfo\":{\"keyIdCnt\":2,\"keyIdList\":[7,8],\"keyType\":\"black_nfc\",\"option\":\"add\"}");
        call("syncFingerprintList", ",\"phone\":\"13800000001\"");
        call("syncFaceList", ",\"phone\":\"13800000001\"");
        call("updateNFCs2Server", "");
        call("updateBlackNFCs2Server", "");
        call("deleteBleKey", ",\"phone\":\"13800000001\",\"bleKeyId\":1001");
        System.out.println("SERVER " + server.device("1001").grants + " " + server.device("1001").records);
    }

    @Test
    public void nb() throws Exception {
        call("setRoomInfoToLock", "");
        call("setNBActive", "");
        call("bleBindNbLock", "");
        System.out.println("SERVER " + server.device("1001").latest);
    }

    @Test
    public void passThrough() throws Exception {
        com.google.gson.JsonObject args = new com.google.gson.JsonObject();
        args.addProperty("keyId", 61);
        args.addProperty("pwdValue", "445566");
        server.queueCommand("1001", "add_pwd", null, args);
        server.queueCommand("1001", "delete_pwd", null, args);
        call("downloadPassThroughCommand2Lock", "");
        System.out.println("SERVER " + server.device("1001").records);
    }

    @Test
    public void ota() throws Exception {
        YDApartmentSDK.getInstance().setOtaSendTimes(3);
        host.call("updateFirmware", "{}").forEach(r -> System.out.println("REPLY " + r));
        System.out.println("SERVER " + server.device("1001").latest);
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        sdk(1, cb -> sdk.uploadLogFiles(context(), UUID, "alice", cb));
    }
}
