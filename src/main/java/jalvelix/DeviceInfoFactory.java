/*
 * Builds a bare Device from a LAN result, copying only its MAC and product id; no other field is
 * set here.
 */
package jalvelix;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;

public class DeviceInfoFactory {
    public static Device fromSpecInfo(IoTDirectDeviceInfo info) {
        Device device = new Device();
        device.setMac(info.getMac());
        device.setProductId(info.getProductId());
        return device;
    }
}
