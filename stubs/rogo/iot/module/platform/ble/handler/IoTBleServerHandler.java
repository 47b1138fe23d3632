// Stand-in for the platform SDK's BLE GATT server (there is no radio here). connect, enableNotification,
// write and disconnect play a remote central and drive the registered callbacks.
package rogo.iot.module.platform.ble.handler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;

public class IoTBleServerHandler {
    private final List<IoTBleServerCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Set<UUID> characteristics = new CopyOnWriteArraySet<>();
    private volatile UUID[] advertised;

    public class ServiceBuilder {
        public ServiceBuilder addCharacteristic(UUID uuid, int properties, int permissions) {
            characteristics.add(uuid);
            return this;
        }

        public ServiceBuilder addDescriptor(UUID uuid, int permissions) {
            return this;
        }
    }

    public ServiceBuilder createServiceBuilder(UUID service, boolean primary) {
        return new ServiceBuilder();
    }

    public void addCallback(IoTBleServerCallback callback) {
        callbacks.add(callback);
    }

    public void startAdvertise(UUID[] services) {
        advertised = services;
    }

    public void stopAdvertise() {
        advertised = null;
    }

    public boolean isAdvertising() {
        return advertised != null;
    }

    /** A central connects; only possible while advertising. */
    public boolean connect(String address) {
        if (advertised == null) {
            return false;
        }
        callbacks.forEach(callback -> callback.onConnecting(address));
        callbacks.forEach(callback -> callback.onConnected(address));
        return true;
    }

    public boolean enableNotification(String address, UUID characteristic) {
        if (!characteristics.contains(characteristic)) {
            return false;
        }
        callbacks.forEach(callback -> callback.onNotificationEnableStatus(address, characteristic, true));
        return true;
    }

    public boolean write(String address, UUID characteristic, byte[] data) {
        if (!characteristics.contains(characteristic)) {
            return false;
        }
        boolean accepted = true;
        for (IoTBleServerCallback callback : callbacks) {
            accepted &= callback.onWriteRequestStatus(characteristic, 0, data);
        }
        return accepted;
    }

    public void disconnect(String address) {
        callbacks.forEach(callback -> callback.onDisconnecting(address));
        callbacks.forEach(callback -> callback.onDisconnected(address));
    }
}
