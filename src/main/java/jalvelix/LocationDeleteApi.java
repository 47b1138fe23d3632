/*
 * Deletes a location by id through the shared delete base class, supplying only the
 * location/delete URL with key and common parameters.
 */
package jalvelix;

public abstract class LocationDeleteApi extends DeleteApiBase{
    public LocationDeleteApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "location/delete?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }
}
