package com.calranor.orion.privacycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calranor.orion.privacycore.playagesignals.PlayAgeSignalsFacade;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;

import gameserver.GameServer;
import gameserver.PrivacyRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrivacyCoreTest {
    private static final String SECRET = "0123456789abcdef";
    private static final String BUNDLED_POLICY = "https://legal.service.example/privacy-policy";

    private Activity activity;
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    /** Records every callback as {name, first argument, second argument}. */
    private final PrivacyCoreEvents listener = new PrivacyCoreEvents() {
        @Override public void OnInitialized(String zone, String error) { events.add(new Object[] {"Initialized", zone, error}); }
        @Override public void OnDeleteAccountRequested(String json, int code) { events.add(new Object[] {"DeleteRequested", json, code}); }
        @Override public void OnDeleteAccountCancelled(String json, int code) { events.add(new Object[] {"DeleteCancelled", json, code}); }
        @Override public void OnAccountRegistered(String json, int code) { events.add(new Object[] {"Registered", json, code}); }
        @Override public void OnConsentCheckReceived(String json, int code) { events.add(new Object[] {"ConsentChecked", json, code}); }
    };

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        PrivacyRoutes.zone = "DE";
        PrivacyRoutes.ageGate = "1";
        PrivacyRoutes.tokenSecret = SECRET;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Object[] next(String name) throws InterruptedException {
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + name, event);
        assertEquals(name, event[0]);
        return event;
    }

    private PrivacyCore start(String product, String mockLocation, boolean offline) throws InterruptedException {
        PrivacyCore core = new PrivacyCore(activity, listener, true);
        core.Initialize(product, "", 5, "", mockLocation, offline);
        Object[] initialized = next("Initialized");
        assertEquals("", initialized[2]);
        return core;
    }

    private SharedPreferences store() {
        return activity.getSharedPreferences("PrivacyManager", Context.MODE_PRIVATE);
    }

    @Test
    public void initializeOnlineTakesZoneFromGeoipAndRulesFromServer() throws Exception {
        PrivacyCore core = new PrivacyCore(activity, listener, true);
        core.Initialize(PrivacyRoutes.product, "", 5, "", "", false);

        assertArrayEquals(new Object[] {"Initialized", "DE", ""}, next("Initialized"));
        assertTrue(core.ShouldUseAgeRange());
        assertEquals("GDPR", core.GetUserRegulation());
        assertEquals("https://legal.service.example/com.example.game/PrivacyPolicyUrl", core.GetLegalUrl("PrivacyPolicyUrl"));
        assertEquals(2, new JSONObject(store().getString("PrivacyRules", "")).getInt("Version"));
    }

    @Test
    public void offlineOrOnServerErrorTheBundledRulesAreUsed() throws Exception {
        PrivacyCore offline = start(PrivacyRoutes.product, "US", true);
        assertEquals(BUNDLED_POLICY, offline.GetLegalUrl("PrivacyPolicyUrl"));

        PrivacyCore failed = new PrivacyCore(activity, listener, false);
        failed.Initialize("unknown.product", "privacy-v2", 5, "", "US", false);
        Object[] initialized = next("Initialized");
        assertEquals("US", initialized[1]);
        assertTrue((String) initialized[2], ((String) initialized[2]).contains("no document privacy-v2 for product unknown.product"));
        assertEquals(BUNDLED_POLICY, failed.GetLegalUrl("PrivacyPolicyUrl"));
        assertEquals("", store().getString("PrivacyRules", ""));
    }

    @Test
    public void rulesLookUpsAnswerFromTheRegionAndAge() throws Exception {
        PrivacyCore core = start("", "fr", true);
        core.SetUserAge(10);

        assertEquals("fr", core.GetUserRegion());
        assertEquals("GDPR", core.GetUserRegulation());
        assertEquals("Quel âge avez-vous ?", core.GetTranslation("FR", "CA", "AgeGateTitle"));
        assertEquals("EN", core.GetDeviceLanguage());
        assertEquals(1, core.GetAppTrackingTransparencyTrigger());
        assertArrayEquals(new String[] {"AnalyticsTracking"}, core.GetAnalyticsRules());
        assertArrayEquals(new String[0], core.GetMarketingRules());

        core.SetUserAge(30);
        assertArrayEquals(new String[] {"MarketingTracking"}, core.GetMarketingRules());
    }

    @Test
    public void ageGateAndConsentStateAreKeptInTheStore() throws Exception {
        PrivacyCore core = start("", "FR", true);
        assertFalse(core.GetAgeGateCompleted());
        assertEquals(-1, core.GetCheckboxStatus(0));

        core.SetUserAge(14);
        core.SetCheckboxStatus(0, 1);
        core.SetCheckboxStatus(1, 0);
        core.SetPrivacyFlowCompleted(true);

        PrivacyCore restarted = new PrivacyCore(activity, listener, false);
        assertEquals(14, restarted.GetUserAge());
        assertTrue(restarted.GetAgeGateCompleted());
        assertEquals(1, restarted.GetCheckboxStatus(0));
        assertEquals(0, restarted.GetCheckboxStatus(1));
        assertTrue(restarted.GetPrivacyFlowCompleted());
        assertFalse(restarted.ShouldUseAgeRange());
        assertEquals(1, store().getInt("LegalRulesVersion", -1));
    }

    @Test
    public void legalRulesFollowTheRegulationAgeGroup() throws Exception {
        PrivacyCore child = start("", "FR", true);
        child.SetUserAge(15);
        assertFalse(child.GetIsConsent());
        assertEquals(0, child.GetAgeFrom());
        assertEquals(15, child.GetAgeTo());
        assertTrue(child.GetIsAnalyticsAllowed());
        assertFalse(child.GetIsMarketingAllowed());
        assertFalse(child.GetIsChangeAllowed());
        assertArrayEquals(new String[] {"AnalyticsTracking"}, child.GetFeaturesAllowed());

        PrivacyCore adult = start("", "US", true);
        adult.SetUserAge(13);
        assertTrue(adult.GetIsConsent());
        assertEquals(13, adult.GetAgeFrom());
        assertEquals(99, adult.GetAgeTo());
        assertTrue(adult.GetIsMarketingAllowed());
        assertTrue(adult.GetIsChangeAllowed());
        assertArrayEquals(new String[] {"AnalyticsTracking", "MarketingTracking"}, adult.GetFeaturesAllowed());

        // The consent flag is read under its own key, apart from the marketing flag.
        String bundled = new String(activity.getAssets().open("privacy-v2.json").readAllBytes(), StandardCharsets.UTF_8);
        store().edit().putString("PrivacyRules", bundled.replace("false, \"IsConsent\": false", "false, \"IsConsent\": true")).commit();
        PrivacyCore cached = start("", "FR", false);
        cached.SetUserAge(15);
        assertTrue(cached.GetIsConsent());
        assertFalse(cached.GetIsMarketingAllowed());
    }

    @Test
    public void accountRequestsReachTheServerInTheEncryptedEnvelope() throws Exception {
        PrivacyCore core = new PrivacyCore(activity, listener, true);
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("level", "3");

        core.RequestDeleteAccount(7, SECRET, "app-1", "email", "user-42", false, "game-9", metadata, "");
        Object[] requested = next("DeleteRequested");
        assertEquals(200, requested[2]);
        JSONObject deletion = new JSONObject((String) requested[1]);
        assertEquals("user-42", deletion.getString("id"));
        assertEquals(7, deletion.getInt("gameId"));
        assertEquals("[\"bi\",\"game\",\"helpshift\"]", deletion.getJSONArray("services").toString());

        String confirmationId = deletion.getString("confirmationId");
        core.RequestCancelDeleteAccount(7, SECRET, confirmationId);
        Object[] cancelled = next("DeleteCancelled");
        assertEquals(200, cancelled[2]);
        assertEquals(confirmationId, new JSONObject((String) cancelled[1]).getString("requestId"));

        core.RequestRegisterAccount(7, SECRET, "app-1", "install-5");
        Object[] registered = next("Registered");
        assertEquals(201, registered[2]);
        assertEquals("install-5", new JSONObject((String) registered[1]).getString("dnaId"));
    }

    @Test
    public void consentCheckSendsTheInstallIdFromAgeSignals() throws Exception {
        PrivacyCore core = new PrivacyCore(activity, listener, false);
        BlockingQueue<Object[]> signals = new LinkedBlockingQueue<>();
        new PlayAgeSignalsFacade(activity, true, 0, 18, 99).RequestPlayAgeSignals((lower, upper, id, status) -> signals.add(new Object[] {id}));
        String installId = (String) waitFor(signals)[0];
        core.RequestRegisterAccount(7, SECRET, "app-1", installId);
        next("Registered");

        core.RequestConsentCheck("");
        Object[] checked = next("ConsentChecked");
        assertEquals(200, checked[2]);
        JSONObject reply = new JSONObject((String) checked[1]);
        assertEquals(installId, reply.getString("installId"));
        assertTrue(reply.getBoolean("registered"));
    }

    @Test
    public void ageSignalsComeFromTheFakeInTestModeAndTheLibraryErrorOtherwise() throws Exception {
        BlockingQueue<Object[]> signals = new LinkedBlockingQueue<>();
        PlayAgeSignalsFacade fake = new PlayAgeSignalsFacade(activity, true, 1, 13, 15);
        assertTrue(fake.IsPlayAgeSignalsAvailable());
        fake.RequestPlayAgeSignals((lower, upper, id, status) -> signals.add(new Object[] {lower, upper, id, status}));
        Object[] faked = waitFor(signals);
        assertEquals(13, faked[0]);
        assertEquals(15, faked[1]);
        assertEquals(1, faked[3]);
        assertEquals(faked[2], store().getString("GoogleInstallId", ""));

        new PlayAgeSignalsFacade(activity, false, 0, 0, 0)
                .RequestPlayAgeSignals((lower, upper, id, status) -> signals.add(new Object[] {lower, upper, id, status}));
        Object[] real = waitFor(signals);
        assertArrayEquals(new Object[] {-1, -1, null, AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND}, real);
    }

    @Test
    public void unknownTerritoryAndMissingTranslationsFallBack() throws Exception {
        PrivacyCore core = start("", "ZZ", true);
        assertEquals("WW", core.GetUserRegulation());
        core.SetUserAge(12);
        assertFalse(core.GetIsAnalyticsAllowed());
        assertEquals(12, core.GetAgeTo());

        assertEquals("Quel âge avez-vous ?", core.GetTranslation("fr", "", "AgeGateTitle"));
        assertEquals("Your privacy choices", core.GetTranslation("fr", "CA", "ConsentTitle"));
        assertEquals("How old are you?", core.GetTranslation("de", "AT", "AgeGateTitle"));
        assertEquals("", core.GetTranslation("en", "US", "NoSuchText"));
    }

    @Test
    public void anAgeOutsideEveryGroupAllowsNothing() throws Exception {
        PrivacyCore core = start("", "FR", true);
        core.SetUserAge(120);

        assertFalse(core.GetIsConsent());
        assertFalse(core.GetIsAnalyticsAllowed());
        assertFalse(core.GetIsChangeAllowed());
        assertEquals(0, core.GetAgeFrom());
        assertEquals(0, core.GetAgeTo());
        assertArrayEquals(new String[0], core.GetFeaturesAllowed());
        assertArrayEquals(new String[0], core.GetAnalyticsRules());
    }

    @Test
    public void malformedRulesLoadNothing() throws Exception {
        store().edit().putString("PrivacyRules", "{\"Version\": 3, \"LegalUrls\": [").commit();
        PrivacyCore core = start(PrivacyRoutes.product, "FR", false);
        core.SetUserAge(30);

        assertEquals("", core.GetLegalUrl("PrivacyPolicyUrl"));
        assertEquals("WW", core.GetUserRegulation());
        assertFalse(core.GetIsMarketingAllowed());
        assertEquals(0, core.GetAppTrackingTransparencyTrigger());
        core.SetPrivacyFlowCompleted(true);
        assertEquals(-1, store().getInt("LegalRulesVersion", 0));
    }

    @Test
    public void resetClearsTheWholeState() throws Exception {
        PrivacyCore core = start(PrivacyRoutes.product, "", false);
        core.SetUserAge(20);
        core.SetCheckboxStatus(1, 1);
        core.SetPrivacyFlowCompleted(true);

        core.SetPrivacyFlowCompleted(false);
        assertEquals(1, store().getAll().size());
        assertFalse(core.GetPrivacyFlowCompleted());
        assertFalse(core.GetAgeGateCompleted());
        assertEquals(-1, core.GetCheckboxStatus(1));
        assertEquals("", core.GetUserRegion());

        PrivacyRoutes.zone = "IT";
        core.Initialize(PrivacyRoutes.product, "", 5, "", "", false);
        assertEquals("IT", next("Initialized")[1]);
    }

    private static Object[] waitFor(BlockingQueue<Object[]> queue) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Object[] item = queue.poll(100, TimeUnit.MILLISECONDS);
            if (item != null) return item;
        }
        throw new AssertionError("no age signals");
    }
}
