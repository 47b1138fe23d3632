/*
 * Access-token result: the endpoint, app key and secret, refresh token and client identity, or an
 * error.
 */
package jalvelix;

public interface AccessTokenCallback {
    void onAccessToken(String url, String appKey, String appSecret, String refreshToken, String deviceName, String deviceId, String clientId);

    void onFailure(int error, String message);
}
