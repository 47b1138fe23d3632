package jalvelix;

/**
 * GET request whose reply is parsed into T.
 */
public abstract class JsonApiBase<T> extends ApiRequest {
    /**
     * Null when the no-argument constructor is used, so subclasses building a URL from it need the
     * other constructor.
     */
    private String id;

    public JsonApiBase() {
    }

    public JsonApiBase(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    protected abstract void onSuccess(T result);
}
