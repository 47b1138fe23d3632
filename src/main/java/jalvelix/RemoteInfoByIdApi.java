/*
 * Fetches remote info for one id, placed in the URL path. The reply is parsed as a JSON object
 * into a map from Integer keys to RemoteInfoById.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Api get remote information by id
 */
public abstract class RemoteInfoByIdApi extends JsonApiBase<HashMap<Integer, RemoteInfoById>> {

    public RemoteInfoByIdApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "irremote/get/%s?key=%s", getId(), appKey);
    }

    protected void onResult(String s) {
        onSuccess(new GsonParser().fromJson(s, new TypeToken<HashMap<Integer, RemoteInfoById>>(){}.getType()));
    }
}
