// Stand-in for the core SDK's discovery callback.
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;

public interface DiscoverySmartDeviceCallback {
    void onSmartDeviceFound(IoTDirectDeviceInfo device);
}
