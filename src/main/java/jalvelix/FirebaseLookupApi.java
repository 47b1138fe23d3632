package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class FirebaseLookupApi extends IoTHttpRequestQueue {
    private final String appInfoUrl = " https://staging-api.iot-cloud.example/api/v1/appsdk/get/appinfo";
    private final String lookupUrl = "https://identitytoolkit.googleapis.com/v1/accounts:lookup?key=%s";
    String apiKey;
    String userName;
    JSONObject session;
    boolean first = true;

    /**
     * The password is not stored or sent, and the constructor starts no request.
     */
    public FirebaseLookupApi(String apiKey, String userName, String password) {
        this.apiKey = apiKey;
        this.userName = userName;
    }

    protected void onResult(String s) {

        try {

            if (first) {
                first = false;
                session = new JSONObject(s);

                // Only checks that idToken exists; no lookup request is sent from here.
                session.getString("idToken");
            } else {
                JSONObject json = new JSONObject(s);
                onLookupResult(session, json);
            }
        } catch (Exception ex) {

        }
    }

    protected abstract void onLookupResult(JSONObject idToken, JSONObject user);
}
