/*
 * Tests DeviceController and SmartDeviceDiscovery against the cloud from TestCloud, signed in as
 * alice. Store queries run on the devices and groups already loaded for the session. Edits and
 * deletes are checked both in the controller's replies and in the cloud's device list. Discovery
 * is driven by advertisement bytes passed to IoTBleScanHandler.advertise, LAN reports passed to
 * onLanDeviceFound and writes to the BLE server handler, and a Wait collects whatever is reported.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jalvelix.TestCloud.Wait;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.utils.ByteUtil;
import standin.StandInCloud;

class DeviceTest {
    /**
     * 23 characters long; each device uuid is this plus one digit, such as D + 1, and ids reads
     * that digit back with substring(23).
     */
    private static final String D = "7b000000000000000000000";
    private static final String G1 = "6a0000000000000000000001";
    private static final String G2 = "6a0000000000000000000002";
    /**
     * One element built by ad; the discovery test reports advertisements that carry it as
     * WILEDIRECTBLE_ACTIVE.
     */
    private static final byte[] ACTIVE = ad(0x03, 0x02, 0xA0);
    private StandInCloud cloud;
    private CoreService manager;
    private DeviceController devices;

    @BeforeEach
    void setUp() throws Exception {
        cloud = TestCloud.start();
        // A new signed-in session for each test, since each test starts its own cloud.
        manager = TestCloud.signedIn("alice", "alice-pass").getDeviceManager();
        devices = new DeviceController(manager);
    }

    @AfterEach
    void tearDown() {
        cloud.stop();
    }

    /** The last digit of each uuid, sorted. */
    private static String ids(Collection<IoTDevice> list) {
        // For devices D + 2 and D + 1 this gives 12.
        return list.stream().map(d -> d.getUuid().substring(23)).sorted().collect(Collectors.joining());
    }

    private static byte[] ad(int type, int... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Element layout: a length byte counting the type byte plus the data, then the type, then
        // the data. For example, ad(0x03, 0x02, 0xA0) gives 03 03 02 A0, and write keeps only the
        // low eight bits of each int.
        out.write(data.length + 1);
        out.write(type);
        for (int b : data) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static String describe(IoTDirectDeviceInfo info) {
        return info.getMac() + " " + info.getProductId() + " " + info.getTypeConnect();
    }

    private JSONObject inCloud(String uuid) {
        // Finds a device by searching each entry's text for the uuid, and returns null when the
        // cloud no longer holds it.
        return cloud.data().getJSONArray("device").toList().stream().filter(d -> d.toString().contains(uuid))
                .findFirst().map(d -> new JSONObject((java.util.Map<?, ?>) d)).orElse(null);
    }

    @Test
    void queriesReadTheStore() {
        assertEquals("1234", ids(devices.getAll()));
        // getUserDevices also returns D + 5, which getAll leaves out.
        assertEquals("12345", ids(devices.getUserDevices()));
        assertEquals("12", ids(devices.getByGroup(G1)));
        // D + 2 is the only sub-device of D + 1.
        assertEquals("2", ids(devices.getSubDevices(D + 1)));
        assertEquals("124", ids(devices.getByControlable()));
        assertEquals("123", ids(devices.getBySupportAutomation()));
        assertEquals(D + 3, ((IoTDevice) devices.get(D + 3)).getUuid());
        // An unknown uuid gives null rather than an error.
        assertNull(devices.getByUuid("unknown"));
    }

    @Test
    void labelsAndGroupsChangeInTheCloudAndTheStore() {
        Wait<IoTDevice> wait = new Wait<>();
        devices.updateDeviceLabel(D + 4, "Desk plug", new HashMap<>(), wait);
        assertEquals("Desk plug", ((Device) wait.get()).getLabel());
        // The new label is checked in the cloud as well as in the reply.
        assertEquals("Desk plug", inCloud(D + 4).getString("label"));
        // type code 4 goes through the local handler, 12 through assignGroup
        for (String[] deviceAndGroup : new String[][]{{D + 1, G2}, {D + 3, G1}}) {
            devices.setDeviceGroup(deviceAndGroup[0], deviceAndGroup[1], wait);
            assertEquals(deviceAndGroup[1], ((Device) wait.get()).getGroupId());
            assertEquals(deviceAndGroup[1], inCloud(deviceAndGroup[0]).getString("groupId"));
        }
        // Setting the group of an unknown device fails with -1.
        devices.setDeviceGroup("unknown", G1, wait);
        assertEquals(-1, wait.error());
    }

    @Test
    void deletesLeaveTheCloudAndTheStore() {
        Wait<Boolean> deleted = new Wait<>();
        devices.delete(D + 4, deleted);
        assertTrue(deleted.get());
        Wait<IoTDevice> wait = new Wait<>();
        devices.forceDelete(D + 3, wait);
        // A forced delete calls back with null.
        assertNull(wait.get());
        devices.deleteElementDevice(D + 1, 2, wait);
        // Removing element 2 of D + 1 returns D + 1 itself.
        assertEquals(D + 1, wait.get().getUuid());
        // Only D + 1 remains, so D + 2 has left the store as well, though it was never named.
        assertEquals("1", ids(devices.getAll()));
        assertTrue(inCloud(D + 2) == null && inCloud(D + 3) == null && inCloud(D + 4) == null);
    }

    /** Provisioning service data: an offset byte, then the uuid bytes shifted by offset plus key checksum. */
    private static byte[] provisioning(String uuid) {
        byte[] id = ByteUtil.hexToBytes(uuid);
        // The shift is 5 plus the checksum of HOME's bytes, matching the offset byte 5 written
        // below.
        int add = 5 + ByteUtil.getCheckSum(ByteUtil.hexToBytes(TestCloud.HOME));
        // Room for two leading bytes, the offset byte, and one byte per uuid byte.
        int[] data = new int[2 + 1 + id.length];
        data[0] = 0x01;
        data[1] = 0xA0;
        data[2] = 5;
        for (int i = 0; i < id.length; i++) {
            // The mask is needed because bytes are signed: with a shift of 10, byte 0xFA (-6)
            // becomes 4.
            data[3 + i] = (id[i] + add) & 0xff;
        }
        // Wrapped as an element of type 0x16.
        return ad(0x16, data);
    }

    @Test
    void wileDirectConnectsToTheAdvertisedRoot() {
        Wait<IoTWileDirectDeviceStatus> status = new Wait<>();
        Logger log = Logger.getLogger("iot");
        StringBuilder logged = new StringBuilder();
        Handler handler = new StreamHandler() {
            public void publish(LogRecord record) { logged.append(record.getMessage()); }
        };
        // FINE logging stays on while the device starts, so the check below covers the detailed
        // messages; setLevel(null) afterwards restores the inherited level.
        log.setLevel(Level.FINE);
        log.addHandler(handler);
        devices.startWileDirectDevice(D + 2, status::onSuccess);
        log.removeHandler(handler);
        log.setLevel(null);
        // HOME must not appear in any message logged while the device starts.
        assertFalse(logged.toString().contains(TestCloud.HOME), "the key is not logged");
        byte[] services = ad(0x03, 0x01, 0xA0);
        // D + 3 is not the root of D + 2, so its provisioning data gives no status.
        IoTBleScanHandler.advertise("11:22", "x", -40, concat(services, provisioning(D + 3)));
        status.none();
        // D + 1, the parent of D + 2, leads to CONNECTING.
        IoTBleScanHandler.advertise("11:22", "x", -40, concat(services, provisioning(D + 1)));
        assertEquals(IoTWileDirectDeviceStatus.CONNECTING, status.get());
        devices.stopWileDirectDevice();
        assertEquals(IoTWileDirectDeviceStatus.DISCONNECTED, status.get());
        // After stopping, the same advertisement gives nothing.
        IoTBleScanHandler.advertise("11:22", "x", -40, concat(services, provisioning(D + 1)));
        status.none();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    void discoveryReportsActiveMeshAndLanDevices() {
        // This LAN device is reported before discovery starts, and is still delivered once
        // discovery begins.
        manager.onLanDeviceFound(new IoTDirectDeviceInfo("AA:01", "0A1B2C", 0, null, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN));
        SmartDeviceDiscovery discovery = new SmartDeviceDiscovery(manager);
        Wait<IoTDirectDeviceInfo> found = new Wait<>();
        discovery.discovery(found::onSuccess);
        assertEquals("AA:01 0A1B2C WILEDIRECTLAN", describe(found.get()));
        IoTBleScanHandler.advertise("BB:01", "Plug-0A1B2C", -60, ACTIVE);
        IoTDirectDeviceInfo active = found.get();
        // The product id is taken from the part of the name after the dash.
        assertEquals("BB:01 0A1B2C WILEDIRECTBLE_ACTIVE", describe(active));
        IoTBleScanHandler.advertise("BB:01", "Plug-0A1B2C", -50, ACTIVE);
        // A repeat advertisement from the same address is reported as the very same object.
        assertSame(active, found.get());
        // When the name holds no product id, the last three manufacturer-data bytes give it.
        IoTBleScanHandler.advertise("BB:02", "Lamp", -60, concat(ACTIVE, ad(0xFF, 0x59, 0x00, 0x0A, 0x1B, 0x2C)));
        assertEquals("BB:02 0A1B2C WILEDIRECTBLE_ACTIVE", describe(found.get()));
        IoTBleScanHandler.advertise("BB:03", null, -70, ad(0xFF, 0x59, 0x00, 0x3C, 0x4D, 0x5E));
        // With no ACTIVE element and no name, the device is reported as MESH.
        assertEquals("BB:03 3C4D5E MESH", describe(found.get()));
        IoTBleScanHandler.advertise("BB:04", "Plug-FFEE", -70, ACTIVE);
        IoTBleScanHandler.advertise("BB:05", "Plug-7F8E9A", -70, ACTIVE);
        // Neither of these two advertisements is reported.
        found.none();
        manager.onLanDeviceFound(new IoTDirectDeviceInfo("AA:02", "0A1B2C", 0, null, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN));
        // LAN devices found during discovery are reported as they arrive.
        assertEquals("AA:02 0A1B2C WILEDIRECTLAN", describe(found.get()));
        discovery.stopDiscovery();
        IoTBleScanHandler.advertise("BB:06", "Plug-0A1B2C", -60, ACTIVE);
        manager.onLanDeviceFound(new IoTDirectDeviceInfo("AA:03", "0A1B2C", 0, null, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN));
        // After stopDiscovery, neither BLE nor LAN reports arrive.
        found.none();
    }

    @Test
    void passiveDiscoveryReportsACentralAskingForAKnownProduct() {
        SmartDeviceDiscovery discovery = new SmartDeviceDiscovery(manager);
        IoTBleServerHandler server = IoTPlatform.getBleServerHandler();
        Wait<IoTDirectDeviceInfo> found = new Wait<>();
        discovery.discoveryBleWileDirectPassive(found::onSuccess);
        assertTrue(server.connect("CC:01"));
        // A connected central stops the server from advertising.
        assertFalse(server.isAdvertising());
        server.enableNotification("CC:01", BleUuids.NOTIFY_CHARACTERISTIC);
        server.write("CC:01", BleUuids.WRITE_CHARACTERISTIC, new byte[]{0x00, (byte) 0xFF, (byte) 0xEE});
        // A write naming product FFEE is not reported.
        found.none();
        server.write("CC:01", BleUuids.WRITE_CHARACTERISTIC, new byte[]{0x00, 0x0A, 0x1B, 0x2C});
        // The product id is the bytes after the leading zero, written in hex.
        assertEquals("CC:01 0A1B2C WILEDIRECTBLE_PASSIVE", describe(found.get()));
        server.disconnect("CC:01");
        // Disconnecting makes the server advertise again.
        assertTrue(server.isAdvertising());
        discovery.stopDiscoveryBleWileDirectPassive();
        server.write("CC:01", BleUuids.WRITE_CHARACTERISTIC, new byte[]{0x00, 0x0A, 0x1B, 0x2C});
        // After passive discovery stops, the same write is not reported.
        found.none();
    }
}
