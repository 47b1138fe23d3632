// Stand-in for the cloud SDK's request base: builds requests and maps the transport's outcomes to
// onResult and onError.
package rogo.iot.module.cloudapi.http;

import okhttp3.HttpUrl;
import okhttp3.Request;

public abstract class IoTHttpRequestQueue extends IoTHttpRequestBase {

    protected Request.Builder createBuilder(String url, String userId, String key) {
        Request.Builder builder = new Request.Builder().url(url);
        if (userId != null) {
            builder.addHeader("x-userid", userId);
        }
        if (key != null) {
            builder.addHeader("x-key", key);
        }
        return builder;
    }

    protected void get(String url, String... params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (String param : params) {
            urlBuilder.addPathSegment(param);
        }
        call(new Request.Builder().url(urlBuilder.build()));
    }

    @Override
    protected void onSuccess(Request.Builder builder, String body) {
        onResult(body);
    }

    @Override
    protected void onTokenExpired(Request.Builder builder) {
        onError(401, "token expired");
    }

    @Override
    protected void onResultError(Request.Builder builder, int statusCode, String body) {
        onError(statusCode, body);
    }

    protected abstract void onResult(String result);

    protected abstract void onError(int error, String message);
}
