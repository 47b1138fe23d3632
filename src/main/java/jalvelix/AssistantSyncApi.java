/*
 * Requests an assistant sync from the base API, passing the constructor's string to the base
 * class. Also offers a helper that turns a name-to-integer map into JSON text.
 */
package jalvelix;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;

public abstract class AssistantSyncApi extends StringApiBase<String> {



    /**
     * Copies each map entry into a JSONObject, so an empty map gives "{}". A JSONException stops
     * the copy, but the entries put so far are still returned.
     */
    public static String toJsonString(HashMap<String, Integer> linking) {
        JSONObject rsp = new JSONObject();
        try {
            for (String key : linking.keySet()) {
                rsp.put(key, linking.get(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return rsp.toString();
    }


    public AssistantSyncApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        ILogR.D("ApiRequestAssistantSync ",ApiConfig.baseUrl + "assistant/requestsync?key=%s");
        return String.format(ApiConfig.baseUrl + "assistant/requestsync?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

}
