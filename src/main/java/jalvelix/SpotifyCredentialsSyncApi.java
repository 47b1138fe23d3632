/*
 * Asks the backend's linking sync-credentials endpoint to sync credentials, passing the given id
 * to the state base class. The URL carries the key and common parameters.
 */
package jalvelix;

/**
 * Request backend to sync spotify credentials
 */
public abstract class SpotifyCredentialsSyncApi extends StateApiBase {
    public SpotifyCredentialsSyncApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "linking/spotify/sync-credentials?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }
}
