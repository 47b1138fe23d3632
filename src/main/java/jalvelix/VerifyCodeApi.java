/*
 * Posts a verification code to the auth service, adding a new password when one is given. The
 * reply is parsed into a TokenResponse for onVerified.
 */
package jalvelix;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class VerifyCodeApi extends IoTHttpRequestQueue {
    private final String verifyUrl = ApiConfig.authUrl + "authen/verify";

    public VerifyCodeApi(String userId, String firebaseKey, String code, String newPassword) {
        Request.Builder builder;
        // A null newPassword sends only the code; otherwise the body looks like
        // {"code":"c","newpassword":"p"}.
        if (newPassword != null) {
            builder = createBuilder(verifyUrl, userId, firebaseKey).post(RequestBody.create(new JSONObject().put("code", code).put("newpassword", newPassword).toString(), JSON));
        } else {
            builder = createBuilder(verifyUrl, userId, firebaseKey).post(RequestBody.create(new JSONObject().put("code", code).toString(), JSON));
        }
        call(builder);
    }

    protected void onResult(String s) {
        try {
            onVerified(new GsonParser().fromJson(s, TokenResponse.class));
        } catch (Exception ex) {
            // A parse failure is reported with code -1 and the exception message.
            onError(-1, ex.getMessage());
        }
    }

    protected abstract void onVerified(TokenResponse response);
}
