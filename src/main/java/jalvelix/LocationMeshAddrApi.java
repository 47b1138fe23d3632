/*
 * Asks the base API for the mesh address of a location and delivers it as an int through
 * onMeshAddr.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;

public abstract class LocationMeshAddrApi extends StringApiBase<String> {
    private static final String uuidLocJsonTemplate = "{\"uuidLoc\":\"%s\"}";

    public LocationMeshAddrApi(String uuidLoc) {
        // For uuid u, the body passed to the base class is {"uuidLoc":"u"}.
        super(String.format(uuidLocJsonTemplate, uuidLoc));
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return String.format(ApiConfig.baseUrl + "location/getmeshaddr?key=%s&option=%d", appKey, 0) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

    protected void onResult(String s) {
        ILogR.D("ApiGetLocationMeshAddr", s);
        onSuccess(s);
    }

    @Override
    protected void onSuccess(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            int meshAddr = obj.getInt("meshAddr");
            onMeshAddr(meshAddr);
        } catch (Exception e) {
            onError(-1, "Wrong Json format");
        }
    }

    protected abstract void onMeshAddr(int meshAddr);
}
