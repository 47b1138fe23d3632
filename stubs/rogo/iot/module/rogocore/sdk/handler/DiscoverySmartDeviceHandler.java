// Stand-in for the core SDK's discovery interface.
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;

public interface DiscoverySmartDeviceHandler {
    void discovery(DiscoverySmartDeviceCallback callback);

    void stopDiscovery();

    void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback);

    void stopDiscoveryBleWileDirectPassive();
}
