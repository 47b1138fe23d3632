// Stand-in for the cloud SDK's access token callback.
package rogo.iot.module.cloudapi.auth.callback;

public interface GetTokenCallback {
    void onAccessToken(String url, String refreshToken);

    void onGetTokenFailure(int errorCode, String message);
}
