/*
 * Runs the plug-in through its life under Robolectric, printing each result. It calls init, then
 * registerPush and queryPush with a valid and then an empty app key, then delivers a data push to
 * the FCM service with the screen off. Its static helpers build the settings map, install a
 * launcher activity, start the service the manifest registers and read the posted notification,
 * and both test classes reuse them. Callbacks and notifications appear only after the main looper
 * is idled, so each step idles before results are read.
 */
package com.pridalio.android.gamebase.push.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.base.push.Pushable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the SDK core, Firebase and the device around the plug-in and prints what each
 * call gives. Run it with mvn test -Dtest=PushFCMExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFCMExample {
    @Test
    public void run() throws Exception {
        // Sends Log output to standard output, so the adapter's and analytics' lines appear beside
        // the printed results.
        ShadowLog.stream = System.out;

        // The SDK core loads the plug-in and calls it.
        Pushable pushable = new PushFCMAdapter();
        pushable.init();
        Map<String, Object> settings = settings("example-app-key", "player-1");
        // The same map serves both passes, so only appKey differs, and the second pass takes the
        // error path.
        for (String appKey : new String[] {"example-app-key", ""}) {
            settings.put("appKey", appKey);
            pushable.registerPush(settings, new Pushable.PushCallback() {
                @Override
                public void onSuccess() {
                    System.out.println("registerPush: registered");
                }

                @Override
                public void onError(GamebaseException exception) {
                    System.out.println("registerPush: error " + exception.getCode() + " " + exception.getMessage());
                }
            });
            // queryPush is called without waiting for registerPush's callback. In the empty-key
            // pass both calls report the app key error.
            pushable.queryPush(settings, new Pushable.PushConfigurationCallback() {
                @Override
                public void onSuccess(PushConfiguration configuration) {
                    System.out.println("queryPush: pushEnabled=" + configuration.isPushEnabled()
                            + " adAgreement=" + configuration.isAdAgreement()
                            + " adAgreementNight=" + configuration.isAdAgreementNight());
                }

                @Override
                public void onError(GamebaseException exception) {
                    System.out.println("queryPush: error " + exception.getCode() + " " + exception.getMessage());
                }
            });
            // Runs the callbacks the adapter posted to the main thread in this pass before the
            // next pass starts.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The device has the game installed and its screen off; Firebase delivers a push.
        giveLauncher();
        Context context = RuntimeEnvironment.getApplication();
        // With the screen on and the app in the foreground, the push would be reported but not
        // shown, so the screen is turned off.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        // Only a data payload is sent. title and body are data keys that the listener turns into
        // the notification's title and text.
        startListener().onMessageReceived(new RemoteMessage.Builder("example@fcm.googleapis.com")
                .addData("title", "Daily reward").addData("body", "Your reward is waiting.").build());
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The map that the SDK core hands to registerPush and queryPush. */
    static Map<String, Object> settings(String appKey, String uid) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("appKey", appKey);
        // A real activity, created and resumed by Robolectric, because a null one is rejected with
        // "Activity is null".
        settings.put("activity", Robolectric.buildActivity(Activity.class).setup().get());
        settings.put("pushType", "FCM");
        settings.put("uid", uid);
        // True, false and true, so a query can tell the three agreements apart.
        settings.put("isNotificationAgreement", true);
        settings.put("isAdAgreement", false);
        settings.put("isNightAdAgreement", true);
        settings.put("analytics_url", "http://localhost/analytics");
        return settings;
    }

    /** Installs the game's launcher activity, which the notification opens. */
    static void giveLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = context.getPackageName();
        launcher.activityInfo.name = "GameActivity";
        // Registered under the intent a launcher lookup for this package uses (ACTION_MAIN,
        // CATEGORY_LAUNCHER, limited to the package), so a lookup with an equal intent finds
        // GameActivity.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), launcher);
    }

    /** Starts the service that the manifest registers for FCM's messages, as Firebase does. */
    static FirebaseMessagingService startListener() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Finds the service through the manifest's MESSAGING_EVENT filter instead of naming a
        // class, so the test runs whichever class the manifest registers.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        Class<? extends FirebaseMessagingService> listener =
                Class.forName(services.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        // create() runs onCreate, as the system does before it delivers a message.
        return Robolectric.buildService(listener).create().get();
    }

    /** The notification that the NotificationManager holds under the plug-in's id. */
    static Notification notification() {
        Context context = RuntimeEnvironment.getApplication();
        // Id 1 is where the tests expect the listener to post. The result is null when nothing is
        // posted under it.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }
}
