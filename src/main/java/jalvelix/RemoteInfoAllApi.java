/*
 * Fetches every IR remote and parses the JSON array reply into an ArrayList of RemoteInfo. The URL
 * has the key but no common parameters.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Api get list of all IR remotes
 */
public abstract class RemoteInfoAllApi extends JsonApiBase<ArrayList<RemoteInfo>>{

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "irremote/getall?key=%s", appKey);
    }

    protected void onResult(String s) {
        onSuccess(new GsonParser().fromJson(s, new TypeToken<ArrayList<RemoteInfo>>(){}.getType()));
    }
}
