/*
 * Tests, under Robolectric, what FirebaseAnalyticsManager hands to FirebaseAnalytics, by reading
 * back the lines FirebaseAnalytics logs for each setUserId and logEvent call. The manager is one
 * shared INSTANCE, so each test starts by clearing its static firebaseAnalytics field. Most tests
 * then call initialize(), so the first line received is always setUserId and the events follow in
 * call order. The tests check the hashed user id, how event names are rewritten, property types
 * and cutting, empty and broken input, and that nothing is sent before initialization.
 */
package com.renratia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsManagerTest {
    private final FirebaseAnalyticsManager manager = FirebaseAnalyticsManager.INSTANCE;

    @Before
    public void notInitialized() throws Exception {
        // The field is static, so set(null, null) clears it for the shared INSTANCE; otherwise a
        // test run earlier would leave the manager initialized and
        // beforeInitializationNothingIsSent would see events.
        Field analytics = FirebaseAnalyticsManager.class.getDeclaredField("firebaseAnalytics");
        analytics.setAccessible(true);
        analytics.set(null, null);
    }

    private void initialize() {
        // The expected user id in the first test is the SHA-256 hex of this exact Android ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        manager.initializeFirebaseAnalytics(RuntimeEnvironment.getApplication());
    }

    /** What reached the Firebase stand-in, oldest first. */
    private static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalyticsStandIn")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void userIdIsTheHashOfTheDeviceIdAndEventNamesAreMadeValid() throws Exception {
        initialize();
        manager.trackEvent("level up-2");
        manager.trackEvent("2nd try");
        manager.trackEvent("a_very_long_event_name_that_goes_past_forty_characters");

        // Computes that hash here: each byte is formatted with %02x, keeping leading zeros, so the
        // id is 64 lowercase hex characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("a1b2c3d4".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        List<String> received = received();
        assertEquals("setUserId " + hex, received.get(0));
        // "level up-2" should become "level_up_2", with the space and hyphen turned into
        // underscores.
        assertEquals("logEvent level_up_2", received.get(1));
        // "2nd try" should lose its leading digit and become "nd_try".
        assertEquals("logEvent nd_try", received.get(2));
        // The 55-character name should be cut to its first 40 characters, ending in "_fo".
        assertEquals("logEvent a_very_long_event_name_that_goes_past_fo", received.get(3));
    }

    @Test
    public void jsonPropertiesAreSentWithTheirTypesAndLongStringsCut() {
        initialize();
        String longText = new String(new char[150]).replace('\0', 'x');
        manager.trackEventWithProperties("shop", "{\"item\":\"" + longText + "\",\"count\":3,\"price\":1.5,\"gift\":true}");

        // Index 1, since index 0 is the setUserId line written by initialize().
        String event = received().get(1);
        assertTrue(event.startsWith("logEvent shop "));
        // The 150-character value should arrive cut to its first 100 characters.
        assertTrue(event.contains(" item=" + longText.substring(0, 100) + " (String)"));
        // JSON numbers should keep their type, with 3 as Long and 1.5 as Double, while the boolean
        // should arrive as the String "true".
        assertTrue(event.contains(" count=3 (Long)"));
        assertTrue(event.contains(" price=1.5 (Double)"));
        assertTrue(event.contains(" gift=true (String)"));
    }

    @Test
    public void blankEmptyAndMalformedProperties() throws JSONException {
        initialize();
        manager.trackEventWithProperties("blank", "  ");
        manager.trackEventWithPropertiesJSONObject("empty_object", new JSONObject());
        manager.trackEventWithBundle("empty_bundle", new Bundle());
        Bundle bundle = new Bundle();
        bundle.putString("mode", "solo");
        manager.trackEventWithBundle("bundle", bundle);
        manager.trackEventWithProperties("broken", "{\"item\":");

        List<String> received = received();
        assertEquals("logEvent blank", received.get(1));
        assertEquals("logEvent empty_object", received.get(2));
        assertEquals("logEvent empty_bundle", received.get(3));
        assertEquals("logEvent bundle mode=solo (String)", received.get(4));
        // There are five lines: setUserId and four events. The broken JSON should send no event
        // and should only log an error under the manager's TAG.
        assertEquals(5, received.size());
        ShadowLog.LogItem error = ShadowLog.getLogsForTag(FirebaseAnalyticsManager.TAG).stream()
                .filter(item -> item.type == Log.ERROR).findFirst().get();
        assertTrue(error.throwable instanceof JSONException);
    }

    @Test
    public void beforeInitializationNothingIsSent() throws JSONException {
        manager.trackEvent("early");
        manager.trackEventWithProperties("early", "{\"a\":1}");
        manager.trackEventWithPropertiesJSONObject("early", new JSONObject("{\"a\":1}"));
        manager.trackEventWithBundle("early", new Bundle());

        // Without initialize() there is no setUserId line either, so the log must be empty.
        assertTrue(received().isEmpty());
    }
}
