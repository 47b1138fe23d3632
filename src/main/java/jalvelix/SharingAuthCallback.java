/*
 * Handles the result of signing in with a sharing token. On success it requests an access token
 * with a null cloud URL and passes itself to SharingTokenCallback, which continues the chain. On
 * failure it clears AppConfig's prefs and reports the error to the caller's callback.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;

class SharingAuthCallback implements AuthRequestCallback {

    final SharingSignInTask signInTask;
    final String locationId;
    final JSONObject config;
    final String code;
    final AuthRequestCallback callback;

    SharingAuthCallback(SharingSignInTask signInTask, String locationId, JSONObject config, String code, AuthRequestCallback callback) {
        this.signInTask = signInTask;
        this.locationId = locationId;
        this.config = config;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        IoTAuthHandler.instance().getAccessToken(null, new SharingTokenCallback(this));
    }

    @Override
    public void onFailure(int errorCode, String data) {
        AppConfig.getPrefs().clearPref();
        callback.onFailure(errorCode, data);
    }
}
