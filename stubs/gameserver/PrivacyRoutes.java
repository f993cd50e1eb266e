package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the game-server stand-in (see GameServer): the privacy hosts. geoip answers the zone of
 * the caller in headers; keyvalue serves the rules document of a product and key; user-privacy
 * reads the encrypted envelope (AES/CTR, key = the configured token secret XOR the date header)
 * and answers deletion, cancellation and registration; iap answers the consent check of an
 * install id. Anything else: null.
 */
public final class PrivacyRoutes {
    /** What geoip reports for the caller: zone and first-party age gate ("1" or "0"). */
    public static volatile String zone = "FR";
    public static volatile String ageGate = "1";
    /** The only product with rules here, and the version of its document. */
    public static volatile String product = "com.example.game";
    public static volatile int rulesVersion = 2;
    /** The token secret the game shares with user-privacy (16, 24 or 32 characters). */
    public static volatile String tokenSecret = "0123456789abcdef";

    private static final Map<String, String> pendingDeletions = new ConcurrentHashMap<>();
    private static final Set<String> registeredInstalls = ConcurrentHashMap.newKeySet();

    private PrivacyRoutes() { }

    static GameServer.Response handle(GameServer.Request request) throws Exception {
        String route = request.method + " " + request.host + request.path;
        switch (route) {
            case "GET geoip.service.example/":
                return GameServer.Response.json(200, "{}").header("ubisoft-zone", zone).header("use-1stparty-agegate", ageGate);
            case "GET keyvalue.service.example/public/get":
                return rules(request.query.get("product"), request.query.get("key"));
            case "POST user-privacy.service.example/accounts/delete":
            case "POST user-privacy.service.example/accounts/delete/cancel":
            case "POST user-privacy.service.example/register":
                return account(request);
            case "POST iap.service.example/consent/check/google":
                String installId = new JSONObject(request.body).optString("installId");
                if (installId.isEmpty()) return GameServer.Response.error(400, "installId is missing");
                return GameServer.Response.json(200, new JSONObject().put("installId", installId)
                        .put("registered", registeredInstalls.contains(installId)).toString());
            default:
                return null;
        }
    }

    private static GameServer.Response rules(String asked, String key) throws Exception {
        if (!product.equals(asked) || !"privacy-v2".equals(key)) {
            return GameServer.Response.error(404, "no document " + key + " for product " + asked);
        }
        JSONObject urls = new JSONObject();
        for (String name : new String[] {"EndUserLicenceAgreementUrl", "PrivacyPolicyUrl", "TermsOfUseUrl",
                "LegalDocumentationUrl", "PartnersUrl", "MobilePartnersUrl",
                "UbisoftAccountUrl"}) {
            urls.put(name, "https://legal.service.example/" + asked + "/" + name);
        }
        JSONObject document = new JSONObject()
                .put("Version", rulesVersion)
                .put("LegalUrls", urls)
                .put("Translations", new JSONArray().put(new JSONObject().put("LanguageCode", "EN")
                        .put("LanguageVariants", new JSONArray().put("US"))
                        .put("Texts", new JSONArray().put(new JSONObject().put("Key", "AgeGateTitle").put("Value", "Your age?")))))
                .put("Territories", new JSONArray().put(new JSONObject().put("Regulation", "GDPR")
                        .put("IsoCodes", new JSONArray().put("FR").put("DE").put("IT").put("ES"))))
                .put("MarketingAndAnalytics", new JSONObject().put("Analytics", new JSONArray().put("AnalyticsTracking"))
                        .put("Marketing", new JSONArray().put("MarketingTracking")).put("AppTrackingTransparencyTrigger", 2))
                .put("Regulations", new JSONArray()
                        .put(regulation("GDPR", 16))
                        .put(regulation("WW", 13)));
        return GameServer.Response.json(200, document.toString());
    }

    /** Below adultFrom: analytics only; from adultFrom to 99: everything. */
    private static JSONObject regulation(String name, int adultFrom) throws Exception {
        JSONArray groups = new JSONArray();
        for (boolean adult : new boolean[] {false, true}) {
            JSONArray features = new JSONArray().put("AnalyticsTracking");
            if (adult) features.put("MarketingTracking");
            groups.put(new JSONObject().put("AgeFrom", adult ? adultFrom : 0).put("AgeTo", adult ? 99 : adultFrom - 1)
                    .put("FeaturesAllowed", features).put("IsAnalyticsAllowed", true)
                    .put("IsChangeAllowed", adult).put("IsMarketingAllowed", adult).put("IsConsent", adult));
        }
        return new JSONObject().put("Regulation", name).put("AgeGroupRules", groups);
    }

    private static GameServer.Response account(GameServer.Request request) throws Exception {
        String date = request.header("date");
        if (date == null) return GameServer.Response.error(400, "date header is missing");
        JSONObject envelope = new JSONObject(request.body);
        JSONObject data;
        try {
            data = new JSONObject(GameServer.decrypt(tokenSecret, date, StandardCharsets.US_ASCII,
                    envelope.getString("iv"), envelope.getString("data")));
        } catch (Exception e) {
            return GameServer.Response.error(401, "envelope can't be read with this date and secret");
        }
        int gameId = envelope.getInt("gameId");
        switch (request.path) {
            case "/accounts/delete":
                JSONObject services = data.getJSONObject("services");
                String userId = services.getJSONObject("bi").getString("id");
                String confirmationId = UUID.nameUUIDFromBytes((gameId + ":" + userId + ":" + data.getLong("timestamp"))
                        .getBytes(StandardCharsets.UTF_8)).toString();
                pendingDeletions.put(confirmationId, userId);
                return GameServer.Response.json(200, new JSONObject().put("confirmationId", confirmationId).put("gameId", gameId)
                        .put("id", userId).put("services", services.names()).toString());
            case "/accounts/delete/cancel":
                String requestId = data.getString("requestId");
                String cancelled = pendingDeletions.remove(requestId);
                if (cancelled == null) return GameServer.Response.error(404, "no pending deletion " + requestId);
                return GameServer.Response.json(200, new JSONObject().put("requestId", requestId).put("id", cancelled)
                        .put("status", "cancelled").toString());
            default:
                registeredInstalls.add(data.getString("dnaId"));
                return GameServer.Response.json(201, new JSONObject().put("appId", data.getString("appId"))
                        .put("dnaId", data.getString("dnaId")).put("gameId", gameId).put("status", "registered").toString());
        }
    }
}
