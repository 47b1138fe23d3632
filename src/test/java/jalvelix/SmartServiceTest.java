/*
 * Tests RogoSmartService's start, sign-in, sign-out, access-token and code-sharing flows against a
 * cloud server launched per test by TestCloud.start. The iot.http.redirect property points every
 * HTTP request at that server. Each test passes Wait callbacks to the service's asynchronous calls
 * and blocks on get or error. It then checks the IoTAuthHandler session, DataStore row counts and
 * the service's state. Tests reshape what the service will fetch by editing the server's data()
 * JSON directly.
 */
package jalvelix;

import static jalvelix.TestCloud.HOME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jalvelix.TestCloud.Wait;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import standin.StandInCloud;

class SmartServiceTest {
    /**
     * Server for the current test; stopped in tearDown, and its url() is used to restore the
     * redirect after a test changes it.
     */
    private StandInCloud cloud;

    @BeforeEach
    void setUp() throws Exception {
        // Session, store, prefs and app are static, so this reset keeps one test's sign-in or rows
        // from leaking into the next.
        cloud = TestCloud.start();
    }

    @AfterEach
    void tearDown() {
        cloud.stop();
        // The SmartSdk notification handler is static; clearing it stops a finished test's Wait
        // from receiving later notifications.
        SmartSdk.setNotificationHandler(null);
    }

    private static int count(Class<?> type) {
        // Counts the rows of one type in the shared DataStore database, which TestCloud.start
        // clears before each test.
        return DataStore.getDatabase().getAll(type, type).size();
    }

    @Test
    void startsSignedOutOrFromAnEarlierSession() {
        RogoSmartService idle = new RogoSmartService();
        idle.startService();
        // With no session, start state 2 is expected and the service is not ready, though its
        // device manager still starts.
        assertEquals(2, idle.getStartState());
        assertFalse(idle.isReady());
        assertTrue(idle.getDeviceManager().isStarted());

        // Signs in before the second service exists, so that service starts from an earlier
        // session instead of a sign-in of its own.
        TestCloud.signedIn("alice", "alice-pass");
        // Reset to 0 so the later check for 7 can only pass if this start sets it.
        TimeUtil.UTC = 0;
        Wait<String> topic = new Wait<>();
        SmartSdk.setNotificationHandler(topic::onSuccess);
        RogoSmartService service = new RogoSmartService();
        Wait<Object> changed = new Wait<>();
        // Registered before startService so the change caused by the start cannot be missed.
        service.addStateListener(() -> changed.onSuccess(null));
        service.startService();
        assertEquals(1, service.getStartState());
        assertTrue(service.isReady());
        assertEquals(7, TimeUtil.UTC);
        changed.get();
        assertEquals("alice", topic.get());
        assertTrue(service.getDeviceManager().isStarted());
    }

    @Test
    void startReloadsTheStoreOnlyWhenTheSyncInfoChanged() {
        TestCloud.signedIn("alice", "alice-pass");
        // Adds a location for alice after the sign-in has already loaded two, so a later count of
        // 3 shows the store was reloaded.
        cloud.data().getJSONArray("location").put(new JSONObject().put("uuid", "5f0c1a2b3c4d5e6f7a8b9c10").put("userId", "alice"));
        // Pass 1 expects 2 because the sync info is unchanged. Its last step sets alice's location
        // sync value to 9, so pass 2 expects a reload and 3 locations.
        for (int expected = 2; expected <= 3; expected++) {
            RogoSmartService service = new RogoSmartService();
            Wait<Object> changed = new Wait<>();
            service.addStateListener(() -> changed.onSuccess(null));
            service.startService();
            changed.get();
            assertEquals(expected, count(Location.class));
            cloud.data().getJSONObject("sync").put("alice", new JSONObject().put("location", 9));
        }
    }

    @Test
    void signInWithCredentialsLoadsTheUserData() {
        RogoSmartService service = new RogoSmartService();
        Wait<Object> changed = new Wait<>();
        service.addStateListener(() -> changed.onSuccess(null));
        Wait<Object> wait = new Wait<>();
        service.signInWithCredentials("alice", "alice-pass", "client", "secret", wait);
        wait.get();
        changed.get();
        assertTrue(service.isSignedIn());
        assertEquals(HOME, service.getLocationId());
        // Locations, devices, groups and product models are joined into one string, so one failure
        // shows all four counts.
        assertEquals("2 5 2 3", count(Location.class) + " " + count(Device.class) + " " + count(GroupRecord.class) + " " + count(ProductModel.class));
    }

    @Test
    void refusedSignInsLeaveNoSession() {
        RogoSmartService service = new RogoSmartService();
        Wait<Object> wait = new Wait<>();
        // IoTAuthHandler.signIn refuses an empty password with 400 before any request is sent.
        service.signInWithCredentials("alice", "", "client", "secret", wait);
        assertEquals(400, wait.error());
        // The same Wait is reused; each error() takes the next queued answer, so the codes line up
        // only if every call answers once.
        service.signInWithCredentials("bob", "bob-pass", "client", "secret", wait);
        assertEquals(10000, wait.error());
        // The handler accepts any non-empty password, so this proves the refused bob sign-in left
        // no session open.
        assertFalse(IoTAuthHandler.instance().isAuthenticated());
        // After switching the app, alice's valid credentials are expected to fail with 404.
        AppConfig.setApp("other.app", "iot-cloud.example");
        service.signInWithCredentials("alice", "alice-pass", "client", "secret", wait);
        assertEquals(404, wait.error());
        // No late or duplicate answer may follow the three sign-ins.
        wait.none();
        assertFalse(IoTAuthHandler.instance().isAuthenticated() || service.isSignedIn());
    }

    @Test
    void updatePasswordAndSignIn2LoadAndTellListeners() {
        // Pass 0 uses updatePasswordAndSignIn and pass 1 uses signIn2. The store is cleared first,
        // so pass 1 cannot succeed on rows loaded by pass 0.
        for (int kind = 0; kind < 2; kind++) {
            DataStore.getDatabase().clear();
            RogoSmartService service = new RogoSmartService();
            Wait<Object> changed = new Wait<>();
            service.addStateListener(() -> changed.onSuccess(null));
            Wait<Object> wait = new Wait<>();
            if (kind == 0) {
                service.updatePasswordAndSignIn("carol", "new-pass", wait);
            } else {
                service.signIn2("carol", wait);
            }
            wait.get();
            changed.get();
            assertEquals("5f0c1a2b3c4d5e6f7a8b9c0f", service.getLocationId());
        }
    }

    @Test
    void signOutClearsTheSessionOnlyWhenTheCloudAgrees() {
        RogoSmartService service = TestCloud.signedIn("alice", "alice-pass");
        Wait<Object> wait = new Wait<>();
        // Nothing is expected to listen on port 1, so the request fails with an IOException, which
        // IoTHttpRequestBase reports as -1.
        System.setProperty("iot.http.redirect", "http://127.0.0.1:1");
        service.signOut2(wait);
        assertEquals(-1, wait.error());
        // A failed sign-out must keep both the session and the five loaded devices.
        assertTrue(IoTAuthHandler.instance().isAuthenticated() && count(Device.class) == 5);
        System.setProperty("iot.http.redirect", cloud.url());
        service.signOut2(wait);
        wait.get();
        assertFalse(IoTAuthHandler.instance().isAuthenticated());
        assertEquals(0, count(Device.class));
        // After sign-out, start state 2 is expected, the same as a service started with no
        // session.
        assertEquals(2, service.getStartState());
        assertFalse(service.isSignedIn());
    }

    @Test
    void accessTokenCarriesTheClientDetails() {
        RogoSmartService service = TestCloud.signedIn("alice", "alice-pass");
        AppConfig.setAppKey("key", "secret");
        service.setClient("client-1", "Kitchen tablet", "device-1");
        Wait<String> wait = new Wait<>();
        AccessTokenCallback callback = new AccessTokenCallback() {
            public void onAccessToken(String url, String appKey, String appSecret, String refreshToken, String deviceName, String deviceId, String clientId) {
                // The refresh token is random per sign-in, so only whether it is empty is
                // compared.
                wait.onSuccess(String.join(",", url, appKey, appSecret, String.valueOf(refreshToken.isEmpty()), deviceName, deviceId, clientId));
            }

            public void onFailure(int error, String message) {
                wait.onFailure(error, message);
            }
        };
        service.requestAccessToken(callback);
        assertEquals(ApiConfig.baseUrl + ",key,secret,false,Kitchen tablet,device-1,client-1", wait.get());
        // Signs the handler out without going through the service, so the next request meets
        // getAccessToken's 401.
        IoTAuthHandler.instance().signOut(new Wait<>());
        service.requestAccessToken(callback);
        assertEquals(401, wait.error());
    }

    @Test
    void aSharedLocationCodeSignsInAnotherService() {
        RogoSmartService owner = TestCloud.signedIn("alice", "alice-pass");
        AppConfig.setAppKey("key", "secret");
        Wait<String> code = new Wait<>();
        owner.fetchLocationToken("phone", code);
        String shared = code.get();
        assertEquals(shared.toUpperCase(), shared);
        // A different app key and an empty store mean the guest's devices and app key can come
        // only from the shared code.
        AppConfig.setAppKey("other", "other");
        DataStore.getDatabase().clear();
        RogoSmartService guest = new RogoSmartService();
        Wait<Object> wait = new Wait<>();
        guest.signInWithSharingUserCode(shared, "phone", wait);
        wait.get();
        assertTrue(IoTAuthHandler.instance().isAuthenticated());
        assertTrue(guest.isSignedIn());
        assertEquals(5, count(Device.class));
        assertEquals("key", AppConfig.getAppKey());

        // A code fetched while no app key is set is expected to fail sign-in with -1.
        AppConfig.setAppKey(null, null);
        owner.fetchLocationToken("phone", code);
        guest.signInWithSharingUserCode(code.get(), "phone", wait);
        assertEquals(-1, wait.error());
    }

    @Test
    void aDeviceLinkCodeRegistersTheHostDeviceOnce() {
        RogoSmartService owner = TestCloud.signedIn("alice", "alice-pass");
        AppConfig.setAppKey("key", "secret");
        RogoSmartService hub = new RogoSmartService();
        hub.setHostDevice(new IoTServiceDevice() {
            public IoTDirectDeviceInfo getDeviceSpecInfo() {
                return new IoTDirectDeviceInfo("AA:BB:CC:00:00:09", "0A1B2C", 0, null, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN);
            }

            public String getLocalDevMac() {
                return "aa:bb:cc:00:00:09";
            }
        });
        // Links the same hub twice under two labels. Each pass expects the stored device to carry
        // the latest label, the given group, HOME and the link code as its description.
        for (String label : new String[]{"Hub", "Hall hub"}) {
            Wait<String> code = new Wait<>();
            owner.fetchDeviceLinkToken("hub", "6a0000000000000000000002", label, code);
            String linkCode = code.get();
            Wait<Object> wait = new Wait<>();
            hub.signInWithSharingUserCode(linkCode, "hub", wait);
            wait.get();
            wait.none();
            assertTrue(hub.isSignedIn() && hub.isReady());
            Device device = DataStore.getDatabase().getItem(Device.class, "mac", "AA:BB:CC:00:00:09");
            assertEquals(label + " 6a0000000000000000000002 " + HOME + " " + linkCode, device.getLabel() + " " + device.getGroupId() + " " + device.getLocationId() + " " + device.getDesc());
        }
        // Exactly one server device entry may hold the hub's MAC, so the second link must update
        // the first registration rather than add one.
        assertEquals(1, cloud.data().getJSONArray("device").toList().stream().filter(d -> d.toString().contains("AA:BB:CC:00:00:09")).count());
    }
}
