/*
 * Sends a caller-built body to the location update endpoint and parses the reply into a Location
 * for onSuccess.
 */
package jalvelix;

public abstract class LocationUpdateApi extends StringApiBase<Location> {

    public LocationUpdateApi(String body) {
        super(body);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "location/update?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

    protected void onResult(String s) {
        onSuccess(new GsonParser().fromJson(s, Location.class));
    }
}
