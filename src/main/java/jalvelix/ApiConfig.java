package jalvelix;

/**
 * Cloud endpoints and the app info they were configured with.
 */
public class ApiConfig {
    public static String baseUrl = "https://api.iot-cloud.example/api/v1/";
    public static String authUrl = "https://api.iot-cloud.example/api/v1/";
    public static AppInfo config;

    /**
     * Starts with '&', so it must follow a URL that already has a query. Values are not
     * URL-encoded, and a null shows as "null".
     */
    public static String commonParams(String tokenId, String userId, String firebaseApiKey) {
        return String.format("&token=%s&uid=%s&fkey=%s", tokenId, userId, firebaseApiKey);
    }
}
