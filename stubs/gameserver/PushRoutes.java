package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the game-server stand-in (see GameServer): the push hosts, else null.
 * Stands in for the game's push authentication (authentication-{product}-{env}.push-backend.example
 * POST /auth), device registration (push-notifications-{product}-{env}.push-backend.example
 * POST /devices) and user data (user-data-{product}-{env}.houston-services.ubi.com POST /set, /reset,
 * GET /get, /segments). /auth hands out an AToken for the device id sent; the other calls accept
 * only such a token, for the same product and environment, and keep the user's data per user.
 */
final class PushRoutes {
    private static final String AUTH = "authentication-", DEVICES = "push-notifications-", USER_DATA = "user-data-";
    private static final String PUSH_DOMAIN = ".push-backend.example", USER_DATA_DOMAIN = ".houston-services.ubi.com";

    /** What an AToken stands for: "{product}-{env}", the user id and the country. */
    private static final class Session {
        final String realm, userId, country;

        Session(String realm, String userId, String country) {
            this.realm = realm;
            this.userId = userId;
            this.country = country;
        }
    }

    private static final Map<String, Session> tokens = new HashMap<>();
    private static final Map<String, String> devices = new HashMap<>();
    private static final Map<String, JSONObject> userData = new HashMap<>();

    private PushRoutes() { }

    static synchronized GameServer.Response handle(GameServer.Request request) throws Exception {
        String host = request.host;
        if (host.startsWith(AUTH) && host.endsWith(PUSH_DOMAIN)) {
            return "/auth".equals(request.path) ? auth(realm(host, AUTH, PUSH_DOMAIN), request) : null;
        }
        if (host.startsWith(DEVICES) && host.endsWith(PUSH_DOMAIN)) {
            return "/devices".equals(request.path) ? device(realm(host, DEVICES, PUSH_DOMAIN), request) : null;
        }
        if (host.startsWith(USER_DATA) && host.endsWith(USER_DATA_DOMAIN)) {
            return userData(realm(host, USER_DATA, USER_DATA_DOMAIN), request);
        }
        return null;
    }

    private static String realm(String host, String prefix, String domain) {
        return host.substring(prefix.length(), host.length() - domain.length());
    }

    private static String uuid(String... parts) {
        return UUID.nameUUIDFromBytes(String.join("/", parts).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** An error answered as the push hosts answer theirs: status 200, the code in the body. */
    private static GameServer.Response error(int status, String codeStr) throws Exception {
        return GameServer.Response.json(200, new JSONObject().put("code", status).put("code_str", codeStr).toString());
    }

    /** The device id is the account: the same id always gets the same user; no id, no token. */
    private static GameServer.Response auth(String realm, GameServer.Request request) throws Exception {
        if (!"POST".equals(request.method)) return error(405, "METHOD_NOT_ALLOWED");
        JSONObject in = new JSONObject(request.body);
        String id = in.optString("id");
        if (id.isEmpty()) {
            return GameServer.Response.error(401, "Unknown device id");
        }
        // Country from the region of the language sent ("fr-FR"); ZZ when it has none.
        String[] lang = in.optString("lang").split("[-_]");
        String country = lang.length > 1 ? lang[1].toUpperCase() : "ZZ";
        Session session = new Session(realm, uuid(realm, id), country);
        String token = "AT-" + UUID.randomUUID();
        tokens.put(token, session);
        JSONObject accounts = in.optJSONObject("externalAccounts");
        return GameServer.Response.json(200, new JSONObject().put("AToken", token).put("userId", session.userId)
                .put("country", country).put("externalAccounts", accounts == null ? new JSONObject() : accounts).toString());
    }

    private static Session session(String realm, String token) {
        Session session = tokens.get(token);
        return session != null && session.realm.equals(realm) ? session : null;
    }

    private static GameServer.Response device(String realm, GameServer.Request request) throws Exception {
        if (!"POST".equals(request.method)) return error(405, "METHOD_NOT_ALLOWED");
        JSONObject in = new JSONObject(request.body);
        Session session = session(realm, in.optString("AToken"));
        if (session == null) {
            return GameServer.Response.error(401, "Invalid AToken");
        }
        String platform = in.optString("platform"), token = in.optString("device");
        if (token.isEmpty()) {
            return GameServer.Response.error(400, "Missing device token");
        }
        String id = uuid(session.userId, platform, token);
        String status = devices.put(id, in.optString("locale")) == null ? "CREATED" : "UPDATED";
        return GameServer.Response.json(200, new JSONObject().put("id", id).put("federatedId", session.userId)
                .put("platform", platform).put("device", token).put("timezone", "UTC")
                .put("locale", in.optString("locale")).put("status", status).toString());
    }

    private static GameServer.Response userData(String realm, GameServer.Request request) throws Exception {
        String action = request.path.substring(1);
        boolean post = action.equals("set") || action.equals("reset");
        if (!post && !action.equals("get") && !action.equals("segments")) return null;
        if (!request.method.equals(post ? "POST" : "GET")) return error(405, "METHOD_NOT_ALLOWED");
        JSONObject in = post ? new JSONObject(request.body) : null;
        Session session = session(realm, post ? in.optString("AToken") : request.query.get("AToken"));
        if (session == null) return error(401, "INVALID_ATOKEN");

        String userId = post ? session.userId : request.query.getOrDefault("userId", session.userId);
        String key = realm + "/" + userId;
        JSONObject stored = userData.getOrDefault(key, new JSONObject());
        if (post) {
            JSONObject data = in.optJSONObject("data");
            if (data == null) return error(400, "INVALID_DATA");
            if (action.equals("set")) {
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    stored.put(name, data.get(name));
                }
            } else {
                stored = data;
            }
            userData.put(key, stored);
        }
        JSONObject reply = new JSONObject().put("userId", userId);
        if (action.equals("segments")) {
            // Segments from what is known of the user: the country, then one per stored key.
            JSONArray segments = new JSONArray().put("country_" + session.country);
            for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) segments.put("has_" + keys.next());
            return GameServer.Response.json(200, reply.put("segments", segments).toString());
        }
        return GameServer.Response.json(200, reply.put("data", stored).toString());
    }
}
