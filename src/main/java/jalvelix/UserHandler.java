/*
 * Runs the signed-in user's cloud requests and keeps their results in DataStore. Every request
 * goes through execute, which first asks IoTAuthHandler for a token and only then sends. If the
 * token cannot be had, the failure goes to the request's fail instead. loadUserData chains five
 * requests, each started from the previous one's success, and checkSync reuses that chain when the
 * cloud's sync info differs from the stored copy. Device edits write the reply into the store
 * before calling back, and userInfo caches the account extras until clearSession.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

/**
 * The signed-in user's side of the cloud: sends requests with the session's token, checks the
 * account and loads the user's data into DataStore.
 */
public class UserHandler {
    /**
     * Serializes devices for addDevice and turns sync-info lists into JSON text for the comparison
     * in checkSync.
     */
    private final Gson gson = new Gson();
    /**
     * Cache of the account extras: checkAccount sets it, getUserInfo fills it from DataStore when
     * empty, and clearSession drops it.
     */
    private UserExtra userInfo;

    public String getUserId() {
        return IoTAuthHandler.instance().getUserId();
    }

    public UserExtra getUserInfo() {
        // While nothing is cached, takes the first stored UserExtra; if the store holds none, the
        // result stays null and the store is read again on the next call.
        if (userInfo == null) {
            for (UserExtra extra : DataStore.getDatabase().getAll(UserExtra.class, UserExtra.class)) {
                userInfo = extra;
                break;
            }
        }
        return userInfo;
    }

    public int getUtc() {
        UserExtra user = getUserInfo();
        // Falls back to 0 when no account extras are cached or stored.
        return user == null ? 0 : user.getUtc();
    }

    public void checkAccount(SuccessStatusCallback callback) {
        // On success the single returned record replaces whatever UserExtra the store held, and it
        // is cached before the caller is told.
        execute(new UserExtraApi() {
            @Override
            protected void onUserExtra(UserExtra extra) {
                userInfo = extra;
                DataStore.getDatabase().setAll(UserExtra.class, Collections.singletonList(extra));
                callback.onSuccess();
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /** Loads products, locations, devices, groups and the sync info into DataStore, in turn. */
    public void loadUserData(SuccessStatusCallback callback) {
        // Each step starts only from the previous one's success. A failure at any step is reported
        // once and ends the chain, and the data already written by earlier steps stays in the
        // store.
        execute(new ProductModelListApi(false) {
            @Override
            protected void onSuccess(Collection<ProductModel> products) {
                DataStore.getDatabase().setAll(ProductModel.class, products);
                loadLocations(callback);
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    private void loadLocations(SuccessStatusCallback callback) {
        execute(new LocationsGetApi() {
            @Override
            protected void onSuccess(ArrayList<Location> locations) {
                DataStore.getDatabase().setAll(Location.class, locations);
                // The nested Runnables fix the order as devices, then groups, then sync info, so
                // the kept sync info only changes after every list before it has loaded.
                loadList("device/get", Device.class, callback, () -> loadList("group/get", GroupRecord.class, callback, () -> loadSyncInfo(callback)));
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /** Devices and groups have no request class of their own. */
    private void loadList(String path, Class<?> type, SuccessStatusCallback callback, Runnable next) {
        // One generic list request serves both devices and groups; only the path and the element
        // class differ.
        execute(new JsonApiBase<List<Object>>() {
            @Override
            protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
                // For path device/get and app key k the URL is baseUrl + device/get?key=k,
                // followed by the common token and user parameters.
                return String.format(ApiConfig.baseUrl + "%s?key=%s", path, appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
            }

            protected void onResult(String s) {
                // The list type is built at run time from the class passed in, so Gson creates
                // elements of that class rather than generic maps.
                onSuccess(new GsonParser().fromJson(s, TypeToken.getParameterized(ArrayList.class, type).getType()));
            }

            @Override
            protected void onSuccess(List<Object> items) {
                DataStore.getDatabase().setAll(type, items);
                next.run();
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    private void loadSyncInfo(SuccessStatusCallback callback) {
        execute(new SyncInfoGetApi() {
            @Override
            protected void onSuccess(ArrayList<SyncInfo> syncInfos) {
                DataStore.getDatabase().setAll(SyncInfo.class, syncInfos);
                // Reached only when all five loads have succeeded.
                callback.onSuccess();
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /**
     * Compares the cloud's sync info with the one kept from the last load; when they differ (or
     * force is set) the data is out of date, and is loaded again if loadIfNeeded is set.
     */
    public void checkSync(SyncCheckCallback callback, boolean loadIfNeeded, boolean force) {
        execute(new SyncInfoGetApi() {
            @Override
            protected void onSuccess(ArrayList<SyncInfo> current) {
                Collection<SyncInfo> kept = DataStore.getDatabase().getAll(SyncInfo.class, SyncInfo.class);
                // Compares the JSON text of both lists, so any difference counts as a change,
                // including the order of entries. With force set, the comparison is ignored.
                boolean needSync = force || !gson.toJson(current).equals(gson.toJson(kept));
                if (needSync && loadIfNeeded) {
                    // The caller hears true only after the reload finishes. A reload failure is
                    // reported as a sync failure, and a successful reload also replaces the kept
                    // sync info.
                    loadUserData(new SuccessStatusCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onCheckSyncCompleted(true);
                        }

                        @Override
                        public void onFailure(int error, String message) {
                            callback.onCheckSyncFailure(error, message);
                        }
                    });
                } else {
                    // Without a reload, stored data and sync info are left untouched and the
                    // caller only learns whether they are stale.
                    callback.onCheckSyncCompleted(needSync);
                }
            }

            @Override
            protected void onError(int error, String message) {
                callback.onCheckSyncFailure(error, message);
            }
        });
    }

    public void addDevice(Device device, DeviceCallback<Device> callback) {
        // The store gets the device the cloud returns, not the one passed in.
        execute(new DeviceAddApi(gson.toJson(device), "") {
            @Override
            protected void onSuccess(Device added) {
                DataStore.getDatabase().put(added);
                callback.onSuccess(added);
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /** Null values are left as they are. */
    public void updateDevice(String uuid, String label, String desc, String groupId, DeviceCallback<Device> callback) {
        // org.json removes a key when put is given null, so a null argument leaves that field out
        // of the request body.
        JSONObject change = new JSONObject().put("uuid", uuid).put("label", label).put("desc", desc).put("groupId", groupId);
        sendDevice("device/update", change.toString(), false, callback);
    }

    void deleteDevice(String uuid, boolean force, RequestCallback<Device> callback) {
        // Adapts the caller's RequestCallback to the DeviceCallback that sendDevice expects, and
        // asks for the store entry to be removed.
        sendDevice("device/delete", new JSONObject().put("uuid", uuid).put("force", force).toString(), true, new DeviceCallback<Device>() {
            @Override
            public void onSuccess(Device device) {
                callback.onSuccess(device);
            }

            @Override
            public void onFailure(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    private void sendDevice(String path, String body, boolean removed, DeviceCallback<Device> callback) {
        // Shared by update and delete. removed decides whether the replied device is dropped from
        // the store or written into it, and this happens before the caller's callback runs.
        execute(new StringApiBase<Device>(body) {
            @Override
            protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
                return String.format(ApiConfig.baseUrl + "%s?key=%s", path, appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
            }

            protected void onResult(String s) {
                onSuccess(new GsonParser().fromJson(s, Device.class));
            }

            @Override
            protected void onSuccess(Device device) {
                if (removed) {
                    // The entry removed is keyed by the uuid in the reply, not the one sent.
                    DataStore.getDatabase().remove(Device.class, device.getUuid());
                } else {
                    DataStore.getDatabase().put(device);
                }
                callback.onSuccess(device);
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    public void clearSession() {
        // Only the cache is cleared; the UserExtra kept in DataStore stays, so the next
        // getUserInfo reads it back.
        userInfo = null;
    }

    public void runTask(SuccessTask task) {
        execute(task);
    }

    public void requestLoginToken(ShareLoginTokenApi request) {
        execute(request);
    }

    /** Sends the request with the app key, the user id, the auth key and the session's token. */
    public void execute(ApiRequest request) {
        IoTAuthHandler auth = IoTAuthHandler.instance();
        // The request is sent only from inside the token callback, so nothing is sent when no
        // token is obtained.
        auth.getAccessToken(ApiConfig.baseUrl, new GetTokenCallback() {
            @Override
            public void onAccessToken(String url, String refreshToken) {
                // The second value given to onAccessToken is what goes into the request's token
                // argument.
                request.send(AppConfig.getAppKey(), getUserId(), auth.getAuthApiKey(), refreshToken);
            }

            @Override
            public void onGetTokenFailure(int error, String message) {
                // A token failure goes into the request's own failure path, so its onError sees it
                // like a request error.
                request.fail(error, message);
            }
        });
    }
}
