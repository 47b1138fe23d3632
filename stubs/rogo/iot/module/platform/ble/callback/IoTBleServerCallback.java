// Stand-in for the platform SDK's BLE GATT server callback.
package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

public interface IoTBleServerCallback {
    void onNotificationSent();

    byte[] getResponseReadRequest(UUID characteristic, int offset, byte[] defaultValue);

    boolean onWriteRequestStatus(UUID characteristic, int offset, byte[] data);

    void onNotificationEnableStatus(String address, UUID characteristic, boolean isEnable);

    void onConnecting(String address);

    void onConnected(String address);

    void onDisconnecting(String address);

    void onDisconnected(String address);
}
