/*
 * Device manager owned by one BaseSmartService. Device edits (label, group, delete) go through the
 * service's UserHandler, while loadDevice fetches one device and puts it into DataStore itself.
 * Devices found on the LAN are kept by MAC and passed to at most one listener, and onSyncComplete
 * drops those the store now shows as registered. One direct-connection callback is held from
 * startWileDirectConnect until clearWileDirectState.
 */
package jalvelix;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;

/**
 * The device manager: sends device changes to the cloud and keeps DataStore in step, keeps the
 * devices that the LAN transport reports, and the callback of a direct connection.
 */
public class CoreService {
    private final String tag = "CoreService";
    private final BaseSmartService service;
    /**
     * Inner class, so its methods reach this CoreService's service.
     */
    private final LocalDevices localDevHandler = new LocalDevices();
    /**
     * Keyed by MAC: a device found again replaces its earlier entry.
     */
    private final Map<String, IoTDirectDeviceInfo> lanDevices = new ConcurrentHashMap<>();
    /**
     * Volatile, and read once into a local in onLanDeviceFound.
     */
    private volatile Consumer<IoTDirectDeviceInfo> lanListener;
    private volatile boolean started;
    private WileDirectDeviceCallback wileDirectCallback;

    /** Changes that go to the cloud and the store for devices handled on this side. */
    public class LocalDevices implements LocalDevHandler {
        public void updateLabel(String uuid, String label, HashMap<Integer, String> feature, DeviceCallback<Device> callback) {
            service.getUserExtra().updateDevice(uuid, label, null, null, callback);
        }

        public void setGroup(String uuid, String groupUuid, DeviceCallback<Device> callback) {
            service.getUserExtra().updateDevice(uuid, null, null, groupUuid, callback);
        }
    }

    CoreService(BaseSmartService service) {
        this.service = service;
    }

    public void start() {
        // Only sets the flag; isStarted is the sole reader here.
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /** LAN devices that the sync shows registered are no longer offered for discovery. */
    public void onSyncComplete() {
        // Removing through keySet removes the map entries; each MAC costs a scan of the Device
        // table. Example: a LAN entry with mac "AA" goes once a stored Device has mac "AA".
        lanDevices.keySet().removeIf(mac -> DataStore.getDatabase().getItem(Device.class, "mac", mac) != null);
    }

    public void loadDevice(String uuid) {
        service.execute(new JsonApiBase<Device>(uuid) {
            @Override
            protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
                // With uuid "d1" and app key "k" this gives baseUrl + "device/get/d1?key=k"
                // followed by the &token, &uid and &fkey pairs; the keys come from
                // ApiRequest.send.
                return String.format(ApiConfig.baseUrl + "device/get/%s?key=%s", getId(), appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
            }

            // Parsed as Device so the stored record sits in the Device table, where
            // getItem(Device.class, ...) finds it.
            protected void onResult(String s) {
                onSuccess(new GsonParser().fromJson(s, Device.class));
            }

            @Override
            protected void onSuccess(Device device) {
                // put replaces any stored Device with the same uuid.
                DataStore.getDatabase().put(device);
            }

            @Override
            protected void onError(int error, String message) {
                // A failure is only logged; no callback reaches the caller of loadDevice.
                ILogR.D(tag, "loadDevice failure", uuid, error, message);
            }
        });
    }

    public String getLocationId() {
        return service.getLocationId();
    }

    public void deleteDevice(String uuid, boolean force, RequestCallback<Device> callback) {
        service.getUserExtra().deleteDevice(uuid, force, callback);
    }

    /** Deletes the sub-device of device with element id eid; the callback gets device. */
    public void deleteElement(Device device, int eid, RequestCallback<Device> callback) {
        // Sub-devices are the Devices whose rootUuid equals the parent's uuid; only the first with
        // the matching eid is deleted, not forced.
        for (Device element : DataStore.getDatabase().getItems(Device.class, Device.class, "rootUuid", device.getUuid())) {
            if (element.getEid() == eid) {
                deleteDevice(element.getUuid(), false, new RequestCallback<Device>() {
                    @Override
                    public void onSuccess(Device deleted) {
                        // The caller gets the parent device back, not the deleted element.
                        callback.onSuccess(device);
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        callback.onFailure(error, message);
                    }
                });
                // Stops here so no other element is touched and the not-found failure is not also
                // sent.
                return;
            }
        }
        // Reached when no element has this eid, including when the device has no sub-devices.
        callback.onFailure(-1, "element not found");
    }

    public void assignGroup(Device device, GroupRecord group, SuccessStatus status) {
        // Only the group uuid is passed; the updated device is reduced to true, any failure to
        // false.
        service.getUserExtra().updateDevice(device.getUuid(), null, null, group.getUuid(), new DeviceCallback<Device>() {
            @Override
            public void onSuccess(Device updated) {
                status.onSuccess(true);
            }

            @Override
            public void onFailure(int error, String message) {
                status.onSuccess(false);
            }
        });
    }

    public LocalDevices getLocalDevHandler() {
        return localDevHandler;
    }

    /** The radio link itself is the device's, so the connect is reported as begun. */
    public synchronized void startWileDirectConnect(String rootUuid, int rootEid, String address, WileDirectDeviceCallback callback) {
        // A newer call replaces the held callback, and the earlier one is not sent DISCONNECTED.
        wileDirectCallback = callback;
        callback.onStatus(IoTWileDirectDeviceStatus.CONNECTING);
    }

    public synchronized void clearWileDirectState() {
        // With no callback held, nothing is sent.
        if (wileDirectCallback != null) {
            wileDirectCallback.onStatus(IoTWileDirectDeviceStatus.DISCONNECTED);
        }
        wileDirectCallback = null;
    }

    public String getWileDirectKey() {
        // The current location's uuid, so null when no location is loaded.
        return getLocationId();
    }

    public Map<String, IoTDirectDeviceInfo> getLanDevices() {
        // Returns the live map, so changes a caller makes reach this manager.
        return lanDevices;
    }

    public void setLanListener(Consumer<IoTDirectDeviceInfo> listener) {
        lanListener = listener;
    }

    /** Entry for the LAN transport: a device that answered on the local network. */
    public void onLanDeviceFound(IoTDirectDeviceInfo device) {
        lanDevices.put(device.getMac(), device);
        Consumer<IoTDirectDeviceInfo> listener = lanListener;
        // Uses the local copy so a listener cleared between the check and the call cannot cause a
        // null call.
        if (listener != null) {
            listener.accept(device);
        }
    }
}
