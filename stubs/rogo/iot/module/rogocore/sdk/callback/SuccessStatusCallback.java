// Stand-in for the core SDK's success callback.
package rogo.iot.module.rogocore.sdk.callback;

public interface SuccessStatusCallback {
    void onSuccess();

    void onFailure(int error, String message);
}
