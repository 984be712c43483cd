package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The lock's side of a GATT link on Robolectric's shadows, for the tests of both lock classes: its
 * service, the chunks written to it, and notifications sent back to the SDK's callback.
 */
class GattLock extends BluetoothGattCallback {
    BluetoothGatt gatt;
    BluetoothGattCallback sdk;
    BluetoothGattCharacteristic notify;
    final List<byte[]> chunks = new ArrayList<>();
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final String serviceUuid;
    private final String writeUuid;
    private final String notifyUuid;

    GattLock(String serviceUuid, String writeUuid, String notifyUuid) {
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
    }

    void plugInto(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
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
        chunks.add(chunk);
        received.write(chunk, 0, chunk.length);
        sdk.onCharacteristicWrite(gatt, characteristic, status);
    }

    void notify(byte[] value) {
        notify.setValue(value);
        sdk.onCharacteristicChanged(gatt, notify);
    }

    /**
     * Runs the main looper in short steps until done, or fails after 10 s: 50 ms is the connect
     * delay after a scan hit, and the 3 s rediscovery must not come due.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no reply in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
