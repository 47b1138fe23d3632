/*
 * Refreshes the token of one linking, named by id in the URL path, and parses the reply into an
 * IoTLinkingInfo for onSuccess.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.entity.IoTLinkingInfo;

public abstract class LinkingRefreshTokenApi extends JsonApiBase<IoTLinkingInfo> {
    private String linkingId;

    public LinkingRefreshTokenApi(String linkingId) {
        this.linkingId = linkingId;
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // For linking id L and key k, the path is linking/refreshtoken/L?key=k, followed by the
        // common parameters.
        return String.format(ApiConfig.baseUrl + "linking/refreshtoken/%s?key=%s", linkingId, appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

    protected void onResult(String s) {
        ILogR.D("ApiLinkingRefreshToken ", "ApiLinkingRefreshToken: ", s);
        onSuccess(new GsonParser().fromJson(s, IoTLinkingInfo.class));
    }
}
