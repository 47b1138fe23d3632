// Stand-in for the cloud SDK's HTTP transport, on okhttp. Requests are sent asynchronously. The
// system property iot.http.redirect (e.g. http://127.0.0.1:8123), when set, sends every request to
// that scheme, host and port, keeping its path and query.
package rogo.iot.module.cloudapi.http;

import java.io.IOException;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class IoTHttpRequestBase {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dispatcher(new Dispatcher(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "iot-http");
                thread.setDaemon(true);
                return thread;
            })))
            .build();

    protected void call(Request.Builder builder) {
        String redirect = System.getProperty("iot.http.redirect");
        if (redirect != null && !redirect.isEmpty()) {
            HttpUrl target = HttpUrl.get(redirect);
            HttpUrl url = builder.build().url();
            builder.url(url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build());
        }
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onResultError(builder, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    onSuccess(builder, body);
                } else if (response.code() == 401) {
                    onTokenExpired(builder);
                } else {
                    onResultError(builder, response.code(), body);
                }
            }
        });
    }

    protected void post(String url, String jsonBody, String callback) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(jsonBody, JSON));
        if (callback != null) {
            builder.addHeader("x-callback", callback);
        }
        call(builder);
    }

    protected abstract void onSuccess(Request.Builder builder, String body);

    protected abstract void onTokenExpired(Request.Builder builder);

    protected abstract void onResultError(Request.Builder builder, int statusCode, String body);
}
