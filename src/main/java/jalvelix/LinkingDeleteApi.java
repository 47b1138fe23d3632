/*
 * Deletes a linking by id through the shared delete base class, supplying only the linking/delete
 * URL with key and common parameters.
 */
package jalvelix;

public abstract class LinkingDeleteApi extends DeleteApiBase{

    public LinkingDeleteApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "linking/delete?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }
}
