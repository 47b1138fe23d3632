/*
 * Takes the access-token result during sharing-code sign-in. On success it syncs app info with the
 * refresh token and continues through SharingInitCallback. On failure it clears AppConfig's prefs
 * and reports to the caller's callback.
 */
package jalvelix;

import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;

class SharingTokenCallback implements GetTokenCallback {
    final SharingAuthCallback authCallback;

    SharingTokenCallback(SharingAuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    @Override
    public void onAccessToken(String cloudUrl, String refreshToken) {
        AppConfig.syncAppInfo(refreshToken, new SharingInitCallback(this));
    }

    @Override
    public void onGetTokenFailure(int errorCode, String data) {
        AppConfig.getPrefs().clearPref();
        authCallback.callback.onFailure(errorCode, data);
    }
}
