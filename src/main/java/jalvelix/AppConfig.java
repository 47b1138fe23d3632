package jalvelix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * The host app's identity and keys, and the app info the cloud keeps for it. Prefs live in memory,
 * like the sign-in session they go with.
 */
public class AppConfig {

    /**
     * Any key that is absent reads as the default passed in.
     */
    public static class Prefs {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public String getString(String key, String defaultValue) {
            return (String) values.getOrDefault(key, defaultValue);
        }

        public void setString(String key, String value) {
            // A null value removes the key, since ConcurrentHashMap rejects null values. getString
            // then returns the default.
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public int getInt(String key, int defaultValue) {
            // Throws ClassCastException when the key holds a String.
            return (Integer) values.getOrDefault(key, defaultValue);
        }

        public void setInt(String key, int value) {
            values.put(key, value);
        }

        /**
         * This also drops the app key and secret, so setAppKey has to be called again.
         */
        public void clearPref() {
            values.clear();
        }
    }

    private static final Prefs prefs = new Prefs();
    private static String packageName;
    private static String domain;
    /**
     * Volatile, so app info set from a request reply is seen by readers on other threads.
     */
    private static volatile AppInfo appInfo;

    public static Prefs getPrefs() {
        return prefs;
    }

    /** Set by the host: the app's package name and the domain it is registered under. */
    public static void setApp(String packageName, String domain) {
        AppConfig.packageName = packageName;
        AppConfig.domain = domain;
    }

    public static void setAppKey(String appKey, String appKeySecret) {
        prefs.setString("app_key", appKey);
        prefs.setString("app_key_secret", appKeySecret);
    }

    public static String getAppKey() {
        return prefs.getString("app_key", null);
    }

    public static String getAppKeySecret() {
        return prefs.getString("app_key_secret", null);
    }

    public static String getPartnerId() {
        return prefs.getString("app_partner_id", null);
    }

    public static String getProductKey() {
        return appInfo == null ? null : appInfo.getProductKey();
    }

    public static boolean isPartnerSupported(String partnerId) {
        // A null partnerId throws NullPointerException. The result stays false until an app info
        // sync has stored a partner id.
        return partnerId.equals(getPartnerId());
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    public static void syncAppInfo(SuccessStatus status) {
        syncAppInfo(new RequestCallback<AppInfo>() {
            @Override
            public void onSuccess(AppInfo result) {
                // Only a boolean reaches status; the error code and message are dropped.
                status.onSuccess(true);
            }

            @Override
            public void onFailure(int error, String message) {
                status.onSuccess(false);
            }
        });
    }

    public static void syncAppInfo(RequestCallback<AppInfo> callback) {
        syncAppInfo(null, callback);
    }

    /**
     * Fetches the app info for the app's package name and domain and keeps it. The request needs
     * no user, so the refresh token of a new session is not sent.
     */
    public static void syncAppInfo(String refreshToken, RequestCallback<AppInfo> callback) {
        // Revision "0" is sent while no app info is held.
        String revision = appInfo == null ? "0" : appInfo.getLinkListRevision();
        new AppInfoApi(packageName, domain, revision) {
            @Override
            protected void onAppInfo(AppInfo response) {
                // appInfo and ApiConfig.config are set before the callback, so the callback
                // already sees the new values.
                appInfo = response;
                ApiConfig.config = response;
                // Copied into prefs because getPartnerId reads prefs, not appInfo.
                prefs.setString("app_partner_id", response.getPartnerId());
                callback.onSuccess(response);
            }

            @Override
            protected void onError(int error, String message) {
                callback.onFailure(error, message);
            }
        };
    }
}
