package jalvelix;

/**
 * Posts a share config to the cloud; the raw reply, the share code, goes to onResult.
 */
public abstract class JsonResultTask extends ApiRequest {
    public JsonResultTask(String body) {
        this.body = body;
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // Uses authUrl, not baseUrl. commonParams starts with '&', so it follows the key
        // parameter.
        return String.format(ApiConfig.authUrl + "cloudconfig/add?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }
}
