/*
 * Signs in to the Google Identity Toolkit with an email and password, then looks up the account
 * with the idToken from that reply. The session and user JSON are passed to onLookupResult.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class FirebaseLookupApi extends IoTHttpRequestQueue {
    private final String appInfoUrl = " https://staging-api.iot-cloud.example/api/v1/appsdk/get/appinfo";
    private final String signInUrl = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=%s";
    private final String lookupUrl = "https://identitytoolkit.googleapis.com/v1/accounts:lookup?key=%s";
    String apiKey;
    String userName;
    JSONObject session;
    boolean first = true;

    /**
     * Signs in with the user name and password; the lookup follows with the session's idToken.
     */
    public FirebaseLookupApi(String apiKey, String userName, String password) {
        this.apiKey = apiKey;
        this.userName = userName;
        post(String.format(signInUrl, apiKey), new JSONObject().put("email", userName).put("password", password).put("returnSecureToken", true).toString(), null);
    }

    protected void onResult(String s) {

        try {

            // The first reply is the sign-in session. It is stored, and its idToken drives the
            // lookup, so any later reply is treated as the lookup result.
            if (first) {
                first = false;
                session = new JSONObject(s);

                String idToken = session.getString("idToken");
                post(String.format(lookupUrl, apiKey), String.format("{\"idToken\":\"%s\"}", idToken), null);
            } else {
                JSONObject json = new JSONObject(s);
                onLookupResult(session, json);
            }
        } catch (Exception ex) {
            // A reply that is not JSON, or that lacks idToken, ends the chain here with code -1.
            onError(-1, ex.getMessage());
        }
    }

    protected abstract void onLookupResult(JSONObject session, JSONObject user);
}
