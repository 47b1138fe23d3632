/*
 * Holds an id token and a refresh token, of which only the refresh token can be read.
 */
package jalvelix;

public class TokenResponse {
    private String idToken;
    private String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }
}
