/*
 * Adds a location through the base API, logging the raw reply before parsing it into a Location
 * for onSuccess.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;

public abstract class LocationAddApi extends StringApiBase<Location> {

    final private String tag = "ApiAddLocation";

    public LocationAddApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "location/add?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

    protected void onResult(String s) {
        ILogR.D(tag,"onResult",s);
        // Parsing is not wrapped in a try, so a Gson exception leaves onResult without calling
        // onError.
        onSuccess(new GsonParser().fromJson(s, Location.class));
    }
}
