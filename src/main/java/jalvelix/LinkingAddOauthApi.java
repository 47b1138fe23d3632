/*
 * Adds an OAuth linking through the base API and parses the reply into a Linking for onSuccess.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;

public abstract class LinkingAddOauthApi extends StringApiBase<Linking> {
    private String authCode;

    public LinkingAddOauthApi(String authCode, String id) {
        super(id);
        this.authCode = authCode;
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // The URL carries the app key, followed by the common token, user and Firebase key
        // parameters.
        return String.format(ApiConfig.baseUrl + "linking/add/oauth/authcode?key=%s", appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

    protected void onResult(String s) {
        ILogR.D("ApiAddLinking", s);
        onSuccess(new GsonParser().fromJson(s, Linking.class));
    }
}
