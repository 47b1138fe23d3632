package jalvelix;

/**
 * POST request whose body may be set while the URL is built.
 */
public abstract class StateApiBase extends ApiRequest {
    public StateApiBase() {
    }

    public StateApiBase(String body) {
        this.body = body;
    }

    /**
     * Replaces any body given to the constructor; the last call wins.
     */
    public void postState(String state) {
        this.body = state;
    }
}
