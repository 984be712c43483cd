package com.uzmap.pkg.uzcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import locks.StandInLock;
import lockserver.LockBook;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The APICloud engine's part, on Robolectric's Android: an Activity as the engine's window, one
 * module instance in it, jsmethod calls made on it, and what the module asks of the engine done as
 * the engine does it (activities launched, results handed back, views put in the window). The
 * phone it runs on has the stand-in locks of the lock server's data file in its Bluetooth range
 * (-Dlocks=FILE names another file). A service the module starts runs as on Android, on its own
 * thread for an IntentService, until it stops itself.
 */
public class EngineHost {

    /** Longest wait for a call's final reply, in the looper's time. */
    private static final long MAX_WAIT_MS = 40_000;
    /** How long, in real time, nothing may happen before a call is taken as done: a server may answer late. */
    private static final long QUIET_MS = 2_000;

    private final Activity window;
    private final UZModule module;
    private final List<Activity> started = new ArrayList<>();
    private final Map<BluetoothDevice, StandInLock> inRange = new LinkedHashMap<>();
    private final Set<BluetoothAdapter.LeScanCallback> heard = new HashSet<>();
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    public EngineHost(String moduleClass) throws Exception {
        // Each host is a new app process: the SDK's singletons start anew.
        for (String name : new String[]{"manager.CommandSender", "manager.LegacyOperatorFactory", "manager.BleApiManager",
                "manager.DeviceInfoManager", "util.PreferenceHelper"}) {
            Field instance = Class.forName("com.norbetro.ydbleapi." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        window = Robolectric.buildActivity(Activity.class).setup().get();
        // The phone the engine runs on has Bluetooth LE, switched off until someone enables it.
        shadowOf(window.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        for (StandInLock lock : StandInLock.inRange(LockBook.load(Paths.get(System.getProperty("locks",
                LockBook.DEFAULT_FILE.toString()))))) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.mac());
            shadowOf(device).setName(lock.name());
            shadowOf(device).setGattConnectionInterceptor(gatt -> new LockLink(lock).plugInto(gatt));
            inRange.put(device, lock);
        }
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
        run(() -> done[0]);
        return replies;
    }

    /**
     * Runs the main looper, as the phone's time passes, until done or nothing is left to do or the
     * wait ends.
     */
    public void run(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        for (long waited = 0; !done.getAsBoolean() && waited < MAX_WAIT_MS
                && System.currentTimeMillis() - quietSince < QUIET_MS; waited += 100) {
            looper.idleFor(Duration.ofMillis(100));
            advertise();
            boolean acted = launchStarted() | runStarted();
            Thread.sleep(5);
            if (!looper.isIdle() || !looper.getNextScheduledTaskTime().isZero() || acted) {
                quietSince = System.currentTimeMillis();
            }
        }
        looper.idle();
        launchStarted();
    }

    /** Each scan the phone starts hears every lock in range once. */
    private void advertise() {
        Set<BluetoothAdapter.LeScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
        heard.retainAll(scans);
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            if (heard.add(scan)) {
                inRange.forEach((device, lock) -> {
                    shadowOf(device).setName(lock.name());
                    scan.onLeScan(device, lock.rssi(), lock.scanRecord());
                });
            }
        }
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

    /**
     * Creates and starts the services the module started, and destroys those that stopped
     * themselves; true while one runs.
     */
    @SuppressWarnings("unchecked")
    private boolean runStarted() {
        for (ServiceController<? extends Service> service : new ArrayList<>(running)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                running.remove(service.destroy());
            }
        }
        Intent intent = shadowOf(window.getApplication()).getNextStartedService();
        if (intent != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                running.add(Robolectric.buildService(type, intent).create().startCommand(0, running.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return !running.isEmpty();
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

    /**
     * A GATT link to a stand-in lock on Robolectric's shadows: the lock's services, the link coming
     * up, each write handed to the lock, and the lock's notifications handed to the app's callback.
     * As on a phone, a change of the link's state and the services found reach the app after the
     * call that caused them has returned.
     */
    public static class LockLink extends BluetoothGattCallback {
        private final StandInLock lock;
        private final Handler main = new Handler(Looper.getMainLooper());
        private BluetoothGattCallback app;

        public LockLink(StandInLock lock) {
            this.lock = lock;
        }

        public void plugInto(BluetoothGatt gatt) {
            BluetoothGattCharacteristic notify = null;
            for (BluetoothGattService service : lock.services()) {
                shadowOf(gatt).addDiscoverableService(service);
                notify = notify != null ? notify : service.getCharacteristic(lock.notifyCharacteristic());
            }
            shadowOf(gatt).allowCharacteristicNotification(notify);
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            BluetoothGattCharacteristic toApp = notify;
            lock.connected(value -> main.post(() -> {
                toApp.setValue(value);
                app.onCharacteristicChanged(gatt, toApp);
            }), () -> main.post(gatt::disconnect));
            main.post(gatt::connect);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            lock.written(characteristic.getUuid(), characteristic.getValue().clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
