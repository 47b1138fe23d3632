/*
 * Signs in to the Google Identity Toolkit with a custom token, then looks up the signed-in account
 * with the idToken from that reply. Both JSON replies are handed to onLookupResult. The first flag
 * tells the two replies apart, so the object runs one sign-in and then one lookup. The session
 * from the first step is kept for the second.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class FirebaseCustomTokenApi extends IoTHttpRequestQueue {
    private final String signInUrl = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithCustomToken?key=%s";
    private final String lookupUrl = "https://identitytoolkit.googleapis.com/v1/accounts:lookup?key=%s";
    String apiKey;
    JSONObject session;
    boolean first = true;

    public FirebaseCustomTokenApi(String apiKey, String customToken) {
        this.apiKey = apiKey;
        post(String.format(signInUrl, apiKey), String.format("{\"token\":\"%s\",\"returnSecureToken\":true}", customToken), null);
    }

    protected void onResult(String s) {

        try {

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
            onError(-1, ex.getMessage());
        }
    }

    protected abstract void onLookupResult(JSONObject session, JSONObject user);
}
