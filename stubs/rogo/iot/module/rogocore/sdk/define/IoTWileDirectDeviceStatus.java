// Stand-in for the core SDK's direct-connection states.
package rogo.iot.module.rogocore.sdk.define;

public enum IoTWileDirectDeviceStatus {
    CONNECTING, DISCONNECTED
}
