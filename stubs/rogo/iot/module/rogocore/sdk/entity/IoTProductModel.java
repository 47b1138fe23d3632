// Stand-in for the core SDK's product model.
package rogo.iot.module.rogocore.sdk.entity;

public class IoTProductModel {
    protected int protocol;

    public int getProtocol() {
        return protocol;
    }
}
