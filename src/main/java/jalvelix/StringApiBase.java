package jalvelix;

/**
 * POST request with the given string as body, whose reply is parsed into T.
 */
public abstract class StringApiBase<T> extends ApiRequest {
    public StringApiBase(String body) {
        this.body = body;
    }

    /**
     * Subclasses call this after parsing the reply, as UserHandler.sendDevice does.
     */
    protected abstract void onSuccess(T result);
}
