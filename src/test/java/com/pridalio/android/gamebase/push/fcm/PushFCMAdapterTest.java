/*
 * Checks PushFCMAdapter through the Pushable contract under Robolectric, with Result taking the
 * SDK core's place. The register and query helpers call the adapter, then run the main looper's
 * queued tasks, so callbacks the adapter posts to the main thread have arrived before the asserts.
 * The bad-settings test calls the adapter without idling, so those errors must be reported before
 * the call returns. Settings come from PushFCMExample.settings, with one key changed at a time to
 * reach each error path.
 */
package com.pridalio.android.gamebase.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.base.push.Pushable;
import com.pridalio.android.pushsdk.PushAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushFCMAdapterTest {
    /** Keeps what the adapter reports, as the SDK core would receive it. */
    private static class Result implements Pushable.PushCallback, Pushable.PushConfigurationCallback {
        /**
         * Counts successes so that a callback fired twice is caught. configuration and error keep
         * only the latest report.
         */
        int successes;
        PushConfiguration configuration;
        GamebaseException error;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onSuccess(PushConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public void onError(GamebaseException exception) {
            error = exception;
        }
    }

    /**
     * JUnit creates the test class anew for each test method, so each test gets its own adapter.
     */
    private final Pushable pushable = new PushFCMAdapter();

    private Result register(Map<String, Object> settings) {
        Result result = new Result();
        pushable.registerPush(settings, result);
        // Without idling, callbacks posted to the main looper would not have run yet, and result
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private Result query(Map<String, Object> settings) {
        Result result = new Result();
        pushable.queryPush(settings, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void initLogsBothVersions() {
        pushable.init();
        String log = ShadowLog.getLogsForTag("PushFCMAdapter").toString();
        assertTrue(log, log.contains("Push FCM Adapter Version: 1.7.0"));
        assertTrue(log, log.contains("Push SDK Version: 1.0.0-stand-in"));
    }

    @Test
    public void registerSetsUpAnalyticsAndSucceedsOnTheMainThread() {
        Result result = new Result();
        pushable.registerPush(PushFCMExample.settings("key", "register"), result);
        // Zero successes right after the call show that onSuccess is posted rather than called
        // inline, while analytics is already set up before the call returns.
        assertEquals(0, result.successes);
        assertTrue(PushAnalytics.isInitialize(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.successes);
        assertNull(result.error);
    }

    @Test
    public void queryReturnsRegisteredValuesAndFalseForMissingKeys() {
        Map<String, Object> settings = PushFCMExample.settings("key", "query");
        register(settings);
        // The query must give back what register stored: true, false and true for the
        // notification, ad and night ad agreements in the example settings.
        PushConfiguration configuration = query(settings).configuration;
        assertTrue(configuration.isPushEnabled());
        assertFalse(configuration.isAdAgreement());
        assertTrue(configuration.isAdAgreementNight());

        // A uid with nothing registered under it gets all three flags false, not an error.
        settings.put("uid", "never-registered");
        configuration = query(settings).configuration;
        assertFalse(configuration.isPushEnabled() || configuration.isAdAgreement() || configuration.isAdAgreementNight());
    }

    @Test
    public void queryReportsCode4ForANonBooleanValue() {
        Map<String, Object> settings = PushFCMExample.settings("key", "non-boolean");
        // A String stands where a Boolean is expected, and the query that reads it back must
        // report code 4.
        settings.put("isAdAgreement", "yes");
        register(settings);
        assertEquals(4, query(settings).error.getCode());
    }

    @Test
    public void badSettingsReportCode3BeforeReturning() {
        // Each row gives the key to override, its value and the message both calls must give. A
        // null value leaves the key present with a null value. The "GCM" and "gcm" rows require
        // the push type to be matched regardless of case.
        String[][] cases = {
                {"appKey", "", "AppKey is empty"},
                {"activity", null, "Activity is null"},
                {"pushType", null, "PushType is empty"},
                {"pushType", "GCM", "SenderId is empty"},
                {"pushType", "gcm", "SenderId is empty"},
                {"pushType", "TENCENT", "AccessId is empty"},
                {"isNotificationAgreement", null, "AgreeNotification is null"},
                {"isAdAgreement", null, "AdAgreement is null"},
                {"isNightAdAgreement", null, "NightAdAgreement is null"},
        };
        for (String[] c : cases) {
            Map<String, Object> settings = PushFCMExample.settings("key", "bad");
            settings.put(c[0], c[1]);
            // Neither call is followed by idling, so each error must be delivered before the call
            // returns.
            for (boolean isQuery : new boolean[] {false, true}) {
                Result result = new Result();
                if (isQuery) {
                    pushable.queryPush(settings, result);
                } else {
                    pushable.registerPush(settings, result);
                }
                // The row's expected message also serves as the failure label, naming the case
                // that broke.
                assertEquals(c[2], 3, result.error.getCode());
                assertEquals(c[2], result.error.getMessage());
            }
        }

        Result result = new Result();
        // A null map must be rejected with its own message, not a NullPointerException.
        pushable.registerPush(null, result);
        assertEquals("Settings are null", result.error.getMessage());
        Map<String, Object> tencent = PushFCMExample.settings("key", "bad");
        tencent.put("pushType", "TENCENT");
        tencent.put("accessId", "id");
        // A TENCENT type with accessId present moves the check on to accessKey.
        assertEquals("AccessKey is empty", register(tencent).error.getMessage());

        Map<String, Object> settings = PushFCMExample.settings("key", "gcm");
        settings.put("pushType", "GCM");
        settings.put("senderId", "sender");
        // GCM with a senderId passes the checks and registers.
        assertEquals(1, register(settings).successes);
    }

    @Test
    public void sdkRefusalBecomesCode5101WithTheSdkCodeAsCause() {
        // An empty uid gets through the adapter's own checks and is refused by the push SDK. The
        // adapter must report 5101, name the SDK error in the message and keep the SDK's code 5 on
        // the cause.
        Map<String, Object> settings = PushFCMExample.settings("key", "");
        for (Result result : new Result[] {register(settings), query(settings)}) {
            assertEquals(5101, result.error.getCode());
            assertTrue(result.error.getMessage().contains("ERROR_INVALID_PARAMETERS"));
            assertEquals(5, ((GamebaseException) result.error.getCause()).getCode());
        }
    }
}
