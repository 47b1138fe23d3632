/*
 * Exchanges a token with the auth service for a TokenResponse. An empty JSON body is posted at
 * construction, with the token carried in headers.
 */
package jalvelix;

import okhttp3.Request;
import okhttp3.RequestBody;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class TokenExchangeApi extends IoTHttpRequestQueue {

    private final String tokenExchangeUrl = ApiConfig.authUrl + "authen/exchangetoken";

    public TokenExchangeApi(String refreshToken, String userId, String firebaseKey, boolean isCustomToken) {
        Request.Builder builder = createBuilder(tokenExchangeUrl, userId, firebaseKey).post(RequestBody.create("{}", JSON));
        builder.addHeader("x-token", refreshToken);
        // x-granttype tells the service which kind of token x-token holds: CUSTOM_TOKEN when
        // isCustomToken is set, otherwise REFRESH_TOKEN.
        if (isCustomToken) {
            builder.addHeader("x-granttype", "CUSTOM_TOKEN");
        } else {
            builder.addHeader("x-granttype", "REFRESH_TOKEN");
        }
        call(builder);
    }

    protected abstract void onTokenExchanged(TokenResponse response);

    protected void onResult(String s) {
        try {
            onTokenExchanged(new GsonParser().fromJson(s, TokenResponse.class));
        } catch (Exception ex) {
            onError(-1, ex.getMessage());
        }
    }
}
