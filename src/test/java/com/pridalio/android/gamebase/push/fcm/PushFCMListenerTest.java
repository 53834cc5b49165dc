/*
 * Delivers pushes to the manifest's FCM service through PushFCMExample's helpers. It checks the
 * notification the NotificationManager then holds and what analytics logs. Each test starts with
 * the launcher installed and the screen off. Tests that check the analytics log first register
 * through the adapter. receive idles the main looper after delivery, so the asserts see work the
 * listener posted.
 */
package com.pridalio.android.gamebase.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.firebase.messaging.RemoteMessage;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.push.PushBuilder;
import com.pridalio.android.gamebase.base.push.Pushable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushFCMListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's record of posted notifications, used here for counts.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void screenOffWithGameInstalled() {
        // Runs before each test, so a push is shown unless the test turns the screen back on.
        PushFCMExample.giveLauncher();
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
    }

    /** Delivers a push with the data payload given as key and value pairs, as Firebase does. */
    private void receive(String... data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("test@fcm.googleapis.com");
        // data alternates key and value. An odd count throws ArrayIndexOutOfBoundsException when
        // the last key looks for its value.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // startListener builds a new service for each push, so anything shared between pushes,
        // such as the single PushBuilder, lives outside the service.
        PushFCMExample.startListener().onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void registerAnalytics() {
        // The callbacks are ignored. The call is made only to set up analytics, which the adapter
        // test shows happens before registerPush returns.
        new PushFCMAdapter().registerPush(PushFCMExample.settings("key", "listener"), new Pushable.PushCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(GamebaseException exception) {
            }
        });
    }

    private static String text(Notification notification, String extra) {
        // String.valueOf turns a missing extra into the text "null", so a failed assert shows that
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(extra));
    }

    @Test
    public void pushReportsReceivedAndShowsNotification() throws Exception {
        registerAnalytics();
        receive("title", "Reward", "body", "Come back");
        Notification notification = PushFCMExample.notification();
        assertEquals("Reward", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Come back", text(notification, Notification.EXTRA_TEXT));
        // build sets a content intent only when it was handed one, so this shows the listener gave
        // PushBuilder a tap intent.
        assertNotNull(notification.contentIntent);
        // The analytics log line includes the received bundle, so the pushed title appears in it.
        assertTrue(ShadowLog.getLogsForTag("PushAnalytics").toString().contains("title=Reward"));
    }

    @Test
    public void missingTitleIsAppNameAndMissingBodyFallsBackToContent() throws Exception {
        receive("content", "From content");
        Notification notification = PushFCMExample.notification();
        // With no title key the app's label becomes the title, and with no body key the content
        // key's value becomes the text.
        assertEquals(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                text(notification, Notification.EXTRA_TITLE));
        assertEquals("From content", text(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void foregroundWithScreenOnReportsButShowsNothing() throws Exception {
        registerAnalytics();
        // With the screen on, the listener reports the push but posts nothing. The before-method
        // turned the screen off for the other tests.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
        receive("title", "Quiet");
        assertEquals(0, notifications.size());
        assertTrue(ShadowLog.getLogsForTag("PushAnalytics").toString().contains("title=Quiet"));
    }

    @Test
    public void secondPushReplacesTheFirst() throws Exception {
        receive("title", "First");
        receive("title", "Second");
        // Two pushes leave one notification, so both are posted under the same id and the second
        // replaces the first.
        assertEquals(1, notifications.size());
        assertEquals("Second", text(PushFCMExample.notification(), Notification.EXTRA_TITLE));
    }

    @Test
    public void messageWithoutDataShowsNothing() throws Exception {
        // An empty data map posts nothing, not even a notification with the app's name as its
        // title.
        receive();
        assertEquals(0, notifications.size());
    }

    @Test
    public void builderAppliesColoursPrioritySoundAndClearsThemForTheNextPush() throws Exception {
        // Priority "2" is within -2 to 2 and equals PRIORITY_MAX, so it is kept.
        receive("title", "Red", "gamebase_push_title_color", "#FF0000", "gamebase_push_bg_color", "#0000FF",
                "gamebase_push_notification_priority", "2", "sound", "beep.mp3");
        Notification notification = PushFCMExample.notification();
        Spanned title = (Spanned) notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        assertEquals(Color.RED, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Color.BLUE, notification.color);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_COLORIZED));
        assertEquals(Notification.PRIORITY_MAX, notification.priority);
        // The builder received "beep": the listener drops the ".mp3" extension before PushBuilder
        // looks up the raw resource.
        assertEquals("beep", PushBuilder.getInstance(context).mSoundFilename);

        // Priority "5" is out of range and falls back to the default. Sending no colors shows
        // whether clearInputContent wiped the first push's values.
        receive("title", "Plain", "gamebase_push_notification_priority", "5");
        notification = PushFCMExample.notification();
        assertFalse(notification.extras.getCharSequence(Notification.EXTRA_TITLE) instanceof Spanned);
        // COLOR_DEFAULT, which is 0, means no color was set, so the first push's blue did not
        // carry over.
        assertEquals(Notification.COLOR_DEFAULT, notification.color);
        assertEquals(Notification.PRIORITY_DEFAULT, notification.priority);
        // With no sound key the listener sets "default" rather than null, and getSound maps that
        // to the notification ringtone.
        assertEquals("default", PushBuilder.getInstance(context).mSoundFilename);
    }
}
