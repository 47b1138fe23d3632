// Stand-in for the core SDK's direct-connection status callback.
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;

public interface WileDirectDeviceCallback {
    void onStatus(IoTWileDirectDeviceStatus status);
}
