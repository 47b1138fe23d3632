/*
 * Serves device lookups and changes for the current location, and finds a device over BLE so
 * CoreService can open a WileDirect connection to it. Lookups read Device records from the
 * DataStore database as IoTDevice views, filtered by uuid, location, group or root uuid. Changes
 * go to CoreService or its local device handler, and each result is passed on through the caller's
 * callback. startWileDirectDevice must run first: it fills rootUuid, rootEid and checkSum,
 * registers scanCallback and starts a scan. scanCallback uses those fields to decode provisioning
 * advertisements, and on a match it stops the scan and connects.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class DeviceController implements DeviceHandler {
    private final String TAG = "DeviceHandler";
    private CoreService deviceManager;
    /**
     * Created on first use by startWileDirectDevice and set to null by stopWileDirectDevice, so
     * the next start gets a new handler.
     */
    private IoTBleScanHandler scanHandler;
    /**
     * Only the raw-advertisement overload does any work. It reads rootUuid and checkSum, so it
     * gives useful results only after startWileDirectDevice has set them.
     */
    private IoTBleScanCallback scanCallback = new IoTBleScanCallback() {
        @Override
        public void onBleDeviceFound(String address, String name, int rssi, byte[] advertisementData) {
            // Only advertisements that list BleUuids.PROV_SERVICE are decoded.
            List<UUID> uuidList = AdvertisementParser.parseServiceUuids(advertisementData);
            if (uuidList.contains(BleUuids.PROV_SERVICE)) {
                byte[] data = AdvertisementParser.parseWileDirectData(advertisementData);
                ILogR.D(TAG, "onBleDeviceFound:UUID_WILEDIRECT_SERVICE_PROV", ByteUtil.bytesToHex(data));
                // A null or short payload is skipped, because decoding reads data[0] through
                // data[12] and so needs at least 13 bytes.
                if (data != null && data.length > 12) {
                    ILogR.D(TAG, "advertisementData :", ByteUtil.bytesToHex(advertisementData));
                    // bytes 1..12 carry the device uuid, offset by the first byte plus the key checksum
                    byte offset = (byte) (data[0] + checkSum);
                    String eidStr = "";
                    for (int i = 1; i < 13; i++) {
                        // Byte arithmetic wraps. For example, data[0]=0x10 and checkSum=0x05 give
                        // offset 0x15, so a payload byte 0x05 becomes 0xf0 after the cast.
                        byte uuidByte = (byte) (data[i] - offset);
                        // For a byte argument, %02x prints the unsigned two-digit form, so 0xf0
                        // becomes "f0" and the 12 bytes make a 24-character lowercase id.
                        String hex = String.format("%02x", uuidByte);
                        eidStr += hex;
                    }
                    // Only a payload of exactly 15 bytes carries this unsigned 16-bit value, in
                    // bytes 13 and 14; any other length leaves it at 0.
                    int status = 0;
                    if (data.length == 15) {
                        status = ByteUtil.getUShort(data[13], data[14]);
                    }
                    // The device is accepted only when the decoded id equals the rootUuid stored
                    // at start and DataStore knows a product for it. After stopWileDirectDevice,
                    // rootUuid is null, so equals fails and nothing connects.
                    boolean success = true;
                    if (!eidStr.equals(rootUuid)) {
                        success = false;
                    }
                    if (success && DataStore.findProduct(eidStr) == null) {
                        success = false;
                    }
                    if (success) {
                        // The scan stops before the connect begins. The connect uses the stored
                        // root uuid and eid with the advertising address.
                        scanHandler.stop();
                        ILogR.D(TAG, "found UUID_WILEDIRECT_SERVICE_PROV FOUND DEVICE", eidStr);
                        deviceManager.startWileDirectConnect(rootUuid, rootEid, address, new WileDirectDeviceCallback(){
                            @Override
                            public void onStatus(IoTWileDirectDeviceStatus status) {
                                // The wileDirectCallback field is read on each status, so statuses
                                // go to whichever callback the latest startWileDirectDevice
                                // stored; when it is null they are dropped.
                                if(wileDirectCallback!=null){
                                    wileDirectCallback.onStatus(status);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onBleDeviceFound(String address, String name, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData) {

        }

        @Override
        public void onScanStop() {
        }

        @Override
        public void onError(int err, String message) {
        }
    };

    /**
     * All writes and WileDirect actions go through this CoreService.
     */
    public DeviceController(CoreService deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void updateDeviceLabel(String uuid, String label, HashMap<Integer, String> feature, RequestCallback<IoTDevice> callback) {
        // On success the device is read again from the database by uuid, so the caller gets the
        // stored IoTDevice view rather than the Device the handler returned.
        deviceManager.getLocalDevHandler().updateLabel(uuid, label, feature, new DeviceCallback<Device>() {
            @Override
            public void onSuccess(Device device) {
                callback.onSuccess(getByUuid(device.getUuid()));
            }

            @Override
            public void onFailure(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /**
     * Finds the Device record whose uuid field matches and returns it as an IoTDevice. get and
     * every callback that reports an updated device use this lookup.
     */
    public IoTDevice getByUuid(String uuid) {
        return DataStore.getDatabase().getItem(Device.class, IoTDevice.class, "uuid", uuid);
    }

    @Override
    public Collection<IoTDevice> getAll() {
        ILogR.D(TAG, "getAll", deviceManager.getLocationId());
        // Only devices whose locationId equals the location CoreService reports at call time are
        // returned.
        return DataStore.getDatabase().getItems(Device.class, IoTDevice.class, "locationId", deviceManager.getLocationId());
    }

    @Override
    public Collection<IoTDevice> getUserDevices() {
        // Unlike getAll, this applies no location filter.
        return DataStore.getDatabase().getAll(Device.class, IoTDevice.class);
    }

    @Override
    public Collection<IoTDevice> getByGroup(String groupUuid) {
        ILogR.D(TAG, "getByGroup", groupUuid);
        return DataStore.getDatabase().getItems(Device.class, IoTDevice.class, "groupId", groupUuid);
    }

    @Override
    public Collection<IoTDevice> getByControlable() {
        // Keeps the devices from getAll that report isControlable, in getAll's order.
        List<IoTDevice> deviceList = new ArrayList<>();
        Collection<IoTDevice> ioTDevices = getAll();
        for (IoTDevice ioTDevice : ioTDevices) {
            if (ioTDevice.isControlable()) {
                deviceList.add(ioTDevice);
            }
        }
        return deviceList;
    }

    @Override
    public Collection<IoTDevice> getBySupportAutomation() {
        List<IoTDevice> deviceList = new ArrayList<>();
        Collection<IoTDevice> ioTDevices = getAll();
        for (IoTDevice ioTDevice : ioTDevices) {
            // Devices of the listed types are kept outright. Any other type is kept only when one
            // of its feature codes passes supportsAutomation.
            switch (ioTDevice.getDevType()) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                    deviceList.add(ioTDevice);
                    break;
                default:
                    if (supportsAutomation(ioTDevice.getFeatures()))
                        deviceList.add(ioTDevice);
                    break;
            }
        }
        return deviceList;
    }

    /**
     * Returns true at the first feature in the accepted set, which holds the type codes above plus
     * 37. A null or empty array gives false. For example, {1, 37} returns true on its second
     * element.
     */
    private boolean supportsAutomation(int[] features) {
        if (features == null) return false;
        for (int feature : features) {
            switch (feature) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 37:
                    return true;
            }
        }
        return false;
    }

    @Override
    public void delete(String deviceUuid, RequestCallback<Boolean> callback) {
        // Passes false to deleteDevice and reports true on success, discarding the returned
        // Device.
        deviceManager.deleteDevice(deviceUuid, false, new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device ioTDevice) {
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    @Override
    public void forceDelete(String deviceUuid, RequestCallback<IoTDevice> callback) {
        // Makes the same deleteDevice call as delete but reports null on success.
        deviceManager.deleteDevice(deviceUuid, false, new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device ioTDevice) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    @Override
    public void deleteElementDevice(String deviceUuid, int eid, RequestCallback<IoTDevice> callback) {
        // An unknown uuid is reported as a failure, as in setDeviceGroup.
        Device device = DataStore.getDatabase().getItem(Device.class, "uuid", deviceUuid);
        if(device!=null){
            // Only the element given by eid is removed. The updated Device from CoreService is
            // passed straight to the caller.
            deviceManager.deleteElement(device, eid, new RequestCallback<Device>() {
                @Override
                public void onSuccess(Device device) {
                    callback.onSuccess(device);
                }

                @Override
                public void onFailure(int error, String message) {
                    callback.onFailure(error, message);
                }
            });
        } else {
            callback.onFailure(-1, "not found this device");
        }
    }

    @Override
    public void setDeviceGroup(String deviceUuid, String groupUuid, RequestCallback<IoTDevice> callback) {
        Device device = DataStore.getDatabase().getItem(Device.class, "uuid", deviceUuid);
        GroupRecord groupRecord = DataStore.getDatabase().getItem(GroupRecord.class, "uuid", groupUuid);
        // Both the device and the group record must exist; otherwise the caller gets failure code
        // -1.
        if (device != null && groupRecord != null) {
            // The listed type codes set the group through the local device handler. All other
            // types use CoreService.assignGroup, whose boolean result becomes success or failure
            // -1.
            switch (device.getTypeCode()) {
                case 4:
                case 5:
                case 33:
                case 239:
                case 240:
                case 241:
                    deviceManager.getLocalDevHandler().setGroup(device.getUuid(), groupRecord.getUuid(), new DeviceCallback<Device>() {
                        @Override
                        public void onSuccess(Device device) {
                            callback.onSuccess(getByUuid(device.getUuid()));
                        }

                        @Override
                        public void onFailure(int error, String message) {
                            callback.onFailure(error, message);
                        }
                    });
                    break;
                default:
                    deviceManager.assignGroup(device, groupRecord, new SuccessStatus() {
                        @Override
                        public void onSuccess(boolean success) {
                            if (success) {
                                // The device is re-read after the assignment so the returned view
                                // carries the new group.
                                callback.onSuccess(getByUuid(device.getUuid()));
                            } else {
                                callback.onFailure(-1, "failure");
                            }
                        }
                    });
                    break;
            }
        } else {
            callback.onFailure(-1, "not found thid device");
        }
    }

    @Override
    public Collection<IoTDevice> getSubDevices(String rootUuid) {
        // Sub-devices are records whose rootUuid field equals the given uuid.
        // startWileDirectDevice resolves a device to its root through the same field.
        return DataStore.getDatabase().getItems(Device.class, IoTDevice.class, "rootUuid", rootUuid);
    }

    @Override
    public void checkNewFirmVersion(String deviceUuid, RequestCallback<Boolean> callback) {
    }

    @Override
    public void requestOta(String deviceUuid, RequestCallback<Boolean> callback) {

    }

    @Override
    public Collection<IoTDevice> getLinkedDevice(String s) {
        return null;
    }

    @Override
    public void setLinkedDevices(String deviceUuid, String[] linkedIds, SuccessStatus successStatus) {

    }

    /**
     * uuid the scan must decode. It is set by startWileDirectDevice and cleared by
     * stopWileDirectDevice.
     */
    private String rootUuid;
    /**
     * Element id passed to startWileDirectConnect with rootUuid.
     */
    private int rootEid;
    /**
     * Checksum of the WileDirect key, added to data[0] when decoding advertisements.
     */
    private byte checkSum;

    @Override
    public void startWileDirectDevice(String deviceUuid, WileDirectDeviceCallback callback) {
        // An unknown uuid does nothing: no scan starts, and the callback is neither stored nor
        // called.
        IoTDevice device = getByUuid(deviceUuid);
        if (device != null) {
            // A sub-device is reached through its root. If the root record is missing, eid 0 is
            // used. A device with no root uuid is its own root.
            if (device.getRootUuid() != null) {
                rootUuid = device.getRootUuid();
                IoTDevice rootDev = getByUuid(device.getRootUuid());
                if(rootDev!=null){
                    rootEid = rootDev.getEid();
                }else{
                    rootEid = 0;
                }
            } else {
                rootUuid = device.getUuid();
                rootEid = device.getEid();
            }
            // Recomputed on every start, so a key change in CoreService applies to the next scan.
            checkSum = ByteUtil.getCheckSum(ByteUtil.hexToBytes(deviceManager.getWileDirectKey()));
            ILogR.D(TAG, "startWileDirectConnect", deviceUuid, rootUuid, String.format("%02x", checkSum));
            // Replaces any callback from an earlier start.
            wileDirectCallback = callback;
            if (scanHandler == null) {
                scanHandler = IoTPlatform.facBleScanHandler();
            }
            scanHandler.addCallback(scanCallback);
            scanHandler.scan();
        }
    }

    @Override
    public void stopWileDirectDevice() {
        // Clearing rootUuid before stopping the scan makes any advertisement that still arrives
        // fail the match.
        ILogR.D(TAG, "stopWileDirectConnect", rootUuid);
        rootUuid = null;
        if (scanHandler != null) {
            scanHandler.stop();
        }
        scanHandler = null;
        // CoreService's WileDirect state is cleared even when no scan was running.
        deviceManager.clearWileDirectState();
    }

    @Override
    public Object get(String uuid) {
        // Same result as getByUuid.
        return getByUuid(uuid);
    }

    /**
     * Status listener from the latest startWileDirectDevice. stopWileDirectDevice does not clear
     * it.
     */
    private WileDirectDeviceCallback wileDirectCallback;
}
