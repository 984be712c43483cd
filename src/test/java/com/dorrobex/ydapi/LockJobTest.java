package com.dorrobex.ydapi;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.uzmap.pkg.uzcore.EngineHost;

import lockserver.LockBook;
import lockserver.LockServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * What the job tests on a stand-in lock share: the lock server stand-in, YDBleApi under the engine
 * host pointed at it, and the lock initialized as its record gives it.
 */
abstract class LockJobTest {

    private final String deviceId;
    private final String lock;
    private final String initialize;
    LockServer server;
    EngineHost host;

    LockJobTest(String deviceId, String uuid, String mac, String model, String version) {
        this.deviceId = deviceId;
        lock = "\"uuid\":\"" + uuid + "\",\"bleMAC\":\"" + mac + "\"";
        initialize = "{" + lock + ",\"lockModel\":\"" + model + "\",\"bleVersion\":\"" + version + "\",\"deviceId\":\"" + deviceId + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        server = LockServer.start("127.0.0.1", 0);
        start();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("locks");
    }

    /** A new engine host, the SDK pointed at the server, and the lock initialized. */
    void start() throws Exception {
        host = new EngineHost("com.dorrobex.ydapi.YDBleApi");
        String url = "http://127.0.0.1:" + server.port() + "/";
        host.call("setYDAppMark", "{\"appMark\":\"demo\",\"saasUrl\":\"" + url + "\",\"passportUrl\":\"" + url + "\"}");
        host.call("setAccessToken", "{\"token\":\"tok-alice-0001\"}");
        host.call("initialize", initialize);
    }

    /** A new start whose phone has the lock alone in range, not yet bound: a bind finds it. */
    void startAloneUnbound() throws Exception {
        JsonObject book;
        try (Reader reader = Files.newBufferedReader(LockBook.DEFAULT_FILE, StandardCharsets.UTF_8)) {
            book = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonArray locks = new JsonArray();
        book.getAsJsonArray("locks").forEach(lock -> {
            if (lock.getAsJsonObject().get("device_id").getAsString().equals(deviceId)) {
                lock.getAsJsonObject().addProperty("bound", false);
                locks.add(lock);
            }
        });
        book.add("locks", locks);
        Path file = Files.createTempFile("locks", ".json");
        Files.write(file, book.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("locks", file.toString());
        start();
    }

    /** Calls a jsmethod with the lock's uuid and MAC and the params after them. */
    List<String> call(String method, String params) throws Exception {
        return host.call(method, "{" + lock + params + "}");
    }

    static String last(List<String> replies) {
        return replies.isEmpty() ? "" : replies.get(replies.size() - 1);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs an SDK call and the phone until its callback has answered; gives what it heard. */
    List<Object> sdk(Consumer<Callbacks> job) throws Exception {
        return sdk(1, job);
    }

    /** Runs an SDK call and the phone until its callback has answered so many times; gives what it heard. */
    List<Object> sdk(int answers, Consumer<Callbacks> job) throws Exception {
        List<Object> answer = new ArrayList<>();
        job.accept(new Callbacks(answer));
        host.run(() -> answer.stream().filter(a -> a.equals("success") || a.equals("error")).count() >= answers);
        return answer;
    }

    /** The callbacks of the SDK-only calls, noting what they hear. */
    static class Callbacks implements YDBleCallback.GeneralCallback, YDBleCallback.OperatePwdCallback,
            YDBleCallback.ProgressCallback {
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
}
