/*
 * Updates extra info for the user given at construction. buildUrl puts that stored id, not its own
 * userId argument, into the path.
 */
package jalvelix;

/**
 * Api update extra info of a user
 */
public abstract class UserExtraInfoUpdateApi extends UserApiBase {
    private final String userId;

    public UserExtraInfoUpdateApi(String userId) {
        this.userId = userId;
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "user/extrainfo/%s?key=%s", this.userId, appKey);
    }
}
