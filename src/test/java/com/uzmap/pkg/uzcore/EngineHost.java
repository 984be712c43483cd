package com.uzmap.pkg.uzcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The APICloud engine's part, on Robolectric's Android: an Activity as the engine's window, one
 * module instance in it, jsmethod calls made on it, and what the module asks of the engine done as
 * the engine does it (activities launched, results handed back, views put in the window).
 */
public class EngineHost {

    /** Longest wait for a call's final reply, in the looper's time. */
    private static final long MAX_WAIT_MS = 30_000;

    private final Activity window;
    private final UZModule module;
    private final List<Activity> started = new ArrayList<>();

    public EngineHost(String moduleClass) throws Exception {
        window = Robolectric.buildActivity(Activity.class).setup().get();
        // The phone the engine runs on has Bluetooth LE, switched off until someone enables it.
        shadowOf(window.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        module = (UZModule) Class.forName(moduleClass)
                .getConstructor(UZWebView.class).newInstance(new UZWebView(window));
    }

    public Activity activity() {
        return window;
    }

    public UZModule module() {
        return module;
    }

    /** Activities the module started, in order. */
    public List<Activity> started() {
        return started;
    }

    /**
     * Calls jsmethod_{method} with the JSON params and runs the main looper until the final reply
     * comes or the wait ends; returns each reply as "method success|error final|more json".
     */
    public List<String> call(String method, String params) throws Exception {
        List<String> replies = new ArrayList<>();
        boolean[] done = {false};
        UZModuleContext context = new UZModuleContext(new JSONObject(params), (success, ret, err, isFinal) -> {
            String json = success ? String.valueOf(ret) : "{\"ret\":" + ret + ",\"err\":" + err + "}";
            replies.add(method + " " + (success ? "success" : "error") + " " + (isFinal ? "final" : "more")
                    + " " + json);
            done[0] |= isFinal;
        });
        try {
            module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        } catch (InvocationTargetException e) {
            // As an engine does, a call that throws ends with its exception, and the next call goes on.
            replies.add(method + " exception " + e.getCause());
            return replies;
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (long waited = 0; !done[0] && waited < MAX_WAIT_MS && quiet < 20; waited += 100) {
            looper.idleFor(Duration.ofMillis(100));
            boolean acted = launchStarted();
            Thread.sleep(5);
            quiet = looper.isIdle() && looper.getNextScheduledTaskTime().isZero() && !acted ? quiet + 1 : 0;
        }
        looper.idle();
        launchStarted();
        return replies;
    }

    /** Launches the activities the module started and hands a finished one's result back. */
    private boolean launchStarted() {
        ShadowActivity shadow = shadowOf(window);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        Intent intent = forResult != null ? forResult.intent : shadow.getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        if (forResult != null) {
            shadow.getNextStartedActivity();
        }
        Activity activity = launch(intent);
        started.add(activity);
        if (forResult != null && activity.isFinishing()) {
            ShadowActivity result = shadowOf(activity);
            module.onActivityResult(forResult.requestCode, result.getResultCode(), result.getResultIntent());
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
