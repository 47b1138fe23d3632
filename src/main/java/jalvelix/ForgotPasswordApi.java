/*
 * Asks the auth service to send a password reset email, posting the address as a JSON body on
 * construction.
 */
package jalvelix;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;

public abstract class ForgotPasswordApi extends IoTHttpRequestQueue {
    final private String tag = "ApiForgotPassword";

    private final String resetUrl = ApiConfig.authUrl + "authen/sendemail_reset";

    public ForgotPasswordApi(String userId, String firebaseKey, String email) {
        Request.Builder builder = createBuilder(resetUrl, userId, firebaseKey).post(RequestBody.create(new JSONObject().put("email", email).toString(), JSON));
        call(builder);
    }

    protected void onResult(String s) {
        ILogR.D(tag, "onResult", s);
        try {
            // The reply is parsed only as a JSON validity check; its content is never read before
            // onForgotSent is called.
            new JSONObject(s);
            onForgotSent();
        } catch (Exception ex) {
            // a response that is not valid json is ignored
        }
    }

    protected abstract void onForgotSent();
}
