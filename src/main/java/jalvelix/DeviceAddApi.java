/*
 * Adds a device through the base API, choosing the endpoint by a path suffix, and parses the reply
 * into a Device for onSuccess.
 */
package jalvelix;

/**
 * Api add new device
 */
public abstract class DeviceAddApi extends StringApiBase<Device> {
    private final String pathSuffix;

    public DeviceAddApi(String id, String pathSuffix) {
        super(id);
        this.pathSuffix = pathSuffix;
    }

    @Override
    protected String buildUrl(String appKey, String userId, String firebaseApiKey, String tokenId) {
        // With suffix "/x" and key k the path becomes device/add/x?key=k, followed by the common
        // parameters.
        return String.format(ApiConfig.baseUrl + "device/add%s?key=%s", pathSuffix, appKey) + ApiConfig.commonParams(tokenId, userId, firebaseApiKey);
    }

    protected void onResult(String s) {
        onSuccess(new GsonParser().fromJson(s, Device.class));
    }
}
