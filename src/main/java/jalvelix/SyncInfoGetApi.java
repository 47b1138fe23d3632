/*
 * Fetches the list of sync info and parses the JSON array reply into an ArrayList of SyncInfo. The
 * URL carries only the key parameter.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Api get list of SyncInfo
 */
public abstract class SyncInfoGetApi extends JsonApiBase<ArrayList<SyncInfo>>{
    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "syncinfo/get?key=%s", appKey);
    }

    protected void onResult(String s) {
        onSuccess(new GsonParser().fromJson(s, new TypeToken<ArrayList<SyncInfo>>(){}.getType()));
    }
}
