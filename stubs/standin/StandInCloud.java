// Stand-in for the IoT cloud, its identity and token services (not rebuilt; nothing here is the
// real service). One in-memory server on the JDK's HTTP server, loopback only, on a free port,
// seeded from cloud-seed.json. Runs reach it by setting the system property iot.http.redirect to
// url(). Every answer is computed from the request and the data kept; unknown ids and empty
// required fields answer 4xx.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInCloud {
    private static final String[] COLLECTIONS = {"location", "device", "group", "linking"};
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final JSONObject db;
    /** Issued tokens (custom, id and refresh tokens) and the user each belongs to. */
    private final Map<String, String> tokens = new HashMap<>();

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StandInCloud() throws IOException {
        try (InputStream seed = StandInCloud.class.getResourceAsStream("cloud-seed.json")) {
            db = new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String name : new String[]{"sync", "cloudconfig", "state", "spotify"}) {
            db.put(name, new JSONObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static StandInCloud start() throws IOException {
        StandInCloud cloud = new StandInCloud();
        cloud.server.start();
        return cloud;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The data kept: the seed's collections and what requests have changed. */
    public synchronized JSONObject data() {
        return db;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (Failure f) {
            status = f.status;
            reply = new JSONObject().put("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(HttpExchange exchange, String body) {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(api/)?v1/", "");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String user = exchange.getRequestHeaders().getFirst("x-userid");
        if (user == null) {
            user = query.get("uid");
        }
        String[] seg = path.split("/");
        if (seg[0].equals("location") && seg.length > 1 && seg[1].equals("getmeshaddr")) {
            JSONObject location = find("location", json(body).optString("uuidLoc"));
            location.put("meshAddr", location.optInt("meshAddr") + 1);
            return new JSONObject().put("meshAddr", location.getInt("meshAddr"));
        }
        if (seg[0].equals("linking") && seg.length > 1 && !seg[1].matches("add|get|update|delete")) {
            return linking(seg, body, user);
        }
        for (String collection : COLLECTIONS) {
            if (seg[0].equals(collection) && seg.length > 1) {
                return collection(collection, seg, body, user);
            }
        }
        switch (seg[0]) {
            case "appsdk":
                return only(db.getJSONArray("apps"), "packageName", seg[3], "domain", seg[4]);
            case "projectproduct":
                return select(db.getJSONArray("products"), "development", seg.length > 2, null, null);
            case "authen":
                return authen(exchange, seg, body, user);
            case "cloudconfig":
                return cloudConfig(seg[1], json(body));
            case "user":
                JSONObject extra = new JSONObject(userRecord(seg.length > 2 ? seg[2] : user).toMap());
                extra.remove("password");
                return extra;
            case "irremote":
                return remotes(seg);
            case "syncinfo":
                if (seg[1].equals("recheck")) {
                    required(body, "body");
                }
                return syncInfo(user);
            case "assistant":
                return new JSONObject().put("synced", json(body).length());
            case "state":
                find("device", seg[2]);
                db.getJSONObject("state").put(seg[2], json(body));
                return new JSONObject();
            // Any token this server has issued is accepted here, id and refresh tokens included,
            // unlike the public sign-in API these paths follow, which takes only a signed custom
            // token (a JWT).
            case "accounts:signInWithCustomToken":
                return session(owner(json(body).optString("token")));
            case "accounts:signInWithPassword":
                JSONObject login = json(body);
                JSONObject account = userByEmail(login.optString("email"));
                if (!account.optString("password").equals(login.optString("password"))) {
                    throw new Failure(400, "INVALID_PASSWORD");
                }
                return session(account.getString("userId"));
            // Each user entry carries only localId and email, whereas the public lookup API also
            // returns fields such as emailVerified and the account's creation and last-login
            // times.
            case "accounts:lookup":
                String uid = owner(json(body).optString("idToken"));
                return new JSONObject().put("users", new JSONArray().put(new JSONObject().put("localId", uid)
                        .put("email", userRecord(uid).optString("email"))));
            // The grant_type field is never read and the reply has no expires_in, unlike the
            // public token API, which rejects a missing or wrong grant type and states the new
            // token's lifetime.
            case "token":
                String refreshToken = form(body).get("refresh_token");
                String tokenOwner = owner(refreshToken);
                return new JSONObject().put("id_token", issue(tokenOwner)).put("refresh_token", refreshToken).put("user_id", tokenOwner);
            default:
                throw new Failure(404, "no such path: " + path);
        }
    }

    private Object collection(String collection, String[] seg, String body, String user) {
        JSONArray records = db.getJSONArray(collection);
        switch (seg[1]) {
            case "add":
                JSONObject record = json(body);
                if (record.isEmpty() || user == null) {
                    throw new Failure(400, "empty record or user");
                }
                record.put("uuid", token().substring(0, 24)).put("userId", user);
                records.put(record);
                bump(user, collection);
                return record;
            case "get":
                return seg.length > 2 ? find(collection, seg[2]) : select(records, "userId", user, null, null);
            case "update":
                JSONObject change = json(body);
                JSONObject stored = find(collection, change.optString("uuid"));
                change.keySet().forEach(key -> stored.put(key, change.get(key)));
                bump(stored.optString("userId"), collection);
                return stored;
            case "delete":
                JSONObject removed = find(collection, json(body).optString("uuid"));
                records.remove(indexOf(records, removed));
                bump(removed.optString("userId"), collection);
                return removed;
            default:
                throw new Failure(404, "no such operation: " + seg[1]);
        }
    }

    private Object linking(String[] seg, String body, String user) {
        if (seg[1].equals("refreshtoken")) {
            return find("linking", seg[2]).put("accessToken", token());
        }
        if (seg[1].equals("spotify")) {
            JSONObject link = find("linking", required(body, "linking id"));
            db.getJSONObject("spotify").put(user, link.getString("uuid"));
            return link;
        }
        throw new Failure(404, "no such linking operation: " + seg[1]);
    }

    private Object authen(HttpExchange exchange, String[] seg, String body, String user) {
        switch (seg[1]) {
            case "token":
                if (user == null) {
                    throw new Failure(401, "no user");
                }
                String token = user + "." + token();
                tokens.put(token, user);
                return new JSONObject().put("token", token);
            case "signout":
                return new JSONObject().put("signedOut", user);
            case "exchangetoken":
                String sent = required(exchange.getRequestHeaders().getFirst("x-token"), "x-token");
                boolean custom = "CUSTOM_TOKEN".equals(exchange.getRequestHeaders().getFirst("x-granttype"));
                String owner = custom ? owner(sent) : user;
                return new JSONObject().put("idToken", issue(owner)).put("refreshToken", custom ? issue(owner) : sent);
            case "verify":
                JSONObject verify = json(body);
                required(verify.optString("code"), "code");
                if (verify.has("newpassword")) {
                    userRecord(user).put("password", required(verify.optString("newpassword"), "newpassword"));
                }
                return session(user);
            case "sendemail_reset":
                String email = required(json(body).optString("email"), "email");
                userByEmail(email);
                return new JSONObject().put("email", email);
            case "user":
                String id = json(body).optString("id");
                if (select(db.getJSONArray("users"), "userId", id, null, null).isEmpty()) {
                    throw new Failure(400, "unknown user");
                }
                return new JSONObject().put("id_token", issue(id)).put("refresh_token", issue(id)).put("user_id", id);
            default:
                throw new Failure(404, "no such path");
        }
    }

    private Object cloudConfig(String op, JSONObject request) {
        JSONObject codes = db.getJSONObject("cloudconfig");
        if (op.equals("add")) {
            if (!request.has("config")) {
                throw new Failure(400, "no config");
            }
            String code = token().substring(0, 8);
            codes.put(code, request.put("expires", System.currentTimeMillis() + 1000L * request.optInt("expireIn")));
            return code;
        }
        JSONObject shared = codes.optJSONObject(request.optString("code"));
        if (shared == null || shared.getLong("expires") < System.currentTimeMillis()) {
            throw new Failure(404, "unknown or expired code");
        }
        if (!shared.optString("verifyId").equals(request.optString("verifyId"))) {
            throw new Failure(403, "wrong verifyId");
        }
        return new JSONObject().put("config", shared.getJSONObject("config"));
    }

    private Object remotes(String[] seg) {
        JSONArray all = db.getJSONArray("remotes");
        if (seg[1].equals("getall")) {
            return all;
        }
        JSONObject byId = new JSONObject();
        for (Object item : all) {
            JSONObject remote = (JSONObject) item;
            boolean match = seg[1].equals("get") ? seg[2].equals(remote.optString("id"))
                    : seg[2].equals(remote.optString("brandId")) && seg[3].equals(remote.optString("modelId"))
                    && (seg.length > 4 ? seg[4] : "0").equals(remote.optString("variant", "0"));
            if (match) {
                byId.put(remote.optString("id"), remote);
            }
        }
        if (byId.isEmpty()) {
            throw new Failure(404, "no such remote");
        }
        return byId;
    }

    private JSONArray syncInfo(String user) {
        JSONObject versions = db.getJSONObject("sync").optJSONObject(user, new JSONObject());
        JSONArray list = new JSONArray();
        for (String collection : COLLECTIONS) {
            list.put(new JSONObject().put("type", collection).put("version", versions.optInt(collection)));
        }
        return list;
    }

    private void bump(String user, String collection) {
        JSONObject sync = db.getJSONObject("sync");
        JSONObject versions = sync.optJSONObject(user, new JSONObject());
        sync.put(user, versions.put(collection, versions.optInt(collection) + 1));
    }

    /**
     * The id and refresh tokens here are random hex strings, not the signed JWT id tokens the
     * public sign-in API returns, and the reply leaves out fields that API sends, such as
     * expiresIn.
     */
    private JSONObject session(String uid) {
        return new JSONObject().put("localId", uid).put("idToken", issue(uid)).put("refreshToken", issue(uid));
    }

    private JSONObject userRecord(String userId) {
        return find("users", "userId", userId);
    }

    private JSONObject userByEmail(String email) {
        return find("users", "email", email);
    }

    private JSONObject find(String collection, String id) {
        return find(collection, "uuid", id);
    }

    private JSONObject find(String collection, String field, String value) {
        return only(db.getJSONArray(collection), field, value, null, null);
    }

    private JSONObject only(JSONArray records, String field, Object value, String field2, Object value2) {
        JSONArray found = select(records, field, value, field2, value2);
        if (found.isEmpty()) {
            throw new Failure(404, "no " + field + " " + value);
        }
        return found.getJSONObject(0);
    }

    private static JSONArray select(JSONArray records, String field, Object value, String field2, Object value2) {
        JSONArray found = new JSONArray();
        for (Object item : records) {
            JSONObject record = (JSONObject) item;
            if (matches(record, field, value) && (field2 == null || matches(record, field2, value2))) {
                found.put(record);
            }
        }
        return found;
    }

    private static boolean matches(JSONObject record, String field, Object value) {
        Object own = record.opt(field);
        return value instanceof Boolean ? value.equals(own != null && (Boolean) own) : value != null && value.equals(own);
    }

    private static int indexOf(JSONArray records, JSONObject record) {
        for (int i = 0; i < records.length(); i++) {
            if (records.get(i) == record) {
                return i;
            }
        }
        return -1;
    }

    private String owner(String token) {
        String uid = tokens.get(token);
        if (uid == null) {
            throw new Failure(400, "INVALID_TOKEN");
        }
        return uid;
    }

    private String issue(String uid) {
        String token = token();
        tokens.put(token, uid);
        return token;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String required(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "empty " + name);
        }
        return value;
    }

    private static JSONObject json(String body) {
        return body == null || body.isBlank() ? new JSONObject() : new JSONObject(body);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
