/*
 * Account extras for the user: an account status code and a utc value, both read-only.
 */
package jalvelix;

public class UserExtra {
    private int accountStatus;
    private int utc;

    public int getAccountStatus() {
        return accountStatus;
    }

    public int getUtc() {
        return utc;
    }
}
