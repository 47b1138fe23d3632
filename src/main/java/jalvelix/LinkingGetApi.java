/*
 * Fetches the user's linkings and parses the JSON array reply into an ArrayList of Linking.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;

public abstract class LinkingGetApi extends JsonApiBase<ArrayList<Linking>>{
    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "linking/get?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

    protected void onResult(String result) {
        ILogR.D("ApiGetLinkings ", "OnResult: ", result);
        // The anonymous TypeToken keeps the generic element type, so Gson builds Linking objects
        // rather than plain maps.
        onSuccess(new GsonParser().fromJson(result, new TypeToken<ArrayList<Linking>>() {
        }.getType()));
    }
}
