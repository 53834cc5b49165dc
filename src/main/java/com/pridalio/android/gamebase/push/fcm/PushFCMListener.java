/*
 * Receives FCM messages, turns their data payload into a system notification and reports receipt
 * to PushAnalytics. onMessageReceived passes a non-empty data map to onNotification.
 * onNotification reads the display fields through getString, copies the non-empty entries into a
 * Bundle and builds a launch Intent for the app's own package. When PushAnalytics is initialized,
 * the intent is wrapped for the opened event and onReceived is posted to the main thread. No
 * notification is shown while the app is in the foreground with the screen on. Otherwise the
 * PushBuilder instance is filled and posted under one fixed notification id.
 */
package com.pridalio.android.gamebase.push.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.push.PushBuilder;
import com.pridalio.android.gamebase.base.push.PushUtil;
import com.pridalio.android.pushsdk.PushAnalytics;
import com.pridalio.android.pushsdk.PushSdk;

import java.util.Map;

public class PushFCMListener extends PushSdk.FcmListener {

    private static final String TAG = PushFCMListener.class.getSimpleName();

    private static final String KEY_TITLE_COLOR = "gamebase_push_title_color";
    private static final String KEY_BODY_COLOR = "gamebase_push_body_color";
    private static final String KEY_BG_COLOR = "gamebase_push_bg_color";
    private static final String KEY_ICON_URL = "gamebase_push_icon_url";
    private static final String KEY_BIG_PICTURE_URL = "gamebase_push_big_picture_url";
    private static final String KEY_MINI_ICON_LABEL = "gamebase_push_mini_icon_label";
    private static final String KEY_MINI_ICON_NAME = "gamebase_push_mini_icon_name";
    private static final String KEY_NOTIFICATION_PRIORITY = "gamebase_push_notification_priority";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Returns defaultVal when the value is missing or empty. A missing key is also written back
     * into data with defaultVal, even when that is null, so the caller's map changes. An empty
     * value that is present is left as it is. For example, with no "title" entry the app name is
     * returned and data gains title=appName, which later reaches the Bundle.
     */
    private static String getString(String key, String defaultVal, Map<String, String> data) {
        String value = data.get(key);

        String result;
        if (value == null) {
            result = defaultVal;
            data.put(key, defaultVal);
        } else {
            result = TextUtils.isEmpty(value) ? defaultVal : value;
        }
        return result;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "onMessageReceived()" + remoteMessage.toString());
        Logger.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.d(TAG, "Message data payload: " + remoteMessage.getData());    // 이것이 payLoad

            // Only the data payload drives the notification. The notification payload below is
            // only logged.
            onNotification(remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());    //이것이 Notification 음
        }
    }

    protected void onNotification(final Map<String, String> data) {
        Logger.d(TAG, "onNotification : data : " + data);

        String title;
        String body;
        String titleColor;
        String bodyColor;
        String bgColor;
        String icon_url;
        String mini_icon_label;
        String mini_icon_name;
        String big_picture_url;
        String notificationPriority;

        String soundFileName = null;

        Logger.i(TAG, "FCM_TYPE");
        // body is read first and "content" is used only when body is empty. A missing body is
        // stored as "" and later skipped when the Bundle is built.
        body = getString("body", "", data);
        title = getString("title", PushUtil.getAppName(this), data);
        if (TextUtils.isEmpty(body)) {
            body = getString("content", "", data);
        }
        // With null defaults, absent keys are stored as null entries. Those entries are left out
        // of the Bundle and never assigned to the builder.
        titleColor = getString(KEY_TITLE_COLOR, null, data);
        bodyColor = getString(KEY_BODY_COLOR, null, data);
        bgColor = getString(KEY_BG_COLOR, null, data);
        icon_url = getString(KEY_ICON_URL, null, data);
        mini_icon_label = getString(KEY_MINI_ICON_LABEL, null, data);
        mini_icon_name = getString(KEY_MINI_ICON_NAME, null, data);
        big_picture_url = getString(KEY_BIG_PICTURE_URL, null, data);
        notificationPriority = getString(KEY_NOTIFICATION_PRIORITY, null, data);

        try {
            soundFileName = getString("sound", "", data);
        } catch (Exception e) {
        } finally {
            // default sound setting
            if (TextUtils.isEmpty(soundFileName)) {
                soundFileName = "default";
                data.put("sound", soundFileName);
            }

            Logger.i(TAG, "sound File name : " + soundFileName);
        }

        final Bundle bundle = new Bundle();
        try {
            for (String key : data.keySet()) {
                // Skips empty keys and values, including the null and "" entries that getString
                // inserted.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(data.get(key))) {
                    continue;
                }
                bundle.putString(key, data.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "Unexpected exception : " + e.getMessage());
        }

        Intent notificationIntent = new Intent(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        // The analytics step runs before the foreground check, so onReceived is reported even when
        // no notification is shown.
        if (PushAnalytics.isInitialize(PushFCMListener.this)) {
            notificationIntent = PushAnalytics.newIntentForOpenedEvent(notificationIntent, bundle);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.v(TAG, "PushAnalytics.onReceived(" + bundle.toString() + ")");
                    PushAnalytics.onReceived(PushFCMListener.this, bundle);
                }
            });
        } else {
            Logger.w(TAG, "PushAnalytics is not initialized");
        }

        // When the app is visible on a lit screen, the method stops here, after the analytics
        // report but before any notification is built.
        if (PushUtil.isForeground(this) && PushUtil.isScreenOn(this)) {
            return;
        }

        Logger.d(TAG, "Set NotificationManager.");

        PushBuilder.initializeNotificationChannel(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationIntent != null) {

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            PushBuilder builder = PushBuilder.getInstance(this);
            // The builder comes from getInstance and is reused across messages, and
            // clearInputContent is called before any field is assigned.
            builder.clearInputContent();
            builder.setNotificationIntent(notificationIntent);
            builder.mTitle = title;
            builder.mMessage = body;
            try {
                // Strips the text from the first dot onward, so "alert.mp3" becomes "alert". A
                // name with no dot, such as "default", gives indexOf -1, which makes substring
                // throw, and the catch then keeps the whole name.
                builder.mSoundFilename = soundFileName.substring(0, soundFileName.indexOf("."));
            } catch (Exception e) {
                builder.mSoundFilename = soundFileName;
            }

            // Each optional field overrides the builder only when the payload supplied a non-empty
            // value.
            if (!TextUtils.isEmpty(titleColor)) builder.mTitleColor = titleColor;
            if (!TextUtils.isEmpty(bodyColor)) builder.mMessageColor = bodyColor;
            if (!TextUtils.isEmpty(bgColor)) builder.mBackgoundColor = bgColor;
            if (!TextUtils.isEmpty(icon_url)) builder.mLargeIcon_url = icon_url;
            if (!TextUtils.isEmpty(mini_icon_label)) builder.mSmall_icon_label = mini_icon_label;
            if (!TextUtils.isEmpty(mini_icon_name)) builder.mSmall_icon_name = mini_icon_name;
            if (!TextUtils.isEmpty(big_picture_url)) builder.mBig_picture_url = big_picture_url;
            if (!TextUtils.isEmpty(notificationPriority)) {
                builder.mNotificationPriority = notificationPriority;
            }

            //gcm에서는 Id를 동일 해야 푸쉬가 덮어 씌워 진다.
            notificationManager.cancel(NOTIFICATION_ID);
            Logger.d(TAG, "start Notification");
            final Notification notification = builder.build();
            Logger.d(TAG, "end  Notification");
            // Because the earlier cancel and this notify use the same id 1, at most one
            // notification from this listener is shown at a time.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
