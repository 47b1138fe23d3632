// Stand-in for the platform SDK's BLE scanner (there is no radio here): a scanning handler reports
// to its callbacks every advertisement that advertise() puts on the air, until it is stopped.
package rogo.iot.module.platform.ble.handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;

public class IoTBleScanHandler {
    private static final List<IoTBleScanHandler> SCANNING = new CopyOnWriteArrayList<>();
    private final List<IoTBleScanCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addCallback(IoTBleScanCallback callback) {
        callbacks.add(callback);
    }

    public void scan() {
        if (!SCANNING.contains(this)) {
            SCANNING.add(this);
        }
    }

    public void stop() {
        if (SCANNING.remove(this)) {
            callbacks.forEach(IoTBleScanCallback::onScanStop);
        }
    }

    /** Puts one advertisement on the air; every handler still scanning hears it. */
    public static void advertise(String address, String name, int rssi, byte[] advertisementData) {
        for (IoTBleScanHandler handler : SCANNING) {
            for (IoTBleScanCallback callback : handler.callbacks) {
                if (SCANNING.contains(handler)) {
                    callback.onBleDeviceFound(address, name, rssi, advertisementData);
                }
            }
        }
    }
}
