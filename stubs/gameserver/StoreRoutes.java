package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Part of the game-server stand-in (see GameServer): the game's store servers. Receipt validation
 * (form, v1, per portal) and the subscriptions it leaves behind, the dynamic store (packs and feed),
 * the JSON validation host (v2) and the Codashop partner API, whose encrypted body is read with the
 * game key set by {@link #setCodashopGameKey}, as the real server holds it. Other hosts: null.
 */
public final class StoreRoutes {
    private static final Pattern STORE_HOST = Pattern.compile("(prod|dev|uat)\\.store-api\\.example");
    private static final Pattern VALIDATE_HOST = Pattern.compile("validate-(prod|dev)\\.store-api\\.example");
    private static final Pattern CODASHOP_HOST = Pattern.compile("iap-(prod|dev)\\.example");
    private static final Pattern PARTNER = Pattern.compile("/partners/(google|amazon)/");
    private static final long MONTH_MS = 30L * 24 * 3600 * 1000;

    /** Subscriptions validated per portal and device id. */
    private static final Map<String, List<JSONObject>> subscriptions = new LinkedHashMap<>();
    /** Codashop orders not yet consumed, per order id. */
    private static final Map<String, JSONObject> codashopOrders = new LinkedHashMap<>();
    private static final AtomicInteger nextOrder = new AtomicInteger(1000);
    private static volatile String codashopGameKey;
    /**
     * Orders the store has confirmed as paid. Empty: every receipt is refused as unpaid and every
     * Codashop order reads unpaid; only tests add to it.
     */
    public static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();

    private StoreRoutes() { }

    /** The game key the Codashop host decrypts requests with (null: it can read none). */
    public static void setCodashopGameKey(String gameKey) {
        codashopGameKey = gameKey;
    }

    static synchronized GameServer.Response handle(GameServer.Request request) throws Exception {
        Matcher host = STORE_HOST.matcher(request.host);
        if (host.matches()) {
            String env = host.group(1);
            Matcher partner = PARTNER.matcher(request.path);
            if (partner.matches() && request.method.equals("POST")) return validate(partner.group(1), env, request.form());
            if (request.path.equals("/partners/user_subscriptions.php")) return subscriptions(env, request.query);
            if (request.path.equals("/store/v2/packs.php")) return store(env, request.query, "packs");
            if (request.path.equals("/store/v2/")) return store(env, request.query, "feed");
            return null;
        }
        host = VALIDATE_HOST.matcher(request.host);
        if (host.matches() && request.path.equals("/validate/google") && request.method.equals("POST")) {
            return validateV2(host.group(1), new JSONObject(request.body));
        }
        host = CODASHOP_HOST.matcher(request.host);
        if (host.matches() && request.path.equals("/partners/codashop/") && request.method.equals("POST")) {
            return codashop(host.group(1), request);
        }
        return null;
    }

    private static GameServer.Response houstonError(int code, String codeStr) throws Exception {
        return GameServer.Response.json(200, new JSONObject().put("code", code).put("code_str", codeStr).toString());
    }

    /** v1: the receipt's order, its expiry a month after purchase, and the transaction id header. */
    private static GameServer.Response validate(String portal, String env, Map<String, String> form) throws Exception {
        boolean google = portal.equals("google");
        if (!form.getOrDefault("action", "").equals(google ? "transaction" : "transaction3")) {
            return GameServer.Response.error(400, "unknown action " + form.get("action"));
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject(form.getOrDefault("receipt", ""));
        } catch (Exception e) {
            return houstonError(2, "invalid receipt");
        }
        String user = form.getOrDefault(google ? "signature" : "user_id", "");
        if (user.isEmpty()) return houstonError(3, google ? "missing signature" : "missing user_id");
        String orderId = receipt.optString(google ? "orderId" : "receiptId");
        if (orderId.isEmpty()) return houstonError(2, "invalid receipt");
        if (!paidOrders.contains(orderId)) return houstonError(4, "purchase not verified");

        long purchased = receipt.optLong(google ? "purchaseTime" : "purchaseDate");
        Instant expires = Instant.ofEpochMilli(purchased + MONTH_MS);
        boolean expired = expires.isBefore(Instant.now());
        boolean autoRenewing = receipt.optBoolean("autoRenewing", !receipt.has("endDate"));
        boolean subscription = google ? receipt.has("autoRenewing") : receipt.optString("itemType").equals("SUBSCRIPTION");
        String transactionId = portal + "-" + env + "-" + orderId;
        JSONObject order = new JSONObject()
                .put("order_id", orderId)
                .put("product_id", receipt.optString(google ? "productId" : "sku"))
                .put("price", form.getOrDefault("price", ""))
                .put("expires_date", expires.toString())
                .put("expired", expired ? "yes" : "no")
                .put("autoRenewing", autoRenewing);
        if (subscription && !expired) {
            String device = form.getOrDefault(google ? "deviceid" : "device_id", "");
            subscriptions.computeIfAbsent(portal + "/" + device, k -> new ArrayList<>())
                    .add(new JSONObject(order.toString()).put("transaction_id", transactionId));
        }
        JSONObject reply = new JSONObject()
                .put("code", 0)
                .put("code_str", "ok")
                .put("orders", new JSONArray().put(order))
                .put("renewal_data", new JSONObject().put("status", expired ? "expired" : autoRenewing ? "active" : "cancelled"));
        return GameServer.Response.json(200, reply.toString()).header("ubisoft-transaction-id", transactionId);
    }

    private static int product(Map<String, String> query) {
        try {
            return Integer.parseInt(query.getOrDefault("product", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static GameServer.Response subscriptions(String env, Map<String, String> query) throws Exception {
        String device = query.getOrDefault("deviceid", "");
        String portal = query.getOrDefault("portal", "");
        if (device.isEmpty() || device.equals("null")) return GameServer.Response.error(400, "missing deviceid");
        if (product(query) <= 0) return GameServer.Response.error(404, "unknown product " + query.get("product"));
        JSONArray active = new JSONArray(subscriptions.getOrDefault(portal + "/" + device, new ArrayList<>()));
        return GameServer.Response.json(200, new JSONObject().put("env", env).put("deviceid", device)
                .put("product", product(query)).put("portal", portal).put("subscriptions", active).toString());
    }

    /** Packs or feed of one game, portal and language (the server's catalogue is three packs). */
    private static GameServer.Response store(String env, Map<String, String> query, String kind) throws Exception {
        int product = product(query);
        String portal = query.getOrDefault("portal", "");
        String language = query.getOrDefault("language", "");
        if (product <= 0) return GameServer.Response.error(404, "unknown product " + query.get("product"));
        if (!portal.equals("Google") && !portal.equals("Amazon")) return GameServer.Response.error(400, "unknown portal " + portal);
        JSONArray items = new JSONArray();
        String[] names = kind.equals("packs") ? new String[] {"starter", "gems", "vip"} : new String[] {"news", "event"};
        for (String name : names) {
            String id = product + "." + portal.toLowerCase() + "." + name;
            items.put(new JSONObject().put("id", id).put("title", name + " (" + language + ")"));
        }
        return GameServer.Response.json(200, new JSONObject().put("env", env).put("product", product)
                .put("portal", portal).put("language", language).put(kind, items).toString());
    }

    /** v2: the JSON request checked and echoed with its order, plus the transaction id header. */
    private static GameServer.Response validateV2(String env, JSONObject body) throws Exception {
        if (body.optInt("gameId") <= 0) return GameServer.Response.error(404, "unknown game " + body.opt("gameId"));
        if (body.optString("signature").isEmpty()) return GameServer.Response.error(400, "missing signature");
        String orderId;
        try {
            orderId = new JSONObject(body.optString("receipt")).getString("orderId");
        } catch (Exception e) {
            return GameServer.Response.error(422, "invalid receipt");
        }
        if (!paidOrders.contains(orderId)) return GameServer.Response.error(402, "purchase not verified");
        String transactionId = "google-" + env + "-" + orderId;
        JSONObject reply = new JSONObject()
                .put("valid", true)
                .put("orderId", orderId)
                .put("gameId", body.getInt("gameId"))
                .put("deviceId", body.optString("deviceId"))
                .put("priceAmount", body.optDouble("priceAmount"))
                .put("priceCurrency", body.optString("priceCurrency"));
        return GameServer.Response.json(200, reply.toString()).header("ubisoft-transaction-id", transactionId);
    }

    /** A copy of a Codashop order with its status: paid only once a test confirmed the order. */
    private static JSONObject withStatus(JSONObject order) throws Exception {
        return new JSONObject(order.toString())
                .put("status", paidOrders.contains(order.getString("orderId")) ? "paid" : "unpaid");
    }

    /** Reads the envelope (key: game key XOR Date header; AES/CTR) and answers its action. */
    private static GameServer.Response codashop(String env, GameServer.Request request) throws Exception {
        String action = request.query.getOrDefault("action", "");
        String date = request.header("Date");
        Map<String, String> form = request.form();
        JSONObject json;
        try {
            json = new JSONObject(GameServer.decrypt(codashopGameKey, date, StandardCharsets.UTF_8, form.get("iv"), form.get("data")));
        } catch (Exception e) {
            return houstonError(401, "request could not be read");
        }
        String user = json.optString("userId");
        switch (action) {
            case "simulatePurchase": {
                try {
                    Double.parseDouble(json.optString("priceAmount"));
                } catch (NumberFormatException e) {
                    return houstonError(400, "invalid priceAmount");
                }
                JSONObject order = new JSONObject()
                        .put("orderId", "coda-" + env + "-" + nextOrder.getAndIncrement())
                        .put("userId", user)
                        .put("sku", json.getString("sku"))
                        .put("priceAmount", json.getString("priceAmount"))
                        .put("priceCurrency", json.getString("priceCurrency"));
                codashopOrders.put(order.getString("orderId"), order);
                return GameServer.Response.json(200, withStatus(order).toString());
            }
            case "transactions": {
                JSONArray pending = new JSONArray();
                for (JSONObject order : codashopOrders.values()) {
                    if (order.getString("userId").equals(user)) pending.put(withStatus(order));
                }
                return GameServer.Response.json(200, new JSONObject().put("product", json.optString("product"))
                        .put("userId", user).put("transactions", pending).toString());
            }
            case "consume": {
                JSONObject order = codashopOrders.get(json.optString("orderId"));
                if (order == null || !order.getString("userId").equals(user)) {
                    return houstonError(404, "order " + json.optString("orderId") + " not found");
                }
                codashopOrders.remove(order.getString("orderId"));
                return GameServer.Response.json(200, order.put("status", "consumed").toString());
            }
            default:
                return GameServer.Response.error(400, "unknown action " + action);
        }
    }
}
