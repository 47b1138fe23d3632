/*
 * Lists product models, from either the development list or the normal list as chosen at
 * construction. The reply is parsed into an ArrayList of ProductModel.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;

public abstract class ProductModelListApi extends JsonApiBase<Collection<ProductModel>> {

    final private String tag = "ApiGetProductModelList";
    /**
     * Set in the constructor and read by buildUrl to choose the endpoint path.
     */
    boolean isDevelopment=false;

    public ProductModelListApi(boolean isListProductDevelopment) {

        ILogR.D(tag, "ApiGetProductModelList:isListProductDevelopment",isListProductDevelopment);
        isDevelopment = isListProductDevelopment;
    }

    protected void onResult(String s) {
        // The TypeToken names ArrayList, so the Collection handed to onSuccess is an ArrayList.
        onSuccess(new GsonParser().fromJson(s, new TypeToken<ArrayList<ProductModel>>() {
        }.getType()));
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        if (isDevelopment) {
            // The format string has no placeholder, so appKey is ignored and no key parameter is
            // sent.
            return String.format(ApiConfig.baseUrl + "projectproduct/list/development", appKey);

        } else {
            return String.format(ApiConfig.baseUrl + "projectproduct/list", appKey);
        }
    }
}
