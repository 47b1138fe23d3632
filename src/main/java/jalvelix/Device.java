/*
 * Device record on top of IoTDevice with cloud fields. DataStore matches records by these private
 * field names through reflection, so renaming one breaks lookups such as CoreService's "mac" query
 * with no compile error. Some fields here only have setters, and typeCode only a getter.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public class Device extends IoTDevice {
    /**
     * Read by name by DataStore in CoreService.onSyncComplete.
     */
    private String mac;
    private String locationId;
    private String groupId;
    private String label;
    private String desc;
    private String productKey;
    private String partnerId;
    /**
     * DataStore.findProduct uses this to find the ProductModel.
     */
    private String productId;
    private int typeCode;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getTypeCode() {
        return typeCode;
    }
}
