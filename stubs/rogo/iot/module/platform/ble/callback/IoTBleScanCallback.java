// Stand-in for the platform SDK's BLE scan callback.
package rogo.iot.module.platform.ble.callback;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IoTBleScanCallback {
    void onBleDeviceFound(String address, String name, int rssi, byte[] advertisementData);

    void onBleDeviceFound(String address, String name, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData);

    void onScanStop();

    void onError(int error, String message);
}
