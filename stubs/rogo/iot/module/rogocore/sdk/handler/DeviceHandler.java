// Stand-in for the core SDK's device handler interface.
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface DeviceHandler {
    Object get(String uuid);

    Collection<IoTDevice> getAll();

    Collection<IoTDevice> getUserDevices();

    Collection<IoTDevice> getByGroup(String groupUuid);

    Collection<IoTDevice> getByControlable();

    Collection<IoTDevice> getBySupportAutomation();

    Collection<IoTDevice> getSubDevices(String rootUuid);

    Collection<IoTDevice> getLinkedDevice(String deviceUuid);

    void setLinkedDevices(String deviceUuid, String[] linkedIds, SuccessStatus successStatus);

    void updateDeviceLabel(String uuid, String label, HashMap<Integer, String> feature, RequestCallback<IoTDevice> callback);

    void setDeviceGroup(String deviceUuid, String groupUuid, RequestCallback<IoTDevice> callback);

    void delete(String deviceUuid, RequestCallback<Boolean> callback);

    void forceDelete(String deviceUuid, RequestCallback<IoTDevice> callback);

    void deleteElementDevice(String deviceUuid, int eid, RequestCallback<IoTDevice> callback);

    void checkNewFirmVersion(String deviceUuid, RequestCallback<Boolean> callback);

    void requestOta(String deviceUuid, RequestCallback<Boolean> callback);

    void startWileDirectDevice(String deviceUuid, WileDirectDeviceCallback callback);

    void stopWileDirectDevice();
}
