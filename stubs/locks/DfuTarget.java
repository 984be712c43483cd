package locks;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.norbetro.ydbleapi.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/**
 * Stands in for a lock's bootloader in DFU mode (a lock can't be had): a Secure DFU target, as
 * Nordic's DFU library drives it, with the opcodes it sends for one application image: select,
 * create, set PRN, checksum and execute of the command (init packet) and data objects. The init
 * packet of the stand-in's packages is the image's length and SHA-256 in hex, as text; after the
 * last data object the target checks the image against it, refuses one that doesn't match and
 * activates one that does.
 */
public class DfuTarget {

    public static final UUID SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    public static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final int COMMAND = 1;
    private static final int MAX_COMMAND = 256;
    private static final int MAX_DATA = 4096;
    private static final byte SUCCESS = 0x01;
    private static final byte NOT_SUPPORTED = 0x02;
    private static final byte EXTENDED_ERROR = 0x0B;
    private static final byte VERIFICATION_FAILED = 0x0C;

    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /** Answers on the control point. */
    private final Consumer<byte[]> answer;
    /** Takes a whole image that checked out, and restarts the lock. */
    private final Runnable activate;
    private int type;

    public DfuTarget(Consumer<byte[]> answer, Runnable activate) {
        this.answer = answer;
        this.activate = activate;
    }

    /** The DFU service: control point (write, notify) and packet (write without response). */
    public static List<BluetoothGattService> services() {
        BluetoothGattService dfu = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(StandInLock.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        dfu.addCharacteristic(controlPoint);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return Collections.singletonList(dfu);
    }

    /** A write of the app: object bytes on the packet characteristic, or a control point request. */
    public void written(UUID characteristic, byte[] value) {
        ByteArrayOutputStream object = type == COMMAND ? command : image;
        if (PACKET.equals(characteristic)) {
            object.write(value, 0, value.length);
            return;
        }
        byte op = value[0];
        switch (op) {
            case 0x06: // select: the object's largest size, and what of it is here
                type = value[1];
                object = type == COMMAND ? command : image;
                reply(op, SUCCESS, le(type == COMMAND ? MAX_COMMAND : MAX_DATA), le(object.size()), le(crc(object)));
                return;
            case 0x01: // create
                type = value[1];
                if (type == COMMAND) {
                    command.reset();
                }
                reply(op, SUCCESS);
                return;
            case 0x02: // packet receipt notifications: none are sent
                reply(op, SUCCESS);
                return;
            case 0x03: // checksum: offset and CRC-32 of all received
                reply(op, SUCCESS, le(object.size()), le(crc(object)));
                return;
            case 0x04: // execute
                String[] init = new String(command.toByteArray(), StandardCharsets.UTF_8).trim().split(" ");
                if (type == COMMAND || image.size() < Integer.parseInt(init[0])) {
                    reply(op, SUCCESS);
                } else if (image.size() == Integer.parseInt(init[0]) && init[1].equalsIgnoreCase(HexUtil.toHex(digest("SHA-256", image.toByteArray())))) {
                    reply(op, SUCCESS);
                    activate.run();
                } else {
                    reply(op, EXTENDED_ERROR, new byte[]{VERIFICATION_FAILED});
                }
                return;
            default:
                reply(op, NOT_SUPPORTED);
        }
    }

    private void reply(byte op, byte result, byte[]... fields) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0x60);
        reply.write(op);
        reply.write(result);
        for (byte[] field : fields) {
            reply.write(field, 0, field.length);
        }
        answer.accept(reply.toByteArray());
    }

    private static byte[] le(long n) {
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }

    private static long crc(ByteArrayOutputStream object) {
        CRC32 crc = new CRC32();
        crc.update(object.toByteArray());
        return crc.getValue();
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
