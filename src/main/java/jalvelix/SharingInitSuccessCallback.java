package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Fifth stage: once the user data has loaded, registers the host device, if any, in the shared
 * location, labelled and grouped as the share config says.
 */
class SharingInitSuccessCallback implements RequestCallback<Boolean> {
    final SharingInitCallback initCallback;

    SharingInitSuccessCallback(SharingInitCallback initCallback) {
        this.initCallback = initCallback;
    }

    @Override
    public void onSuccess(Boolean result) {
        // Everything this stage needs is reached through the earlier stages' callbacks.
        SharingAuthCallback authCallback = initCallback.tokenCallback.authCallback;
        JSONObject config = authCallback.config;
        // optString with a null fallback passes null when the config lacks deviceLabel or
        // deviceGroupId.
        authCallback.signInTask.service.checkAndLoadHostDevice(authCallback.code, config.optString("deviceLabel", null),
                config.optString("deviceGroupId", null), authCallback.locationId, new SharingSuccessCallback(this));
    }

    @Override
    public void onFailure(int error, String message) {
        // A failed load ends the chain here, so no host device is registered.
        initCallback.onFailure(error, message);
    }
}
