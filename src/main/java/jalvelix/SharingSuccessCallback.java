/*
 * Ends the sharing-code sign-in chain by walking back through initCallback, tokenCallback and
 * authCallback to the caller's AuthRequestCallback. It passes success, or the failure code and
 * message, to it unchanged.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

class SharingSuccessCallback implements SuccessStatusCallback {
    final SharingInitSuccessCallback initSuccessCallback;

    SharingSuccessCallback(SharingInitSuccessCallback initSuccessCallback) {
        this.initSuccessCallback = initSuccessCallback;
    }

    @Override
    public void onSuccess() {
        initSuccessCallback.initCallback.tokenCallback.authCallback.callback.onSuccess();
    }

    @Override
    public void onFailure(int errorCode, String message) {
        initSuccessCallback.initCallback.tokenCallback.authCallback.callback.onFailure(errorCode, message);
    }
}
