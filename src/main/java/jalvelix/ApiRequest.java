package jalvelix;

import okhttp3.Request;
import okhttp3.RequestBody;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

/**
 * A cloud request sent by the user handler with the app key, user id, auth key and token. It is a
 * POST when it has a body once its URL is built, else a GET; a null URL sends nothing.
 */
public abstract class ApiRequest extends IoTHttpRequestQueue {
    protected String body;

    protected abstract String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId);

    /**
     * The URL is built before body is checked, so buildUrl may still set body and turn the request
     * into a POST.
     */
    void send(String appKey, String userId, String authKey, String token) {
        String url = buildUrl(appKey, userId, authKey, token);
        if (url == null) {
            return;
        }
        Request.Builder builder = createBuilder(url, userId, authKey);
        // With no body the builder is left as it is, which is a GET in OkHttp.
        call(body == null ? builder : builder.post(RequestBody.create(body, JSON)));
    }

    /**
     * Lets code outside the subclass report an error through the same onError as a failed call.
     */
    void fail(int error, String message) {
        onError(error, message);
    }
}
