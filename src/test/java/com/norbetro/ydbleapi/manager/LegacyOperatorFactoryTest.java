package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.norbetro.ydbleapi.manager.GattLock.await;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.protocol.BleCommand;
import com.norbetro.ydbleapi.protocol.BleCommandBuilder;
import com.norbetro.ydbleapi.protocol.BleFrame;
import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.StackL2Protocol;
import com.norbetro.ydbleapi.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Consumer;

import lockserver.LockSecrets;
import lockserver.LockServer;

/**
 * A job through LegacyOperatorFactory on Robolectric's Bluetooth: the battery query of a lock of
 * protocol level 0 finds the lock by its MAC, writes the command signed with the transfer key the
 * lock server hands out, and the lock's acknowledged, encrypted reply reaches the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyOperatorFactoryTest {

    private static final String DEVICE_ID = "1002";
    private static final String CHALLENGE = "5d0c9e27a4f1b836";

    private LockServer server;
    private LockServer.Device record;
    private final FakeLock lock = new FakeLock();
    private Object[] success;
    private String error;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{LegacyOperatorFactory.class, BleApiManager.class, PreferenceHelper.class, DeviceInfoManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = LockServer.start("127.0.0.1", 0);
        record = server.device(DEVICE_ID);
        String url = "http://127.0.0.1:" + server.port() + "/";
        BleApiManager.getInstance().setYDAppMark("mark", url, url);
        Context context = RuntimeEnvironment.getApplication();
        BleApiManager.getInstance().setAccessToken(context, "tok-alice-0001", callback());
        await(() -> success != null || error != null);
        success = null;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void batteryQuerySetsTheServersSessionKeyAndReportsTheLocksReply() throws Exception {
        String sessionKey = openSession(sdk -> sdk.getBatteryInfo(RuntimeEnvironment.getApplication(),
                record.lock.mac, record.lock.uuid, callback()));

        // Command 21 sealed with that session key; the lock's battery report comes back under it.
        assertEquals(21, lock.command(lock.awaitFrame(), sessionKey, CHALLENGE));
        long ts = System.currentTimeMillis() / 1000;
        lock.reply(StackL2Protocol.buildNewProtocolEncryptPacket(0x86,
                BleCommandBuilder.encryptBlock16(new byte[]{0x10, 0, 1, 87}, sessionKey, CHALLENGE, ts), ts));
        await(() -> success != null || error != null);
        assertEquals(null, error);
        assertArrayEquals(new Object[]{6048, "87"}, success);
        assertEquals(87, record.records("battery").get(0).getAsJsonObject().get("batt").getAsInt());
    }

    @Test
    public void lockConfigIsWrittenOnceTheSessionIsSet() throws Exception {
        LockConfigInfo config = new LockConfigInfo();
        config.authOverDueEnable = 1;
        String sessionKey = openSession(sdk -> sdk.setConfig2Lock(RuntimeEnvironment.getApplication(),
                record.lock.mac, record.lock.uuid, config, callback()));

        // Mode 33 writes the configuration (field 0x96), not the config request (command 38).
        lock.command(lock.awaitFrame(), sessionKey, CHALLENGE);
        assertArrayEquals(new byte[]{(byte) 0xd0, 0, 1, 1}, Arrays.copyOf(lock.fields.get(0x96), 4));
    }

    /**
     * Starts a job of a D3N lock (protocol level 1: LegacyOperatorFactory on the session-key
     * protocol), lets the SDK find the lock by its MAC and sets the session: the app asks for a
     * challenge, writes the server's raw frame, and the lock opens it with its raw key.
     */
    private String openSession(Consumer<YDApartmentSDK> job) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        assertEquals(0, sdk.initialize(context, record.lock.uuid, record.lock.mac, DEVICE_ID, record.lock.model, "3.1.0.0"));
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(record.lock.mac);
        shadowOf(device).setGattConnectionInterceptor(lock::plugInto);
        BluetoothDevice stranger = adapter.getRemoteDevice("C8:47:8C:00:10:09");

        job.accept(sdk);
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(stranger, -40, new byte[0]);
        scan.onLeScan(device, -70, new byte[0]);
        await(() -> lock.gatt != null);
        assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // No session yet: the app asks for a challenge (command 39, unsigned), the lock posts one.
        assertEquals(39, lock.command(lock.awaitFrame(), null, null));
        lock.reply(StackL2Protocol.buildHeader(0x86), BleCommandBuilder.encodeTlv(0xD2, CHALLENGE.getBytes()));

        // The server's raw frame (command 8, set session key) carries the key the lock derives too.
        String rawKey = LockSecrets.rawKey(record.lock.lock_secret, CHALLENGE.getBytes());
        assertEquals(8, lock.command(lock.awaitFrame(), rawKey, CHALLENGE));
        String sessionKey = new String(lock.fields.get(BleCommand.SNG_DATA));
        assertEquals(LockSecrets.sessionKey(record.lock.lock_secret, CHALLENGE.getBytes()), sessionKey);
        lock.reply(StackL2Protocol.buildHeader(8), BleCommandBuilder.encodeTlv(BleCommand.SNG_RESULT_CODE, new byte[]{0}));
        return sessionKey;
    }

    private YDBleCallback.GeneralCallback callback() {
        return new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                success = params;
            }

            @Override
            public void onError(int code, String msg) {
                error = code + " " + msg;
            }
        };
    }

    /** The lock's side on its UART service; no write may exceed the default MTU's 20 bytes. */
    private static class FakeLock extends GattLock {
        FakeLock() {
            super("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                    "6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            assertTrue(characteristic.getValue().length <= 20);
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        HashMap<Integer, byte[]> fields;

        /**
         * Acknowledges an app frame and gives its command: the fields of a frame sealed with key
         * and code (null for an unsigned one) are kept.
         */
        int command(byte[] frame, String key, String code) {
            notify(BleFrame.buildAck(ByteUtils.packShortBE(frame[6], frame[7]), false));
            byte[] l2 = Arrays.copyOfRange(frame, 8, frame.length);
            fields = key == null ? BleCommandBuilder.parseTlvMap(Arrays.copyOfRange(l2, 2, l2.length))
                    : StackL2Protocol.decryptDataWithKeys(Arrays.copyOfRange(l2, 5, l2.length), key, code);
            return fields.containsKey(0x0A) ? fields.get(0x0A)[0] & 0xff : -1;
        }

        /** Posts an L2 reply in an L1 frame; the app acknowledges it. */
        void reply(byte[]... l2) throws InterruptedException {
            byte[] frame = BleFrame.encodeMessage(ByteUtils.concat(l2));
            notify(frame);
            assertArrayEquals(BleFrame.buildAck(ByteUtils.packShortBE(frame[6], frame[7]), true), awaitFrame());
        }

        /** Waits for one whole L1 frame: 8 header bytes and the payload length they give. */
        byte[] awaitFrame() throws InterruptedException {
            await(() -> {
                byte[] bytes = received.toByteArray();
                return bytes.length >= 8 && bytes.length >= 8 + ByteUtils.packShortBE(bytes[2], bytes[3]);
            });
            byte[] bytes = received.toByteArray();
            int length = 8 + ByteUtils.packShortBE(bytes[2], bytes[3]);
            received.reset();
            received.write(bytes, length, bytes.length - length);
            return Arrays.copyOf(bytes, length);
        }
    }
}
