// Stand-in for the platform SDK's record of a device found for provisioning.
package rogo.iot.module.platform.entity;

public class IoTDirectDeviceInfo {
    public enum TypeConnect {MESH, WILEDIRECTBLE_ACTIVE, WILEDIRECTBLE_PASSIVE, WILEDIRECTLAN}

    private final String address;
    private String productId;
    private TypeConnect typeConnect;

    public IoTDirectDeviceInfo(String address) {
        this.address = address;
    }

    public IoTDirectDeviceInfo(String address, String productId, int rssi, byte[] advertisementData, TypeConnect typeConnect) {
        this(address);
        this.productId = productId;
        this.typeConnect = typeConnect;
    }

    public String getMac() {
        return address;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /** Nothing here reads the signal strength back, so the stand-in keeps none. */
    public void setRssi(int rssi) {
    }

    public TypeConnect getTypeConnect() {
        return typeConnect;
    }

    public void setTypeConnect(TypeConnect typeConnect) {
        this.typeConnect = typeConnect;
    }
}
