/*
 * Thin wrapper over one shared static Gson; the Type overload takes generic targets such as lists.
 */
package jalvelix;

import java.lang.reflect.Type;

import com.google.gson.Gson;

public class GsonParser {
    private static final Gson GSON = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
