package jalvelix;

/**
 * Signs the user out of the cloud; from tells which kind of client asks.
 */
public abstract class SuccessTask extends ApiRequest {
    private final int from;

    public SuccessTask(int from) {
        this.from = from;
        // The sign-out request carries an empty JSON object as its body.
        this.body = "{}";
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.authUrl + "authen/signout?key=%s&from=%d", appKey, from) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

    /**
     * Any reply counts as success; its content is never read.
     */
    protected void onResult(String s) {
        onSuccess();
    }

    protected abstract void onSuccess();
}
