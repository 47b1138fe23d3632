/*
 * Renews a Firebase ID token by posting the refresh token as form data to Google's secure token
 * service at construction. A success is handed to onTokenRenewed through the platform's runnable
 * handler. On the first 400 reply, when a user id is known, it falls back once to a backend renew
 * request carrying that id. Any other failure, or a second 400, goes to onTokenError.
 */
package jalvelix;

import okhttp3.FormBody;
import okhttp3.Request;

import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;

/**
 * Api renew the current login user's firebase token
 */
public abstract class RefreshTokenApi extends IoTHttpRequestBase {
    private final String tokenUrl = "https://securetoken.googleapis.com/v1/token?key=%s";
    String apiKey;
    String callback;
    String userId;
    String refreshTokenValue;
    private String tag = "ApiRefreshToken";
    /**
     * Cleared on the first fallback, so a second 400 reports an error instead of posting again.
     */
    boolean retryAllowed = true;

    public RefreshTokenApi(String firebaseApiKey, String apiKey, String refreshToken, String callback, String userId) {
        this.userId = userId;
        this.apiKey = apiKey;
        this.callback = callback;
        this.refreshTokenValue = refreshToken;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("grant_type", "refresh_token");
        builder.add("refresh_token", refreshTokenValue);
        FormBody body = builder.build();
        Request.Builder rbuilder = new Request.Builder().url(String.format(tokenUrl, firebaseApiKey)).post(body);
        call(rbuilder);
    }

    protected void onSuccess(Request.Builder builder, final String s) {
        // The callback is posted to the platform handler rather than called directly from
        // onSuccess.
        IoTPlatform.facRunnableHandler().post(() -> onTokenRenewed(s));
    }

    /**
     * Left empty, so token expiry gets no handling of its own in this class.
     */
    protected void onTokenExpired(Request.Builder builder) {
    }

    protected void onResultError(Request.Builder req, int statusCode, String s) {
        ILogR.D(tag, "onError", statusCode, s);
        // on the first 400 error, try renewing the token once through the backend
        if (statusCode == 400 && userId != null && retryAllowed) {
            retryAllowed = false;
            post("https://voice.iot-cloud.example/api/v1/" + String.format("authen/user/renewtoken?key=%s&from=%d", apiKey, 1), "{\"id\":\"" + userId + "\"}", callback);
        } else {
            onTokenError(statusCode, s);
        }
    }

    /**
     * Caller override this method to get renew token result
     * @param s token result, this is a json string presentation
     */
    protected abstract void onTokenRenewed(String s);

    protected abstract void onTokenError(int statusCode, String s);
}
