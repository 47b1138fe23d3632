/*
 * Fetches app info for a package, domain and link list revision from the auth service. The reply
 * is parsed into an AppInfo and handed to onAppInfo; a parse failure goes to onError with code -1.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;

public abstract class AppInfoApi extends IoTHttpRequestQueue {

    final private String tag = "ApiGetAppInfo";

    private final String appInfoUrl = ApiConfig.authUrl + "appsdk/get/appinfo";

    public AppInfoApi(String packageName, String domain,String linkListRevision) {
        get(appInfoUrl,packageName, domain,linkListRevision);
    }

    protected abstract void onAppInfo(AppInfo response);

    protected void onResult(String s) {
        try {
            ILogR.D(tag,"onResult",s);
            onAppInfo(new GsonParser().fromJson(s, AppInfo.class));
        } catch (Exception ex) {
            onError(-1, ex.getMessage());
        }
    }
}
