/*
 * Declares a linking request whose URL is null and whose reply handler does nothing.
 */
package jalvelix;

public abstract class LinkingNoopApi extends JsonApiBase<Linking> {
    public LinkingNoopApi(String id) {
        super(id);
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        return null;
    }

    protected void onResult(String s) {
    }
}
