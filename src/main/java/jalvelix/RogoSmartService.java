/*
 * Runs the sign-in lifecycle for the smart-home service: starting from a saved session, signing in
 * by credentials, password update, user id or sharing code, signing out, registering the host
 * device, and building short-lived login-token requests. The direct sign-in methods first call
 * IoTAuthHandler, then initAfterSignIn, which syncs app info, checks the account and loads user
 * data before the caller hears success. The fields signedIn and startState are shared by all these
 * paths: success paths set them and signOutInternal resets them. Sharing-code sign-in is handed to
 * SharingSignInTask, whose callback chain ends by calling initAfterSignIn here.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;

public class RogoSmartService extends BaseSmartService {

    private final String tag = "RogoSmartService";

    /**
     * Picks the start path from the stored session. When authenticated, startState becomes 1 and
     * the service is marked signed in and ready. Otherwise startState becomes 2 and the service
     * stays not ready. The device manager starts in both cases.
     */
    @Override
    protected void onStartService() {
        ILogR.D(tag, "onStartServiceWithCloudVersion");
       
        if (IoTAuthHandler.instance().isAuthenticated()) {
        	IoTPlatform.logTracking("app:startService:authenticated");
            ILogR.D(tag, "isAuthenticated true");
            startState = 1;
            DataStore.init();
            // TimeUtil.UTC is shared global state and is set from the user extra before any sync
            // work starts.
            TimeUtil.UTC = getUserExtra().getUtc();
            ILogR.D(tag, "mUserExtra.getUtc()", getUserExtra().getUtc());
            getUserExtra().checkSync(new SyncCheckCallback() {
                @Override
                public void onCheckSyncCompleted(boolean isNeedSyncDataFromCloud) {
                    ILogR.D(tag, "onCheckSyncCompleted from boot service and isNeedSyncDataFromCloud", isNeedSyncDataFromCloud);
                    subscribeNotificationTopic();
                    notifyStateChanged();
                    getDeviceManager().onSyncComplete();
                }
                @Override
                public void onCheckSyncFailure(int error, String message) {
                    // A failed sync check is handled as if no cloud sync were needed, so the
                    // notification subscription, state notification and onSyncComplete still run.
                    ILogR.D(tag, "checkSync failure", error, message);
                    onCheckSyncCompleted(false);
                }
            }, true, false);
            // These are set right after checkSync is called rather than inside its callbacks, so
            // readiness does not depend on the sync check's outcome.
            signedIn = true;
            setReady(true);
            startSync();

        } else {
        	IoTPlatform.logTracking("app:startService:unauthenticated");
            startState = 2;
            setReady(false);

        }
        getDeviceManager().start();
    }

    /**
     * Signs in with account credentials, then runs initAfterSignIn. callback gets success only
     * after the user data has loaded.
     */
    public void signInWithCredentials(String userId, String password, String clientId, String clientSecret, AuthRequestCallback callback) {
    	IoTAuthHandler.instance().signIn(userId, password, clientId, clientSecret, new AuthRequestCallback() {
            @Override
            public void onSuccess() {

                initAfterSignIn(new RequestCallback<Boolean>() {
                    // initAfterSignIn reports success only once the user data has loaded.
                    public void onResult(Boolean result) {
                        // signedIn is set and notifyStateChanged runs before the caller's
                        // onSuccess, so the caller already sees isSignedIn() return true.
                        signedIn = true;
                        notifyStateChanged();

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        // A failure from either the auth call or initAfterSignIn reaches the
                        // caller unchanged; initAfterSignIn does its own cleanup before reporting.
                        callback.onFailure(error, message);
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        onResult(result);
                    }
                });
            }

            @Override
            public void onFailure(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /**
     * Updates the password or verifies the account, then the same post-sign-in load as
     * signInWithCredentials.
     */
    public void updatePasswordAndSignIn(String userId, String password, AuthRequestCallback callback) {
    	IoTAuthHandler.instance().updatePasswordOrVerifyAccount(userId, password, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                // Same post-auth chain as signInWithCredentials: onSuccess(Boolean) delegates to
                // onResult, which sets signedIn, notifies, then tells the caller.
                initAfterSignIn(new RequestCallback<Boolean>() {
                    public void onResult(Boolean result) {
                        signedIn = true;
                        notifyStateChanged();
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        callback.onFailure(error, message);
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        onResult(result);
                    }
                });
            }

            @Override
            public void onFailure(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /**
     * Lowercases the sharing code, e.g. "AbC9" becomes "abc9", and hands it with the password and
     * callback to SharingSignInTask. The task is not kept here; its own result handling reports to
     * callback.
     */
    public void signInWithSharingUserCode(String sharingCode, String password, AuthRequestCallback callback) {
        sharingCode = sharingCode.toLowerCase();
        ILogR.D(tag, "signInWithSharingUserCode ", Thread.currentThread().getName());
        new SharingSignInTask(this, sharingCode, password, callback, sharingCode);
    }

    /**
     * True once a service start, a sign-in path or checkAndLoadHostDevice completes; read by
     * isSignedIn and cleared by signOutInternal.
     */
    private boolean signedIn = false;

    @Override
    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Signs in by user id alone, then runs the same initAfterSignIn chain as the other sign-in
     * methods.
     */
    public void signIn2(String userId, AuthRequestCallback callback) {
    	IoTAuthHandler.instance().signIn(userId, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                initAfterSignIn(new RequestCallback<Boolean>() {
                    public void onResult(Boolean result) {
                        signedIn = true;
                        notifyStateChanged();
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        callback.onFailure(error, message);
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        onResult(result);
                    }
                });
            }

            @Override
            public void onFailure(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /**
     * Runs a SuccessTask through the user extra. The local session is cleared with signOutInternal
     * only when the task succeeds, and before the caller is told. On error nothing is cleared and
     * the error is passed on.
     */
    public void signOut2(SuccessStatusCallback callback) {
        getUserExtra().runTask(new SuccessTask(1) {
            @Override
            protected void onSuccess() {
                signOutInternal();
                callback.onSuccess();
            }

            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /**
     * 0 before start or after a failed post-sign-in load; 1 once an authenticated session starts
     * or user data has loaded; 2 when unauthenticated at start or after signOutInternal.
     */
    private int startState = 0;

    public int getStartState() {
        return startState;
    }

    private boolean initialized;
    private LocalDevHandler localDevHandler;

    /*
     * Registers the host device in the given location, or updates it when it is already stored there.
     */
    void checkAndLoadHostDevice(String desc, String label, String groupId, String locationId, SuccessStatusCallback callback) {
        IoTServiceDevice hostDevice = getHostDevice();

        // A host device is registered to the account as a device. Without one the service runs as
        // an application and succeeds at once.
        if (hostDevice != null) {
            ILogR.D(tag, "hostDevice != null so start service as a device");
            ILogR.D(tag, "getLocalDevSpecInfo", getGson().toJson(hostDevice.getDeviceSpecInfo()));
            String deviceDbKey = hostDevice.getLocalDevMac();
            // Without a MAC the device can't be looked up, so the call succeeds without
            // registering anything and without touching signedIn or readiness.
            if (deviceDbKey == null) {
                ILogR.D(tag, "hostDevice return mac address null, so skip action");
                callback.onSuccess();
                return;
            }

            // The MAC is tried lowercase, then uppercase, e.g. "aa:bb" then "AA:BB", so a record
            // stored in either case is found; a mixed-case stored MAC matches neither.
            Device hostdevInfoInDB = DataStore.getDatabase().getItem(Device.class, "mac", deviceDbKey.toLowerCase());
            if (hostdevInfoInDB == null) {
                hostdevInfoInDB = DataStore.getDatabase().getItem(Device.class, "mac", deviceDbKey.toUpperCase());
            }

            // A null locationId falls back to the service's current location.
            String targetLocationId = locationId != null ? locationId : getLocationId();
            // A missing record, or one stored under another location, gets a fresh Device built
            // from the host's spec info and added. A record already in the target location is
            // updated in place.
            if (hostdevInfoInDB == null || !hostdevInfoInDB.getLocationId().equals(targetLocationId)) {
                Device hostDevInfo = DeviceInfoFactory.fromSpecInfo(hostDevice.getDeviceSpecInfo());
                hostDevInfo.setDesc(desc);
                hostDevInfo.setLocationId(targetLocationId);

                if (label != null)
                    hostDevInfo.setLabel(label);
                if (groupId != null) {
                    hostDevInfo.setGroupId(groupId);
                }
                hostDevInfo.setProductKey(AppConfig.getProductKey());
                hostDevInfo.setPartnerId(AppConfig.getPartnerId());
                // On success the caller hears success before setReady and loadDevice run. On
                // failure the caller is told first, then the session is signed out.
                getUserExtra().addDevice(hostDevInfo, new DeviceCallback() {
                    @Override
                    public void onSuccess(Device devInfo) {
                        signedIn = true;
                        callback.onSuccess();

                        setReady(true);
                        getDeviceManager().loadDevice(devInfo.getUuid());
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        ILogR.D(tag, "checkLoadIoTDevice:onFailure2", error, message);
                        callback.onFailure(error, message);
                        signOutInternal();
                    }
                });
            } else {
            	// A null label keeps the label already stored for the device.
            	getUserExtra().updateDevice(hostdevInfoInDB.getUuid(), (label != null) ? label : hostdevInfoInDB.getLabel(), desc, groupId, new DeviceCallback() {
                    // Same success and failure handling as the add path above.
                    @Override
                    public void onSuccess(Device devInfo) {
                        signedIn = true;

                        callback.onSuccess();

                        setReady(true);
                        getDeviceManager().loadDevice(devInfo.getUuid());
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        ILogR.D(tag, "checkLoadIoTDevice:onFailure1", error, message);
                        callback.onFailure(error, message);
                        signOutInternal();
                    }
                });
            }


        } else {
            ILogR.D(tag, "hostDevice == null so start service as a application");
            signedIn = true;
            callback.onSuccess();
        }
    }


    /*
     * Loads the app info, account state and user data after a sign-in.
     */
    public void initAfterSignIn(final RequestCallback<Boolean> callback) {

        ILogR.D(tag, "initAfterSignIn");
        // ApiConfig.config is set from the locally stored app info before the sync starts, not
        // from the synced result.
        ApiConfig.config = AppConfig.getAppInfo();
        // The steps run strictly in sequence: syncAppInfo, then checkAccount, then loadUserData.
        // Each step starts only from the previous step's success callback.
        AppConfig.syncAppInfo(new RequestCallback<AppInfo>() {
            public void onResult(AppInfo result) {
            	getUserExtra().checkAccount(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        // Account status 0 is the only status that continues. Any other status
                        // signs out and fails with code 10000.
                        if (getUserExtra().getUserInfo().getAccountStatus() == 0) {
                        	getUserExtra().loadUserData(new SuccessStatusCallback() {
                                @Override
                                public void onSuccess() {
                                    TimeUtil.UTC = getUserExtra().getUtc();

                                    // startState, DataStore and the notification topic are set
                                    // only after user data loads, and callback gets true last.
                                    startState = 1;
                                    DataStore.init();
                                    subscribeNotificationTopic();
                                    callback.onSuccess(true);
                                }

                                @Override
                                public void onFailure(int error, String message) {
                                    ILogR.D(tag, "onFailure3", error, message);
                                    signOutInternal();
                                    // signOutInternal has just set startState to 2; this line
                                    // overrides it to 0.
                                    startState = 0;
                                    callback.onFailure(error, message);
                                }
                            });
                        } else {
                            signOutInternal();
                            startState = 0;
                            callback.onFailure(10000, "Account is deleted");
                        }
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        ILogR.D(tag, "onFailure3", error, message);
                        // A checkAccount failure resets startState to 0. Unlike the other failures
                        // in this method, it does not sign out.
                        startState = 0;
                        callback.onFailure(error, message);
                    }
                });
            }

            @Override
            public void onFailure(int error, String message) {
                // An app info sync failure signs out and is reported as a failure.
                signOutInternal();
                callback.onFailure(error, message);
            }

            @Override
            public void onSuccess(AppInfo result) {
                onResult(result);
            }
        });


    }

    /**
     * Subscribes to the user-id topic only when SmartSdk has a notification handler; otherwise it
     * does nothing.
     */
    private void subscribeNotificationTopic() {
        if (SmartSdk.notificationHandler() != null) {
            SmartSdk.notificationHandler().subcribeTopic(getUserExtra().getUserId());
        }
    }

    @Override
    public void signOutInternal() {
        ILogR.D(tag, "signOutInternal");
        // The auth sign-out is started with empty callbacks and not awaited, so local state below
        // is cleared right away whatever the auth result.
        IoTAuthHandler.instance().signOut(new AuthRequestCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {

            }
        });
        startState = 2;
        signedIn = false;


        super.signOutInternal();

        getUserExtra().clearSession();
        // After the session is cleared, the current DataStore version is saved in prefs under
        // database_version.
        AppConfig.getPrefs().setInt("database_version", DataStore.getVersion());
    }

    /**
     * Gets a token for the cloud URL and gives the caller the URL and refresh token together with
     * the app key, app secret, device name, device id and client id. Failures are logged and
     * forwarded.
     */
    @Override
    public void requestAccessToken(final AccessTokenCallback callback) {
    	IoTAuthHandler.instance().getAccessToken(getCloudUrl(), new GetTokenCallback() {
            @Override
            public void onAccessToken(String url, String refreshToken) {
                callback.onAccessToken(url, AppConfig.getAppKey(), AppConfig.getAppKeySecret(), refreshToken, getDeviceName(), getDeviceId(), getClientId());
            }

            @Override
            public void onGetTokenFailure(int error, String message) {
                ILogR.D(tag, "onGetTokenFailure", error, message);
                callback.onFailure(error, message);
            }
        });
    }

    /**
     * Requests a login token and wraps it with the current location and app credentials into a
     * share request. The server's result string is returned uppercased, e.g. "ab12cd" becomes
     * "AB12CD".
     */
    public void fetchLocationToken(final String sentVerifyId, final RequestCallback<String> callback) {
    	getUserExtra().requestLoginToken(new ShareLoginTokenApi() {
            @Override
            protected void onToken(String token) {
            	String locationId = getLocationId();

                try {
                    JSONObject config = new JSONObject();
                    // from is the ordinal of AppSource.App, so reordering that enum changes the
                    // value sent.
                    config.put("from", AppSource.App.ordinal());
                    config.put("rogoApiKey", "default");
                    config.put("token", token);
                    config.put("locationId", locationId);
                    config.put("authApiKey", IoTAuthHandler.instance().getAuthApiKey());
                    // A missing pref gives null, and org.json's put drops a key whose value is
                    // null, so such keys are left out of config.
                    config.put("appKey", AppConfig.getPrefs().getString("app_key", null));
                    config.put("appSecretKey", AppConfig.getPrefs().getString("app_key_secret", null));
                    config.put("partnerId", AppConfig.getPrefs().getString("app_partner_id", null));

                    // Request shape: {"config": {...}, "verifyId": sentVerifyId, "expireIn": 60}.
                    JSONObject request = new JSONObject();

                    request.put("config", config);
                    request.put("verifyId", sentVerifyId);
                    request.put("expireIn", 60);
                    getUserExtra().execute(new JsonResultTask(request.toString()) {
                        @Override
                        protected void onResult(String s) {
                            String code = s.toUpperCase();
                            callback.onSuccess(code);
                        }

                        @Override
                        protected void onError(int error, String message) {
                            callback.onFailure(error, message);
                        }
                    });
                } catch (Exception e) {

                }
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

    /**
     * Builds the same request as fetchLocationToken plus fromId and an optional device group and
     * label, with expireIn 100. It runs through the service's own execute instead of the user
     * extra's, and passes the result back unchanged.
     */
    public void fetchDeviceLinkToken(final String sentVerifyId, final String groupId, final String deviceName, final RequestCallback<String> callback) {

    	getUserExtra().requestLoginToken(new ShareLoginTokenApi() {
            @Override
            protected void onToken(String token) {
                String locationId = getLocationId();
                try {
                    JSONObject config = new JSONObject();
                    config.put("from", AppSource.App.ordinal());
                    config.put("fromId", getClientId());
                    config.put("rogoApiKey", "default");
                    config.put("token", token);
                    config.put("locationId", locationId);
                    config.put("authApiKey", IoTAuthHandler.instance().getAuthApiKey());
                    config.put("appKey", AppConfig.getPrefs().getString("app_key", null));
                    config.put("appSecretKey", AppConfig.getPrefs().getString("app_key_secret", null));
                    config.put("partnerId", AppConfig.getPrefs().getString("app_partner_id", null));
                    // deviceGroupId and deviceLabel are added only when given, so a null groupId
                    // or deviceName leaves them out of config.
                    if (groupId != null) {
                        config.put("deviceGroupId", groupId);
                    }
                    if (deviceName != null) {
                        config.put("deviceLabel", deviceName);
                    }

                    JSONObject request = new JSONObject();
                    request.put("config", config);
                    request.put("verifyId", sentVerifyId);
                    request.put("expireIn", 100);
                    execute(new JsonResultTask(request.toString()) {
                        @Override
                        protected void onResult(String s) {
                            callback.onSuccess(s);
                        }

                        @Override
                        protected void onError(int error, String message) {
                            callback.onFailure(error, message);
                        }
                    });
                } catch (Exception e) {

                }

            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        });
    }

}
