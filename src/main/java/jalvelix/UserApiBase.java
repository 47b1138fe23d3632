package jalvelix;

/**
 * GET request about a user.
 */
public abstract class UserApiBase extends ApiRequest {
}
