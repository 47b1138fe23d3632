/*
 * Finds devices that are not yet set up, by three paths, and reports each as an
 * IoTDirectDeviceInfo to a DiscoverySmartDeviceCallback. In passive mode, the constructor declares
 * a BLE server service and discoveryBleWileDirectPassive advertises it. A peer that enables
 * notifications on the notify characteristic becomes pendingDevice, and a later write starting
 * with byte 0 names its product. In active mode, discovery scans advertisements and also takes LAN
 * devices from CoreService, merging both into discoveredDevices so repeat sightings update an
 * entry instead of adding one. The start methods set passiveCallback or activeCallback, the stop
 * methods null them, and reports happen only while they are set.
 */
package jalvelix;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class SmartDeviceDiscovery implements DiscoverySmartDeviceHandler {
    private final String TAG = "DiscoverySmartDeviceHandler";
    private CoreService deviceManager;
    private IoTBleScanHandler scanHandler;
    private IoTBleServerHandler serverHandler;
    /**
     * Keyed by BLE address or LAN MAC. It is cleared only when discovery creates the scan handler,
     * which happens once because stopDiscovery keeps the handler, so entries carry over between
     * discovery runs.
     */
    private final HashMap<String, IoTDirectDeviceInfo> discoveredDevices;
    /**
     * Peer that enabled notifications on the notify characteristic. onWriteRequestStatus completes
     * it, and a later enable replaces it.
     */
    private IoTDirectDeviceInfo pendingDevice;

    public SmartDeviceDiscovery(CoreService deviceManager) {
        this.deviceManager = deviceManager;
        this.discoveredDevices = new HashMap<>();
        // When the platform gives no server handler, the server is never built and both passive
        // start and stop skip their work.
        serverHandler = IoTPlatform.getBleServerHandler();
        if (serverHandler != null) {
            // Declares the passive service with a write characteristic, a notify characteristic
            // and one descriptor.
            serverHandler.createServiceBuilder(BleUuids.PASSIVE_SERVICE, true)
                    .addCharacteristic(BleUuids.WRITE_CHARACTERISTIC, 8, 16)
                    .addCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC, 18, 1)
                    .addDescriptor(BleUuids.NOTIFY_DESCRIPTOR, 17);
            serverHandler.addCallback(new IoTBleServerCallback() {
                @Override
                public void onNotificationSent() {
                    ILogR.D(TAG, "onNotificationSent");
                }

                @Override
                public byte[] getResponseReadRequest(UUID characteristic, int offset, byte[] defaultValue) {
                    ILogR.D(TAG, "getResponseReadRequest", ByteUtil.bytesToHex(defaultValue));
                    // Every read is answered with an empty array, whatever defaultValue holds.
                    return new byte[0];
                }

                @Override
                public boolean onWriteRequestStatus(UUID characteristic, int offset, byte[] data) {
                    ILogR.D(TAG, "onWriteRequestStatus", characteristic, ByteUtil.bytesToHex(data));
                    // first byte 0 marks a product id request; the remaining bytes are the id
                    if(data!=null&&data.length>0&&data[0]==0x00&&passiveCallback!=null&&pendingDevice!=null){
                        String productId = "";
                        for (int i = 1; i < data.length; i++) {
                            // Bytes are printed as uppercase hex, unlike the lowercase ids in
                            // DeviceController. For example, {0x00, 0x1A, 0x2B} gives "1A2B", and
                            // {0x00} alone gives an empty id.
                            productId += String.format("%02X", data[i]);
                        }
                        ILogR.D(TAG, "onDevice request ready config", productId);
                        IoTProductModel pModel = DataStore.getProductModel(productId);
                        // A product id unknown to DataStore is not reported. A known one marks the
                        // pending device as passive BLE and reports it.
                        if (pModel != null) {
                            pendingDevice.setTypeConnect(IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_PASSIVE);
                            pendingDevice.setProductId(productId);
                            passiveCallback.onSmartDeviceFound(pendingDevice);
                        }
                    }
                    // Accepts every write, including ignored ones.
                    return true;
                }

                @Override
                public void onNotificationEnableStatus(String address, UUID uuid, boolean isEnable) {
                    ILogR.D(TAG, "onNotificationEnableStatus", address, uuid, isEnable);
                    // Only the notify characteristic starts a new pending device.
                    if (uuid.equals(BleUuids.NOTIFY_CHARACTERISTIC)) {
                        pendingDevice = new IoTDirectDeviceInfo(address);
                    }
                }

                @Override
                public void onConnecting(String address) {
                    ILogR.D(TAG, "onConnecting", address);
                    // Advertising stops as soon as a peer starts connecting.
                    serverHandler.stopAdvertise();
                }

                @Override
                public void onConnected(String address) {
                    ILogR.D(TAG, "onConnected", address);
                }

                @Override
                public void onDisconnecting(String address) {
                    ILogR.D(TAG, "onDisconnecting", address);
                }

                @Override
                public void onDisconnected(String address) {
                    ILogR.D(TAG, "onDisconnected", address);
                    serverHandler.stopAdvertise();
                    // Advertising resumes with the passive service after each disconnect so
                    // another peer can connect.
                    serverHandler.startAdvertise(new UUID[]{BleUuids.PASSIVE_SERVICE});
                }
            });
        }
    }

    byte[] timeBytes;
    @Override
    public void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback) {
        if (serverHandler != null) {
            serverHandler.stopAdvertise();
            // Holds the time of the latest passive start as bytes from ByteUtil.longToBytes.
            timeBytes = ByteUtil.longToBytes(new Date().getTime());
            ILogR.D(TAG,"discoveryBleWileDirectPassive:");
            serverHandler.startAdvertise(new UUID[]{BleUuids.PASSIVE_SERVICE});
            // The callback is stored after advertising starts. Until then, writes fail the
            // passiveCallback check and are ignored.
            passiveCallback = callback;
        }
    }

    @Override
    public void stopDiscoveryBleWileDirectPassive() {
        // With the callback cleared, writes from a peer that is still connected are ignored.
        passiveCallback = null;
        if (serverHandler != null) {
            serverHandler.stopAdvertise();
        }
    }

    DiscoverySmartDeviceCallback passiveCallback;
    DiscoverySmartDeviceCallback activeCallback;

    @Override
    public void discovery(DiscoverySmartDeviceCallback callback) {
        // The scan listener and LAN listener read this field, so the newest callback receives all
        // later reports.
        activeCallback = callback;
        // The scan handler and its listener are built once; later calls reuse them and only
        // restart the scan.
        if (scanHandler == null) {
            discoveredDevices.clear();
            scanHandler = IoTPlatform.facBleScanHandler();
            scanHandler.addCallback(new IoTBleScanCallback() {
                @Override
                public void onScanStop() {
                }

                @Override
                public void onBleDeviceFound(String address, String name, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData) {

                }

                @Override
                public void onBleDeviceFound(String address, String name, int rssi, byte[] advertisementData) {
                    // After stopDiscovery nulls the callback, scan results are dropped.
                    if (activeCallback == null) return;
                    List<UUID> uuidList = AdvertisementParser.parseServiceUuids(advertisementData);
                    // Advertisements without ACTIVE_SERVICE are treated as mesh candidates, and
                    // only products whose protocol is 30 to 33 are reported as MESH.
                    if (!uuidList.contains(BleUuids.ACTIVE_SERVICE)) {
                        String productId = AdvertisementParser.parseProductId(name, advertisementData);
                        if (productId != null) {
                            IoTProductModel pModel = DataStore.getProductModel(productId);
                            if (pModel == null) return;
                            switch (pModel.getProtocol()) {
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                    // A repeat sighting updates the stored rssi and reports the
                                    // same entry again.
                                    if (discoveredDevices.containsKey(address)) {
                                        discoveredDevices.get(address).setRssi(rssi);
                                    } else {
                                        discoveredDevices.put(address, new IoTDirectDeviceInfo(address, productId, rssi, advertisementData, IoTDirectDeviceInfo.TypeConnect.MESH));
                                    }
                                    activeCallback.onSmartDeviceFound(discoveredDevices.get(address));
                                    break;
                            }
                        }
                    } else {
                        ILogR.D(TAG, "found UUID_WILEDIRECT_SERVICE_UNPROV_ACTIVE", address, name);
                        String productId = null;
                        // The product id comes from the name when the name is itself a known id.
                        // Otherwise it is parsed from the name, and failing that from the
                        // advertisement data.
                        if (DataStore.isProductId(name)) {
                            productId = name;
                        } else {
                            productId = AdvertisementParser.parseProductIdFromName(name);
                        }
                        if (productId == null) {
                            productId = AdvertisementParser.parseProductIdFromData(advertisementData);
                        }
                        if (productId != null) {
                            IoTProductModel pModel = DataStore.getProductModel(productId);
                            if (pModel == null) return;
                            // Only protocol 20 is reported, as WILEDIRECTBLE_ACTIVE.
                            switch (pModel.getProtocol()) {
                                case 20:
                                    if (discoveredDevices.containsKey(address)) {
                                        // A BLE entry at this address only gets its rssi updated.
                                        // An entry that came over LAN is replaced by a BLE active
                                        // one, so the BLE sighting takes over.
                                        if (discoveredDevices.get(address).getTypeConnect() != IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN) {
                                            discoveredDevices.get(address).setRssi(rssi);
                                        } else {
                                            discoveredDevices.put(address, new IoTDirectDeviceInfo(address, productId, rssi, advertisementData, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE));
                                        }
                                    } else {
                                        discoveredDevices.put(address, new IoTDirectDeviceInfo(address, productId, rssi, advertisementData, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE));
                                    }
                                    ILogR.D(TAG, "onSmartConfigDeviceFound", name);
                                    activeCallback.onSmartDeviceFound(discoveredDevices.get(address));
                                    break;
                            }
                        } else {
                            ILogR.D(TAG, "not found smart config for name ", name);
                        }
                    }
                }

                @Override
                public void onError(int err, String message) {

                }
            });
        }

        // LAN devices CoreService already holds are replayed first, then the listener catches new
        // ones.
        for (IoTDirectDeviceInfo dev : deviceManager.getLanDevices().values()) {
            handleLanDevice(dev, activeCallback);
        }
        deviceManager.setLanListener(dev -> {
            // activeCallback is read each time a device arrives, not when the listener is set.
            handleLanDevice(dev, activeCallback);
        });
        scanHandler.scan();
    }

    /**
     * A new MAC is stored and reported. A MAC already known from LAN is reported again with the
     * new info, but the map keeps the old entry. A MAC held by a BLE entry is not reported.
     */
    private void handleLanDevice(IoTDirectDeviceInfo dev, DiscoverySmartDeviceCallback callback) {
        ILogR.D(TAG, "smartConfigDevice over lan found", dev.getProductId());
        IoTDirectDeviceInfo currentDev = discoveredDevices.get(dev.getMac());
        if (currentDev == null) {
            discoveredDevices.put(dev.getMac(), dev);
            callback.onSmartDeviceFound(dev);
        } else if (currentDev.getTypeConnect() == IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN) {
            callback.onSmartDeviceFound(dev);
        }
    }

    @Override
    public void stopDiscovery() {
        ILogR.D(TAG, "stopDiscovery");
        // Nulling the callback and the LAN listener stops both report paths. The scan handler is
        // stopped but kept for the next discovery.
        activeCallback = null;
        deviceManager.setLanListener(null);
        if (scanHandler != null) {
            scanHandler.stop();
        }
    }
}
