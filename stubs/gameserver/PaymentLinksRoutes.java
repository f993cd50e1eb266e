package gameserver;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the game-server stand-in (see GameServer): the payment-links API (boot, price points,
 * order status, session cancel, logs and events) on its three environment hosts, plus the two log
 * hosts the SDK posts to before boot. The boot document points every path back at the host that
 * was asked. Orders keep their state per purchase id, as the real server does: a test registers
 * the states an order goes through with {@link #order}; each poll moves one step, the last stays.
 * A session cancel moves the order last polled under that session to payment_canceled.
 */
public final class PaymentLinksRoutes {
    private static final Set<String> API_HOSTS = Set.of(
            "ext-stg-api.paylinks.example", "api-sandbox.paylinks.example", "api.paylinks.example");
    private static final Set<String> LOG_HOSTS = Set.of("logs.example", "logging-api.example");
    private static final String PREFIX = "/mobile/v4";
    private static final Pattern ORDER = Pattern.compile("/orders/([^/]+)/player/([^/]+)/session/([^/]+)");

    /** Browser mode and override flag the boot document hands out (the game's checkout settings). */
    public static volatile String browserMode = "external";
    public static volatile boolean overrideConfig = false;

    private static final Map<String, Deque<String>> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, String> LOCALES = new ConcurrentHashMap<>();
    /** The purchase id each session token polled, for the session cancel. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();

    private PaymentLinksRoutes() { }

    /** Creates (or replaces) the order of a purchase id with the states its polls will see. */
    public static void order(String purchaseId, String... states) {
        ORDERS.put(purchaseId, new ArrayDeque<>(Arrays.asList(states)));
    }

    /**
     * What arrived at one route: "logs", "events" (bodies), "cancel" (bearer tokens), "orders"
     * (purchaseId/playerId/sessionToken) and "boot" (query strings).
     */
    public static List<String> received(String kind) {
        return RECEIVED.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    static GameServer.Response handle(GameServer.Request request) throws Exception {
        if (LOG_HOSTS.contains(request.host) && request.method.equals("POST")) {
            received("logs").add(request.body);
            return GameServer.Response.json(200, "{}");
        }
        if (!API_HOSTS.contains(request.host) || !request.path.startsWith(PREFIX)) return null;
        String path = request.path.substring(PREFIX.length());
        String base = "https://" + request.host;

        if (request.method.equals("POST") && path.equals("/logs")) {
            received("logs").add(request.body);
            return GameServer.Response.json(200, "{}");
        }
        if (request.method.equals("POST") && path.equals("/session/cancel")) {
            String auth = request.header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                return GameServer.Response.error(401, "missing session");
            }
            String session = auth.substring(7);
            received("cancel").add(session);
            String purchaseId = SESSIONS.get(session);
            if (purchaseId != null) order(purchaseId, "payment_canceled");
            return GameServer.Response.json(200, "{\"isOrderCancelled\":" + (purchaseId != null) + "}");
        }

        String key = request.header("X-Checkout-Token");
        if (key == null || key.isBlank()) {
            return GameServer.Response.error(401, "missing checkout token");
        }
        if (request.method.equals("POST") && path.equals("/events")) {
            received("events").add(request.body);
            return GameServer.Response.json(200, "{}");
        }
        if (!request.method.equals("GET")) return null;

        if (path.equals("/boot")) {
            received("boot").add(request.query.toString());
            LOCALES.put(key, request.query.getOrDefault("locale", ""));
            return GameServer.Response.json(200, "{\"paths\":{"
                    + "\"baseUrl\":" + JSONObject.quote(base) + ",\"pricePointsPath\":\"" + PREFIX + "/price-points\","
                    + "\"getOrderPath\":\"" + PREFIX + "/orders\",\"cancelPath\":\"" + PREFIX + "/session/cancel\","
                    + "\"manageSubscriptionsPath\":\"" + PREFIX + "/subscriptions\","
                    + "\"wrapperUrl\":" + JSONObject.quote(base + "/wrapper") + ",\"logUrl\":" + JSONObject.quote(base + PREFIX + "/logs")
                    + ",\"eventsUrl\":" + JSONObject.quote(base + PREFIX + "/events") + "},"
                    + "\"settings\":{\"presentation\":{\"overrideConfig\":" + overrideConfig
                    + ",\"browserMode\":" + JSONObject.quote(browserMode) + ",\"useCheckoutWrapper\":false},"
                    + "\"network\":{\"orderValidation\":{\"timeout\":3000,\"rate\":50,\"retry\":3},"
                    + "\"connection\":{\"requestTimeout\":2000,\"responseTimeout\":2000}},"
                    + "\"logs\":{\"severity\":\"info\"}},"
                    + "\"validations\":{\"purchaseId\":[\"^[A-Za-z0-9-]{6,64}$\"],"
                    + "\"parsedUrl\":[\"^https://[^/]+/[A-Za-z0-9_-]+#\\\\S+$\"]}}");
        }
        String[] currency = currency(LOCALES.getOrDefault(key, ""));
        if (path.equals("/price-points")) {
            StringBuilder points = new StringBuilder();
            for (String usd : new String[] {"0.99", "4.99", "9.99"}) {
                String local = String.format(Locale.ROOT, "%.2f", Double.parseDouble(usd) * Double.parseDouble(currency[2]));
                points.append(points.length() == 0 ? "" : ",").append("{\"basePriceInUSD\":").append(JSONObject.quote(usd))
                        .append(",\"localizedPrice\":").append(JSONObject.quote(local))
                        .append(",\"formattedPrice\":").append(JSONObject.quote(currency[1] + local)).append('}');
            }
            return GameServer.Response.json(200, "{\"pricingPoints\":[" + points + "],\"pricingPointData\":{"
                    + "\"currencyCode\":" + JSONObject.quote(currency[0]) + ",\"currencySymbol\":" + JSONObject.quote(currency[1])
                    + ",\"fractionalSeparator\":\".\",\"milSeparator\":\",\",\"symbolPosition\":\"left\","
                    + "\"spacing\":false,\"multiplier\":100}}");
        }
        Matcher order = ORDER.matcher(path);
        if (order.matches()) {
            String purchaseId = order.group(1), playerId = order.group(2), session = order.group(3);
            received("orders").add(purchaseId + "/" + playerId + "/" + session);
            Deque<String> states = ORDERS.get(purchaseId);
            if (states == null) return GameServer.Response.error(404, "unknown order");
            SESSIONS.put(session, purchaseId);
            String state;
            synchronized (states) {
                state = states.size() > 1 ? states.poll() : states.peek();
            }
            String body = "{\"state\":" + JSONObject.quote(state);
            if (state.equals("charge_succeed")) {
                body += ",\"date\":" + JSONObject.quote(String.valueOf(System.currentTimeMillis()))
                        + ",\"bundleId\":" + JSONObject.quote("b-" + purchaseId) + ",\"bundleName\":" + JSONObject.quote("Bundle " + purchaseId)
                        + ",\"bundleSKU\":" + JSONObject.quote("sku-" + purchaseId) + ",\"products\":[{\"name\":\"Gems\","
                        + "\"sku\":\"gems\",\"amount\":\"100\"}],\"totalSum\":4.99,\"totalSumCurrency\":" + JSONObject.quote(currency[0])
                        + ",\"userId\":" + JSONObject.quote(playerId) + ",\"userCountry\":" + JSONObject.quote(currency[3])
                        + ",\"paymentMethodName\":\"card\",\"orderId\":" + JSONObject.quote("order-" + session);
            }
            return GameServer.Response.json(200, body + "}");
        }
        return null;
    }

    /** Code, symbol, rate from USD and country for the locale the boot request sent. */
    private static String[] currency(String locale) {
        String country = locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "US";
        switch (country) {
            case "US": return new String[] {"USD", "$", "1", country};
            case "GB": return new String[] {"GBP", "£", "0.8", country};
            default: return new String[] {"EUR", "€", "0.9", country};
        }
    }
}
