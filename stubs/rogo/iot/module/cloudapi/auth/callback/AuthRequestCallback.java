// Stand-in for the cloud SDK's sign-in callback.
package rogo.iot.module.cloudapi.auth.callback;

public interface AuthRequestCallback {
    void onSuccess();

    void onFailure(int errorCode, String message);
}
