package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norbetro.ydbleapi.blecallback.YDBleCallback;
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

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import lockserver.LockServer;

/**
 * A job through LegacyOperatorFactory on Robolectric's Bluetooth: the battery query of a lock of
 * protocol level 0 finds the lock by its MAC, writes the command signed with the transfer key the
 * lock server hands out, and the lock's acknowledged, encrypted reply reaches the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyOperatorFactoryTest {

    private static final String DEVICE_ID = "1002";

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
    public void batteryQueryWritesASignedFrameAndReportsTheLocksReply() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        // A D2T2 model below firmware 5.10 is protocol level 0: LegacyOperatorFactory with transKey.
        assertEquals(0, sdk.initialize(context, record.lock.uuid, record.lock.mac, DEVICE_ID, "DSL-PB01", "5.1.0.0"));
        // initialize fetches the transfer key from the server; the app's first job waits for it.
        Field transKey = LegacyOperatorFactory.class.getDeclaredField("transKey");
        transKey.setAccessible(true);
        await(() -> record.lock.trans_secret.equals(get(transKey)));
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(record.lock.mac);
        shadowOf(device).setGattConnectionInterceptor(lock::plugInto);
        BluetoothDevice stranger = adapter.getRemoteDevice("C8:47:8C:00:10:09");

        sdk.getBatteryInfo(context, record.lock.mac, record.lock.uuid, callback());
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(stranger, -40, new byte[0]);
        scan.onLeScan(device, -70, new byte[0]);
        await(() -> lock.gatt != null);
        assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // Command 21 arrives as a 0x91 frame in 20-byte writes, XOR'd under the transfer key.
        byte[] frame = lock.awaitFrame();
        assertEquals(0x91, frame[8] & 0xff);
        long ts = ByteUtils.bytesToIntBE(Arrays.copyOfRange(frame, 13, 17));
        byte[] sealed = Arrays.copyOfRange(frame, 20, frame.length);
        String macPart = record.lock.uuid.substring(10);
        HashMap<Integer, byte[]> tlvs = StackL2Protocol.decryptDataWithTimestamp(sealed, macPart, ts, record.lock.trans_secret);
        assertArrayEquals(new byte[]{21}, tlvs.get(0x0A));
        lock.notify(BleFrame.buildAck(ByteUtils.packShortBE(frame[6], frame[7]), false));

        // The lock's battery report: the app acknowledges the frame, uploads the level, then reports it.
        byte[] battery = {0x10, 0, 1, 87};
        byte[] reply = BleFrame.encodeMessage(StackL2Protocol.buildEncryptDataPacket(0x86,
                BleCommandBuilder.encryptBlock32(battery, record.lock.trans_secret, macPart, ts), ts));
        lock.notify(reply);
        byte[] ack = lock.awaitFrame();
        assertArrayEquals(BleFrame.buildAck(ByteUtils.packShortBE(reply[6], reply[7]), true), ack);
        await(() -> success != null || error != null);
        assertEquals(null, error);
        assertArrayEquals(new Object[]{6048, "87"}, success);
        assertEquals(87, record.records("battery").get(0).getAsJsonObject().get("batt").getAsInt());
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

    private static Object get(Field field) {
        try {
            return field.get(LegacyOperatorFactory.getInstance());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no reply in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Short steps only: the 3 s rediscovery must not come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The lock's side of the GATT link: its UART service, the chunks written to it, notifications. */
    private static class FakeLock extends BluetoothGattCallback {
        BluetoothGatt gatt;
        BluetoothGattCallback sdk;
        BluetoothGattCharacteristic notify;
        final List<byte[]> chunks = new ArrayList<>();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        void plugInto(BluetoothGatt gatt) {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            sdk = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            this.gatt = gatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            sdk.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sdk.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            sdk.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] chunk = characteristic.getValue().clone();
            assertTrue(chunk.length <= 20);
            chunks.add(chunk);
            received.write(chunk, 0, chunk.length);
            sdk.onCharacteristicWrite(gatt, characteristic, status);
        }

        /** Waits for one whole L1 frame: 8 header bytes and the payload length they give. */
        byte[] awaitFrame() throws InterruptedException {
            await(() -> {
                byte[] bytes = received.toByteArray();
                return bytes.length >= 8 && bytes.length >= 8 + ByteUtils.packShortBE(bytes[2], bytes[3]);
            });
            byte[] frame = received.toByteArray();
            received.reset();
            return frame;
        }

        void notify(byte[] value) {
            notify.setValue(value);
            sdk.onCharacteristicChanged(gatt, notify);
        }
    }
}
