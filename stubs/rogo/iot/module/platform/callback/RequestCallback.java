// Stand-in for the platform SDK's request callback.
package rogo.iot.module.platform.callback;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailure(int error, String message);
}
