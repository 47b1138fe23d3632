// Stand-in for the platform SDK's host device, the device the service itself runs on.
package rogo.iot.module.platform.service;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;

public interface IoTServiceDevice {
    IoTDirectDeviceInfo getDeviceSpecInfo();

    String getLocalDevMac();
}
