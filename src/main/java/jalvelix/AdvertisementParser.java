package jalvelix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import rogo.iot.module.utils.ByteUtil;

/**
 * Reads BLE advertisement data: a run of AD structures, each a length byte, a type byte and data.
 */
public class AdvertisementParser {
    /**
     * Low 64 bits of the Bluetooth Base UUID. fromShort puts a 16-bit uuid into the high half.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /** The 16-bit (types 2, 3) and 128-bit (types 6, 7) service uuids listed. */
    public static List<UUID> parseServiceUuids(byte[] advertisementData) {
        List<UUID> uuids = new ArrayList<>();
        for (byte[] field : fields(advertisementData)) {
            // The buffer skips the type byte, because AD data is little-endian.
            ByteBuffer data = ByteBuffer.wrap(field, 1, field.length - 1).order(ByteOrder.LITTLE_ENDIAN);
            if (field[0] == 0x02 || field[0] == 0x03) {
                // A trailing odd byte is dropped.
                while (data.remaining() >= 2) {
                    uuids.add(fromShort(data.getShort()));
                }
            } else if (field[0] == 0x06 || field[0] == 0x07) {
                while (data.remaining() >= 16) {
                    // 128-bit uuids come least significant half first, so the first long read is
                    // the low half.
                    long lsb = data.getLong();
                    uuids.add(new UUID(data.getLong(), lsb));
                }
            }
        }
        return uuids;
    }

    /** The service data (type 0x16) of the provisioning service, or null. */
    public static byte[] parseWileDirectData(byte[] advertisementData) {
        for (byte[] field : fields(advertisementData)) {
            // length >= 3 guarantees a type byte plus a 2-byte uuid. The first matching structure
            // wins.
            if (field[0] == 0x16 && field.length >= 3
                    && fromShort(ByteBuffer.wrap(field, 1, 2).order(ByteOrder.LITTLE_ENDIAN).getShort()).equals(BleUuids.PROV_SERVICE)) {
                return Arrays.copyOfRange(field, 3, field.length);
            }
        }
        return null;
    }

    public static String parseProductId(String name, byte[] advertisementData) {
        String productId = parseProductIdFromName(name);
        return productId != null ? productId : parseProductIdFromData(advertisementData);
    }

    /** The hex part after the name's last '-', upper-cased, or null. */
    public static String parseProductIdFromName(String name) {
        if (name == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no '-', so the whole name is tried. "Lamp-0a1B" gives
        // "0A1B", while "Lamp-abc" gives null because it has an odd length.
        String id = name.substring(name.lastIndexOf('-') + 1);
        return !id.isEmpty() && id.length() % 2 == 0 && id.matches("[0-9A-Fa-f]+") ? id.toUpperCase() : null;
    }

    /** The manufacturer data (type 0xFF) after its two company id bytes, as upper-case hex, or null. */
    public static String parseProductIdFromData(byte[] advertisementData) {
        for (byte[] field : fields(advertisementData)) {
            // More than 3 bytes means the type, the two company id bytes and at least one data
            // byte.
            if (field[0] == (byte) 0xFF && field.length > 3) {
                return ByteUtil.bytesToHex(Arrays.copyOfRange(field, 3, field.length)).toUpperCase();
            }
        }
        return null;
    }

    private static UUID fromShort(short uuid16) {
        // 0xA001 gives msb 0x0000A00100001000, which is BleUuids.PROV_SERVICE. The 0xFFFF mask
        // stops a negative short from sign-extending.
        return new UUID(((uuid16 & 0xFFFFL) << 32) | 0x1000L, BASE_UUID_LSB);
    }

    /** Each AD structure as its type byte followed by its data. */
    private static List<byte[]> fields(byte[] advertisementData) {
        List<byte[]> fields = new ArrayList<>();
        int i = 0;
        while (advertisementData != null && i < advertisementData.length) {
            int length = advertisementData[i] & 0xff;
            // Stops at a zero length, which is padding, or when a structure's last byte (at i +
            // length) would lie past the end. Every structure after it is dropped as well.
            if (length == 0 || i + length >= advertisementData.length) {
                break;
            }
            fields.add(Arrays.copyOfRange(advertisementData, i + 1, i + 1 + length));
            i += length + 1;
        }
        return fields;
    }
}
