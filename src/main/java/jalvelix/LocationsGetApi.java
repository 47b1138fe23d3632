/*
 * Fetches all locations and parses the JSON array reply into an ArrayList of Location, logging
 * both the URL and the raw reply.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;

public abstract class LocationsGetApi extends JsonApiBase<ArrayList<Location>> {

    final public String tag = "ApiGetLocations";

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // Only the key parameter is added; no common parameters follow.
        String url = String.format(ApiConfig.baseUrl + "location/get?key=%s", appKey);
        ILogR.D(tag,"urlBuilder",url);
        return url;
    }

    protected void onResult(String s) {
        ILogR.D(tag,"onResult",s);
        onSuccess(new GsonParser().fromJson(s, new TypeToken<ArrayList<Location>>() {
        }.getType()));
    }
}
