package jalvelix;

import org.json.JSONObject;

/**
 * POST request that names the record to delete in its body.
 */
public abstract class DeleteApiBase extends ApiRequest {
    public DeleteApiBase(String id) {
        // Having a body makes ApiRequest send this as a POST, with the id under "uuid".
        this.body = new JSONObject().put("uuid", id).toString();
    }
}
