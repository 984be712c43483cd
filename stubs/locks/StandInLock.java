package locks;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.norbetro.ydbleapi.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import lockserver.LockBook;

/**
 * Stands in for a door lock on the phone's Bluetooth (a lock can't be had): one lock of the lock
 * server stand-in's data file, with its MAC, uuid and secrets. It advertises, exposes its GATT
 * services, takes the bytes the app writes and sends its answers as notifications. What a GATT
 * link needs of Android's Bluetooth is the host's part (the start's engine host plugs it in).
 */
public abstract class StandInLock {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final LockBook.Lock record;
    /** Battery level in percent, as the battery characteristic and the lock's replies give it. */
    protected int battery = 87;
    /** Sends a notification to the app on the notify characteristic; set by the host on connect. */
    private Consumer<byte[]> notifier;
    /** Ends the link from the lock's side; set by the host on connect. */
    private Runnable hangUp;

    protected StandInLock(LockBook.Lock record) {
        this.record = record;
    }

    /** The locks of a data file in the phone's range, each of the kind its model and version give. */
    public static List<StandInLock> inRange(LockBook book) {
        List<StandInLock> locks = new ArrayList<>();
        for (LockBook.Lock record : book.locks) {
            if (CommonUtils.getModelLevel(record.model, CborLock.VERSION) > 1) {
                locks.add(new CborLock(record));
            } else if (CommonUtils.getModelLevel(record.model, LegacyLock.VERSION) <= 1) {
                locks.add(new LegacyLock(record));
            }
        }
        return locks;
    }

    public String mac() {
        return record.mac;
    }

    /** The name the lock advertises. */
    public abstract String name();

    public int rssi() {
        return -60;
    }

    /** The advertising data: flags and, where the lock has it, its manufacturer data. */
    public byte[] scanRecord() {
        return new byte[]{2, 0x01, 0x06};
    }

    public abstract UUID writeCharacteristic();

    public abstract UUID notifyCharacteristic();

    /** The lock's GATT services: the one it talks on, and the battery service. */
    public List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService talk = new BluetoothGattService(service(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        talk.addCharacteristic(new BluetoothGattCharacteristic(writeCharacteristic(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyCharacteristic(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        talk.addCharacteristic(notify);
        services.add(talk);
        BluetoothGattService batteryService = new BluetoothGattService(batteryService(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(batteryLevel(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(level);
        services.add(batteryService);
        return services;
    }

    protected abstract UUID service();

    protected abstract UUID batteryService();

    protected abstract UUID batteryLevel();

    /** A new link: nothing of an earlier session holds. */
    public void connected(Consumer<byte[]> notifier, Runnable hangUp) {
        this.notifier = notifier;
        this.hangUp = hangUp;
    }

    /** One write of the app on the write characteristic. */
    public abstract void written(byte[] chunk);

    /** One write of the app on a characteristic of the lock's services. */
    public void written(UUID characteristic, byte[] chunk) {
        written(chunk);
    }

    protected void send(byte[] value) {
        notifier.accept(value);
    }

    protected void hangUp() {
        hangUp.run();
    }
}
