/*
 * Receives the app-info sync result during sharing-code sign-in. On success it runs the service's
 * initAfterSignIn with a SharingInitSuccessCallback built on itself. On failure it logs, clears
 * AppConfig's prefs and reports to the original caller; onSuccess delegates to onResult.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;

class SharingInitCallback implements RequestCallback<AppInfo> {
    final SharingTokenCallback tokenCallback;

    SharingInitCallback(SharingTokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }

    public void onResult(AppInfo appInfo) {
        tokenCallback.authCallback.signInTask.service.initAfterSignIn(new SharingInitSuccessCallback(this));
    }

    @Override
    public void onFailure(int type, String message) {
        ILogR.D("signInWithSharingCodeUser initAfterSignIn failure", type, message);
        AppConfig.getPrefs().clearPref();
        tokenCallback.authCallback.callback.onFailure(type, message);
    }

    @Override
    public void onSuccess(AppInfo result) {
        onResult(result);
    }
}
