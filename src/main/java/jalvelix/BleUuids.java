/*
 * Fixed UUIDs of BLE device provisioning; all but the descriptor use 16-bit ids on the Bluetooth
 * base UUID, the form AdvertisementParser builds before comparing with PROV_SERVICE.
 */
package jalvelix;

import java.util.UUID;

/**
 * The BLE services, characteristics and descriptor of device provisioning.
 */
public class BleUuids {
    public static final UUID PROV_SERVICE = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
    public static final UUID ACTIVE_SERVICE = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
    public static final UUID PASSIVE_SERVICE = UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("0000a011-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("0000a012-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, written to turn on
     * notifications.
     */
    public static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
