package locks;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.norbetro.ydbleapi.bean.Constants;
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

    public static final UUID CCCD = UUID.fromString(Constants.CLIENT_CHARACTERISTIC_CONFIG);

    public final LockBook.Lock record;
    /** Battery level in percent, as the battery characteristic and the lock's replies give it. */
    protected int battery = 87;
    /** Whether it is bound: as its record says, until a bind completes. */
    protected boolean bound;
    /** Sends a notification to the app on the notify characteristic; set by the host on connect. */
    private Consumer<byte[]> notifier;
    /** Ends the link from the lock's side; set by the host on connect. */
    private Runnable hangUp;

    /** The service it talks on with its write and notify characteristics, and its battery level's. */
    private final UUID service;
    private final UUID write;
    private final UUID notify;
    private final UUID batteryService;
    private final UUID batteryLevel;

    protected StandInLock(LockBook.Lock record, String service, String write, String notify,
                          String batteryService, String batteryLevel) {
        this.record = record;
        this.service = UUID.fromString(service);
        this.write = UUID.fromString(write);
        this.notify = UUID.fromString(notify);
        this.batteryService = UUID.fromString(batteryService);
        this.batteryLevel = UUID.fromString(batteryLevel);
        this.bound = record.bound;
    }

    /** The locks of a data file in the phone's range, each of the kind its model and version give. */
    public static List<StandInLock> inRange(LockBook book) {
        List<StandInLock> locks = new ArrayList<>();
        for (LockBook.Lock record : book.locks) {
            if (CommonUtils.getModelLevel(record.model, CborLock.VERSION) > 1) {
                locks.add(new CborLock(record));
            } else if (CommonUtils.isNpSupported(record.model, TransKeyLock.VERSION)) {
                locks.add(new LegacyLock(record));
            } else {
                locks.add(new TransKeyLock(record));
            }
        }
        return locks;
    }

    public String mac() {
        return record.mac;
    }

    /** The name the lock advertises: "DingDing", which a bind scans for, while it isn't bound, else its model. */
    public String name() {
        return bound ? record.model : "DingDing";
    }

    public int rssi() {
        return -60;
    }

    /** The advertising data: flags and, where the lock has it, its manufacturer data. */
    public byte[] scanRecord() {
        return new byte[]{2, 0x01, 0x06};
    }

    public UUID notifyCharacteristic() {
        return notify;
    }

    /** The lock's GATT services: the one it talks on, and the battery service. */
    public List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService talk = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        talk.addCharacteristic(new BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic toApp = new BluetoothGattCharacteristic(notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        toApp.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        talk.addCharacteristic(toApp);
        services.add(talk);
        BluetoothGattService batteryLevels = new BluetoothGattService(batteryService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(batteryLevel,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) battery});
        batteryLevels.addCharacteristic(level);
        services.add(batteryLevels);
        return services;
    }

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
