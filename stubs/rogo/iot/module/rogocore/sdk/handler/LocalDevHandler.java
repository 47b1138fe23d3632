// Stand-in for the core SDK's local device handler type.
package rogo.iot.module.rogocore.sdk.handler;

public interface LocalDevHandler {
}
