/*
 * Posts a code and verify id as a JSON body to the auth service's cloud config endpoint, and
 * starts the call as soon as the object is constructed.
 */
package jalvelix;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class CloudConfigApi extends IoTHttpRequestQueue {

    private final String cloudConfigUrl = ApiConfig.authUrl + "cloudconfig/get";

    public CloudConfigApi(String code, String verifyId) {
        // No user id or key is passed.
        Request.Builder builder = createBuilder(cloudConfigUrl, null, null).post(RequestBody.create(new JSONObject()
                .put("code", code)
                .put("verifyId", verifyId).toString(), JSON));
        call(builder);
    }
}
