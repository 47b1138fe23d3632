/*
 * Fetches one location, whose id forms the URL path, and parses the reply into a Location for
 * onSuccess.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;

public abstract class LocationGetApi extends JsonApiBase<Location> {

    final private String tag = "ApiGetLocation";

    public LocationGetApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // Only the key query parameter is added; the common parameters are not appended to this
        // URL.
        String url = String.format(ApiConfig.baseUrl + "location/get/%s?key=%s", getId(), appKey);
        ILogR.D(tag,"urlBuilder",url);
        return url;
    }

    protected void onResult(String s) {
        ILogR.D(tag,"onResult",s);
        onSuccess(new GsonParser().fromJson(s, Location.class));
    }
}
