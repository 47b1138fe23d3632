// Stand-in for the sign-in service (not rebuilt): one in-memory session. A custom token issued by
// the stand-in cloud has the form "<userId>.<32 hex digits>", and signing in with it opens that
// user's session. Any other value is the user id itself.
package rogo.iot.module.cloudapi.auth;

import java.util.UUID;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;

public class IoTAuthHandler {
    private static final IoTAuthHandler INSTANCE = new IoTAuthHandler();
    private volatile String userId;
    private volatile String refreshToken;

    public static IoTAuthHandler instance() {
        return INSTANCE;
    }

    public boolean isAuthenticated() {
        return userId != null;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuthApiKey() {
        return "stand-in-auth";
    }

    public void signIn(String user, String password, String clientId, String clientSecret, AuthRequestCallback callback) {
        if (password == null || password.isEmpty()) {
            callback.onFailure(400, "empty password");
        } else {
            signIn(user, callback);
        }
    }

    public void signIn(String tokenOrUser, AuthRequestCallback callback) {
        if (tokenOrUser == null || tokenOrUser.isEmpty()) {
            callback.onFailure(400, "empty user or token");
            return;
        }
        userId = tokenOrUser.matches(".+\\.[0-9a-f]{32}") ? tokenOrUser.substring(0, tokenOrUser.length() - 33) : tokenOrUser;
        refreshToken = UUID.randomUUID().toString();
        callback.onSuccess();
    }

    public void updatePasswordOrVerifyAccount(String user, String password, AuthRequestCallback callback) {
        signIn(user, password, null, null, callback);
    }

    public void getAccessToken(String url, GetTokenCallback callback) {
        String token = refreshToken;
        if (userId == null || token == null) {
            callback.onGetTokenFailure(401, "not signed in");
        } else {
            callback.onAccessToken(url, token);
        }
    }

    public void signOut(AuthRequestCallback callback) {
        userId = null;
        refreshToken = null;
        callback.onSuccess();
    }
}
