package jalvelix;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class CloudConfigApi extends IoTHttpRequestQueue {

    private final String cloudConfigUrl = ApiConfig.authUrl + "cloudconfig/get";

    public CloudConfigApi(String uuid, String deviceName) {
        // No user id or key is passed; the uuid goes in the code field and the device name in
        // verifyId.
        Request.Builder builder = createBuilder(cloudConfigUrl, null, null).post(RequestBody.create(new JSONObject()
                .put("code", uuid)
                .put("verifyId", deviceName).toString(), JSON));
        call(builder);
    }
}
