package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Api get IR remote info by brand id and model
 * <br> if variant is greater than zero, it is appended to the request path
 */
public abstract class RemoteInfoApi extends JsonApiBase<HashMap<Integer, RemoteInfo>> {
    /**
     * Used to build the request path; variant is only added to it when greater than zero.
     */
    private int brandId;
    private int modelId;
    private int variant;

    public RemoteInfoApi(int brandId, int modelId,int variant) {
        this.brandId = brandId;
        this.modelId = modelId;
        this.variant = variant;
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // The caller's appKey fills the key query parameter; a variant of 3 turns the path into
        // irremote/getinfo/brand/model/3.
        if (variant>0)
            return String.format(ApiConfig.baseUrl + "irremote/getinfo/%d/%d%s?key=%s", brandId, modelId,"/"+variant, appKey);
        else
            return String.format(ApiConfig.baseUrl + "irremote/getinfo/%d/%d%s?key=%s", brandId, modelId,"", appKey);
    }

    protected void onResult(String s) {
        // The reply is parsed as a map from integer keys to RemoteInfo.
        onSuccess(new GsonParser().fromJson(s, new TypeToken<HashMap<Integer, RemoteInfo>>(){}.getType()));
    }
}
