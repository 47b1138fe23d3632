// Stand-in for the platform SDK's boolean status callback.
package rogo.iot.module.platform.callback;

public interface SuccessStatus {
    void onSuccess(boolean success);
}
