/*
 * Fetches the current user's extra info and hands the parsed UserExtra to onUserExtra. The URL
 * carries only the key parameter.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;

/**
 * Api get extra info of the current login user
 */
public abstract class UserExtraApi extends UserApiBase{

    final private String tag = "ApiGetUserExtra";

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "user/extrainfo?key=%s", appKey);
    }

    protected void onResult(String s) {
        ILogR.D(tag,"onResult",s);
        // Parsing is not wrapped in a try, so a Gson exception leaves onResult without calling
        // onError.
        onUserExtra(new GsonParser().fromJson(s, UserExtra.class));
    }

    protected abstract void onUserExtra(UserExtra extra);
}
