package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;

/**
 * Api request a custom login token for the current login
 */
public abstract class ShareLoginTokenApi extends StateApiBase {

    final private String tag = "ApiGetShareLoginToken";

    public ShareLoginTokenApi() {
        super("{}");
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // A null appKey is replaced with the text default.
        return String.format(ApiConfig.baseUrl + "authen/token/custom?key=%s", appKey!=null?appKey:"default");
    }

    protected void onResult(String s) {
        try {
            ILogR.D(tag, "success");
            JSONObject obj = new JSONObject(s);
            // A reply without a token string reports error -1.
            onToken(obj.getString("token"));
        } catch (Exception e) {
            ILogR.E(tag, "failure by", e);
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onToken(String token);
}
