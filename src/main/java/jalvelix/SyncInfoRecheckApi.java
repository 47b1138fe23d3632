package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Ask backend to recheck sync info, result is the list of sync info
 */
public abstract class SyncInfoRecheckApi extends StringApiBase<ArrayList<SyncInfo>>{
    public SyncInfoRecheckApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // No common parameters are appended.
        return String.format(ApiConfig.baseUrl + "syncinfo/recheck?key=%s", appKey);

    }

    protected void onResult(String s) {
        // The reply is parsed as a JSON array of SyncInfo.
        onSuccess(new GsonParser().fromJson(s, new TypeToken<ArrayList<SyncInfo>>(){}.getType()));

    }
}
