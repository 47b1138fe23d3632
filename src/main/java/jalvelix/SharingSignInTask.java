/*
 * Handles the cloud-config response for sharing-code sign-in. onResult parses the JSON, takes
 * locationId and token from its config object, stores app keys when given, syncs app info, and
 * then signs in with the token through SharingAuthCallback. onError and any parse failure go
 * straight to the caller's callback.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.ILogR;

class SharingSignInTask extends CloudConfigApi {
    final RogoSmartService service;
    final AuthRequestCallback callback;
    final String code;

    /**
     * The caller passes the lowercased sharing code as both sharingCode and code.
     */
    SharingSignInTask(RogoSmartService service, String sharingCode, String password, AuthRequestCallback callback, String code) {
        super(sharingCode, password);
        this.service = service;
        this.callback = callback;
        this.code = code;
    }

    protected void onResult(String res) {
        try {
            ILogR.D("RogoSmartService", "signInWithSharingUserCode");
            JSONObject result = new JSONObject(res);
            JSONObject config = result.getJSONObject("config");
            // getString throws when locationId or token is missing, and the catch turns that into
            // failure -1 with the exception message.
            String locationId = config.getString("locationId");
            String token = config.getString("token");
            // When appSecretKey is present, appKey must be present too or the catch reports
            // failure. A config with partnerId but no secret fails with -1 and stops. A config
            // with neither continues with the app keys already set.
            if (config.has("appSecretKey")) {
                ILogR.D("RogoSmartService", "signInWithSharingUserCode", 11);
                AppConfig.setAppKey(config.getString("appKey"), config.getString("appSecretKey"));
            } else if (config.has("partnerId")) {
                if (AppConfig.isPartnerSupported(config.getString("partnerId"))) {
                    callback.onFailure(-1, "appKey & AppSecret not found 2");
                } else {
                    callback.onFailure(-1, "appKey & AppSecret not found 1");
                }
                return;
            }

            AppConfig.syncAppInfo(success -> {
                if (success) {
                    IoTAuthHandler.instance().signIn(token, new SharingAuthCallback(this, locationId, config, code, callback));
                } else {
                    // A failed sync clears the prefs, including any keys just stored above, before
                    // reporting -1.
                    AppConfig.getPrefs().clearPref();
                    callback.onFailure(-1, "can not sync app base info");
                }
            });

        } catch (Exception e) {
            ILogR.D("signInWithSharingCodeUser signin error", e.getMessage());
            callback.onFailure(-1, e.getMessage());
        }
    }

    @Override
    protected void onError(int error, String message) {
        ILogR.D("signInWithSharingCodeUser ApiGetCloudCfg", error, message);
        callback.onFailure(error, message);
    }

}
