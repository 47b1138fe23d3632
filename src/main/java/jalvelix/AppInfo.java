/*
 * The app's cloud registration, with getters only; AppConfig.syncAppInfo keeps the fetched one and
 * sends its linkListRevision on the next fetch, "0" before the first.
 */
package jalvelix;

/**
 * The app's registration in the cloud.
 */
public class AppInfo {
    private String partnerId;
    private String productKey;
    private String linkListRevision;

    public String getPartnerId() {
        return partnerId;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getLinkListRevision() {
        return linkListRevision;
    }
}
