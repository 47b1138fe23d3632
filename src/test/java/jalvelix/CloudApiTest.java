/*
 * Runs each cloud request class against the cloud that TestCloud starts, signed in as alice, and
 * checks the replies and the cloud's stored data. Most requests go through a UserHandler's
 * execute, but several are sent simply by being constructed. Each anonymous subclass forwards its
 * callbacks into a Wait. The test then reads the value with get or the failure code with error, or
 * uses none to check that no callback came. Parsing failures are tested by calling onResult
 * directly with bad text, which sends no request.
 */
package jalvelix;

import static jalvelix.TestCloud.HOME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jalvelix.TestCloud.Wait;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocore.sdk.entity.IoTLinkingInfo;
import standin.StandInCloud;

class CloudApiTest {
    private StandInCloud cloud;
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own
     * UserHandler.
     */
    private final UserHandler user = new UserHandler();

    @BeforeEach
    void setUp() throws Exception {
        // A fresh cloud per test keeps data added by one test out of the next.
        cloud = TestCloud.start();
        // Signs in before any request, because execute needs a session token.
        IoTAuthHandler.instance().signIn("alice", new Wait<>());
    }

    @AfterEach
    void tearDown() {
        cloud.stop();
    }

    @Test
    void locationsAreAddedReadUpdatedAndDeleted() {
        Wait<Location> one = new Wait<>();
        Wait<ArrayList<Location>> all = new Wait<>();
        Wait<Integer> mesh = new Wait<>();
        Wait<String> deleted = new Wait<>();
        // One Wait serves all the steps; each get reads the result of the request just sent.
        user.execute(new LocationAddApi("{\"label\":\"Garage\"}") {
            protected void onSuccess(Location l) { one.onSuccess(l); }
            protected void onError(int e, String m) { one.onFailure(e, m); }
        });
        String id = one.get().getUuid();
        // Ids must be 24 lowercase hexadecimal characters.
        assertTrue(id.matches("[0-9a-f]{24}"));
        user.execute(new LocationUpdateApi("{\"uuid\":\"" + id + "\",\"label\":\"Barn\"}") {
            protected void onSuccess(Location l) { one.onSuccess(l); }
            protected void onError(int e, String m) { one.onFailure(e, m); }
        });
        assertEquals("Barn", one.get().getLabel());
        user.execute(new LocationGetApi(id) {
            protected void onSuccess(Location l) { one.onSuccess(l); }
            protected void onError(int e, String m) { one.onFailure(e, m); }
        });
        assertEquals("Barn", one.get().getLabel());
        user.execute(new LocationsGetApi() {
            protected void onSuccess(ArrayList<Location> l) { all.onSuccess(l); }
            protected void onError(int e, String m) { all.onFailure(e, m); }
        });
        // Three locations in total, counting the one added above.
        assertEquals(3, all.get().size());
        user.execute(new LocationMeshAddrApi(id) {
            protected void onMeshAddr(int a) { mesh.onSuccess(a); }
            protected void onError(int e, String m) { mesh.onFailure(e, m); }
        });
        // The first mesh address handed out for the new location is 1.
        assertEquals(1, mesh.get());
        user.execute(new LocationDeleteApi(id) {
            protected void onResult(String s) { deleted.onSuccess(s); }
            protected void onError(int e, String m) { deleted.onFailure(e, m); }
        });
        // Only success is checked; the text of the delete reply is not inspected.
        deleted.get();
    }

    @Test
    void meshAddrReplyWithoutMeshAddrIsAnError() {
        Wait<Integer> mesh = new Wait<>();
        LocationMeshAddrApi api = new LocationMeshAddrApi(HOME) {
            protected void onMeshAddr(int a) { mesh.onSuccess(a); }
            protected void onError(int e, String m) { mesh.onFailure(e, m); }
        };
        // No request is sent: onResult gets text that is not JSON, and the error code must be -1.
        api.onResult("not json");
        assertEquals(-1, mesh.error());
    }

    @Test
    void linkingsAreAddedRefreshedSyncedAndDeleted() {
        Wait<Object> wait = new Wait<>();
        user.execute(new LinkingAddOauthApi("code-1", "{\"provider\":\"music\"}") {
            protected void onSuccess(Linking l) { wait.onSuccess(l); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        String id = ((Linking) wait.get()).getUuid();
        user.execute(new LinkingRefreshTokenApi(id) {
            protected void onSuccess(IoTLinkingInfo l) { wait.onSuccess(l); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        wait.get();
        user.execute(new SpotifyCredentialsSyncApi(id) {
            protected void onResult(String s) { wait.onSuccess(s); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        wait.get();
        // The sync is checked in the cloud's own data, where the spotify entry under alice must
        // hold the linking id.
        assertEquals(id, cloud.data().getJSONObject("spotify").getString("alice"));
        user.execute(new LinkingDeleteApi(id) {
            protected void onResult(String s) { wait.onSuccess(s); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        wait.get();
        user.execute(new LinkingGetApi() {
            protected void onSuccess(ArrayList<Linking> l) { wait.onSuccess(l); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        // One linking remains after the delete, so the cloud held another besides the one added
        // here.
        assertEquals(1, ((ArrayList<?>) wait.get()).size());
        user.execute(new LinkingNoopApi(id) {
            protected void onSuccess(Linking l) { wait.onSuccess(l); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        // The noop request must produce no callback at all.
        wait.none();
    }

    @Test
    void syncInfoFollowsChanges() {
        Wait<ArrayList<SyncInfo>> sync = new Wait<>();
        user.execute(new SyncInfoGetApi() {
            protected void onSuccess(ArrayList<SyncInfo> l) { sync.onSuccess(l); }
            protected void onError(int e, String m) { sync.onFailure(e, m); }
        });
        // Sync info is compared as JSON text before and after a device is added.
        String before = new com.google.gson.Gson().toJson(sync.get());
        user.execute(new DeviceAddApi("{\"label\":\"Lamp\"}", "/x") {
            // Asserts inside the callback, then signals completion with null.
            protected void onSuccess(Device d) { assertEquals("Lamp", d.getLabel()); sync.onSuccess(null); }
            protected void onError(int e, String m) { sync.onFailure(e, m); }
        });
        sync.get();
        user.execute(new SyncInfoRecheckApi("device") {
            protected void onSuccess(ArrayList<SyncInfo> l) { sync.onSuccess(l); }
            protected void onError(int e, String m) { sync.onFailure(e, m); }
        });
        // Rechecking the device type must give sync info different from what was read before the
        // add.
        assertNotEquals(before, new com.google.gson.Gson().toJson(sync.get()));
    }

    @Test
    void remotesUsersProductsAndAssistant() {
        Wait<Object> wait = new Wait<>();
        user.execute(new RemoteInfoAllApi() {
            protected void onSuccess(ArrayList<RemoteInfo> l) { wait.onSuccess(l); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        assertEquals(2, ((ArrayList<?>) wait.get()).size());
        for (int variant : new int[]{0, 2}) {
            user.execute(new RemoteInfoApi(1, 10, variant) {
                protected void onSuccess(HashMap<Integer, RemoteInfo> m) { wait.onSuccess(m); }
                protected void onError(int e, String m) { wait.onFailure(e, m); }
            });
            // Variant 0 must yield only key 101, and variant 2 only key 102.
            assertEquals(variant == 0 ? "[101]" : "[102]", ((Map<?, ?>) wait.get()).keySet().toString());
        }
        user.execute(new RemoteInfoByIdApi("102") {
            // The reply map is keyed by the numeric id, so asking for the string 102 gives an
            // entry under key 102.
            protected void onSuccess(HashMap<Integer, RemoteInfoById> m) { wait.onSuccess(m.get(102).getId()); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        assertEquals(102, wait.get());
        user.execute(new UserExtraApi() {
            protected void onUserExtra(UserExtra u) { wait.onSuccess(u.getUtc()); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        assertEquals(7, wait.get());
        user.execute(new UserExtraInfoUpdateApi("bob") {
            protected void onResult(String s) { wait.onSuccess(new JSONObject(s).getInt("accountStatus")); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        // After the update, the reply reports account status 2.
        assertEquals(2, wait.get());
        for (boolean development : new boolean[]{false, true}) {
            user.execute(new ProductModelListApi(development) {
                protected void onSuccess(Collection<ProductModel> l) { wait.onSuccess(l.size()); }
                protected void onError(int e, String m) { wait.onFailure(e, m); }
            });
            // With false the list has three product models; with true it has one.
            assertEquals(development ? 1 : 3, wait.get());
        }
        HashMap<String, Integer> linking = new HashMap<>(Map.of("music", 1, "lights", 0));
        user.execute(new AssistantSyncApi(AssistantSyncApi.toJsonString(linking)) {
            protected void onResult(String s) { wait.onSuccess(s); }
            // Left empty because the overridden onResult hands the raw reply to the Wait itself.
            protected void onSuccess(String s) { }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        // Both entries of the linking map must be reported as synced.
        assertEquals("{\"synced\":2}", wait.get());
    }

    @Test
    void shareLoginTokenNeedsATokenInTheReply() {
        Wait<String> token = new Wait<>();
        ShareLoginTokenApi api = new ShareLoginTokenApi() {
            protected void onToken(String t) { token.onSuccess(t); }
            protected void onError(int e, String m) { token.onFailure(e, m); }
        };
        user.requestLoginToken(api);
        // The login token must start with the user id and a dot.
        assertTrue(token.get().startsWith("alice."));
        // Fed an empty JSON object, which holds no token, the same request must fail with -1.
        api.onResult("{}");
        assertEquals(-1, token.error());
    }

    @Test
    void stateBlocksOfEveryGroupAndDeviceArePostedAndKept() {
        Wait<String> posted = new Wait<>();
        // The first constructor argument becomes the key under state where the cloud keeps the
        // posted blocks.
        StateUpdateApi api = new StateUpdateApi("7b0000000000000000000001", "1", "on") {
            protected void onResult(String s) { posted.onSuccess(s); }
        };
        api.addBlockState("7b0000000000000000000001", 1, new IoTElmStateBlock(new int[]{1}));
        // A block built with null first and an array second is kept under b1, while one built with
        // a single array is kept under b0.
        api.addBlockState("7b0000000000000000000001", 2, new IoTElmStateBlock(null, new int[]{2, 3}));
        api.addBlockState("7b0000000000000000000002", 1, new IoTElmStateBlock(new int[]{0}));
        user.execute(api);
        posted.get();
        JSONObject kept = cloud.data().getJSONObject("state").getJSONObject("7b0000000000000000000001");
        // Blocks are kept per device uuid and then per element number, so the two blocks of the
        // first device land apart, each value stored as the array's text, such as [2, 3].
        assertEquals("{\"b0\":\"[1]\"}", kept.getJSONObject("7b0000000000000000000001").getJSONObject("1").toString());
        assertEquals("{\"b1\":\"[2, 3]\"}", kept.getJSONObject("7b0000000000000000000001").getJSONObject("2").toString());
        assertEquals("{\"b0\":\"[0]\"}", kept.getJSONObject("7b0000000000000000000002").getJSONObject("1").toString());
    }

    @Test
    void appInfoAndCloudConfig() {
        Wait<Object> wait = new Wait<>();
        // Sent by its constructor alone, with no execute call.
        AppInfoApi known = new AppInfoApi("jalvelix.example", "iot-cloud.example", "0") {
            protected void onAppInfo(AppInfo a) { wait.onSuccess(a.getPartnerId()); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        };
        assertEquals("partner-home", wait.get());
        // Bad reply text must give -1.
        known.onResult("not json");
        assertEquals(-1, wait.error());
        // The reply text is a code that the config request below, using the same verify id, trades
        // back for the stored config.
        user.execute(new JsonResultTask("{\"config\":{\"locationId\":\"" + HOME + "\"},\"verifyId\":\"phone\",\"expireIn\":60}") {
            protected void onResult(String s) { wait.onSuccess(s); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        String code = (String) wait.get();
        // Also sent by construction; the check proves the location id comes back unchanged.
        new CloudConfigApi(code, "phone") {
            protected void onResult(String s) { wait.onSuccess(new JSONObject(s).getJSONObject("config").getString("locationId")); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        };
        assertEquals(HOME, wait.get());
    }

    @Test
    void passwordResetVerifyAndPasswordLookup() {
        Wait<Object> wait = new Wait<>();
        new ForgotPasswordApi("alice", "key", "alice@example.com") {
            protected void onForgotSent() { wait.onSuccess(null); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        };
        wait.get();
        // One pass sends no password, and the other sends a password containing a double quote,
        // which JSON has to escape.
        for (String password : new String[]{null, "new\"pass"}) {
            new VerifyCodeApi("alice", "key", "123456", password) {
                protected void onVerified(TokenResponse t) { wait.onSuccess(t.getRefreshToken()); }
                protected void onError(int e, String m) { wait.onFailure(e, m); }
            };
            wait.get();
        }
        FirebaseLookupApi lookup = new FirebaseLookupApi("key", "alice@example.com", "new\"pass") {
            protected void onLookupResult(JSONObject s, JSONObject u) { wait.onSuccess(u.getJSONArray("users").getJSONObject(0).getString("localId")); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        };
        // The lookup uses the password set in the second pass and must find alice.
        assertEquals("alice", wait.get());
        lookup.onResult("not json");
        assertEquals(-1, wait.error());
    }

    @Test
    void tokensAreExchangedRenewedAndLookedUp() throws Exception {
        Wait<Object> wait = new Wait<>();
        user.requestLoginToken(new ShareLoginTokenApi() {
            protected void onToken(String t) { wait.onSuccess(t); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        });
        // The share login token is reused as the custom token for both the sign-in and the
        // exchange.
        String custom = (String) wait.get();
        FirebaseCustomTokenApi signIn = new FirebaseCustomTokenApi("key", custom) {
            protected void onLookupResult(JSONObject s, JSONObject u) { wait.onSuccess(u.getJSONArray("users").getJSONObject(0).getString("localId")); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        };
        assertEquals("alice", wait.get());
        signIn.onResult("not json");
        assertEquals(-1, wait.error());
        new TokenExchangeApi(custom, "alice", "key", true) {
            protected void onTokenExchanged(TokenResponse t) { wait.onSuccess(t.getRefreshToken()); }
            protected void onError(int e, String m) { wait.onFailure(e, m); }
        };
        String issued = (String) wait.get();
        // The exchange must issue a token that differs from the one it was given.
        assertNotEquals(custom, issued);
        // A known token renews directly; an unknown one is retried once through the renew URL,
        // which knows alice and not nobody.
        String[][] cases = {{issued, "nobody"}, {"unknown", "alice"}, {"unknown", "nobody"}};
        for (String[] tokenAndUser : cases) {
            new RefreshTokenApi("fkey", "key", tokenAndUser[0], "cb", tokenAndUser[1]) {
                // Records the thread name too, so the check below also proves the callback runs on
                // a thread named iot-platform.
                protected void onTokenRenewed(String s) { wait.onSuccess(Thread.currentThread().getName() + " " + new JSONObject(s).getString("user_id")); }
                protected void onTokenError(int code, String s) { wait.onFailure(code, s); }
            };
            // Only an unknown token paired with nobody fails, with code 400.
            if (tokenAndUser[1].equals("nobody") && tokenAndUser[0].equals("unknown")) {
                assertEquals(400, wait.error());
            } else {
                // The other two cases report alice, even a known token paired with nobody, so in
                // that case the user comes from the token.
                assertEquals("iot-platform alice", wait.get());
            }
        }
    }
}
