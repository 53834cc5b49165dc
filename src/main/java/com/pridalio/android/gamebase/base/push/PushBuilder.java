/*
 * Turns the fields a caller sets into an Android Notification on the gamebase_push channel. The
 * caller takes the shared instance from getInstance, calls clearInputContent, assigns the public
 * fields and the optional tap intent, then calls build. initializeNotificationChannel creates the
 * channel that build names. build passes each field through a helper that falls back to a default:
 * unparsable colors are logged and dropped, missing icons and sounds fall back to app or system
 * ones, and images that fail to load are skipped. Every caller of getInstance shares the same
 * fields, so one push must be built before the next one clears them.
 */
package com.pridalio.android.gamebase.base.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.pridalio.android.gamebase.base.log.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Builds the push notification from the fields that the listener fills in. There is one builder
 * for the app, and clearInputContent resets it before each push.
 */
public class PushBuilder {
    private static final String TAG = PushBuilder.class.getSimpleName();
    /**
     * Used both when the channel is created and in build, so build posts to the channel that
     * initializeNotificationChannel made.
     */
    private static final String CHANNEL_ID = "gamebase_push";

    private static PushBuilder sInstance;

    /**
     * Set directly by the caller between clearInputContent and build. Null or empty in any of them
     * leaves that part of the notification at its default.
     */
    public String mTitle;
    public String mMessage;
    public String mSoundFilename;
    public String mTitleColor;
    public String mMessageColor;
    public String mBackgoundColor;
    public String mLargeIcon_url;
    public String mSmall_icon_label;
    public String mSmall_icon_name;
    public String mBig_picture_url;
    public String mNotificationPriority;

    private final Context mContext;
    private Intent mNotificationIntent;

    private PushBuilder(Context context) {
        // Keeps the application context, not the caller's, because the single instance outlives
        // any activity that first asked for it.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later callers get the same instance, and their
     * argument is ignored.
     */
    public static synchronized PushBuilder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushBuilder(context);
        }
        return sInstance;
    }

    /**
     * Creates the channel that build() posts to, named by the app's name. Creating it again only
     * updates its name.
     */
    public static void initializeNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                PushUtil.getAppName(context), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Also drops the tap intent, so a push that sets none gives a notification that opens nothing
     * when tapped.
     */
    public void clearInputContent() {
        mTitle = null;
        mMessage = null;
        mSoundFilename = null;
        mTitleColor = null;
        mMessageColor = null;
        mBackgoundColor = null;
        mLargeIcon_url = null;
        mSmall_icon_label = null;
        mSmall_icon_name = null;
        mBig_picture_url = null;
        mNotificationPriority = null;
        mNotificationIntent = null;
    }

    public void setNotificationIntent(Intent intent) {
        mNotificationIntent = intent;
    }

    public Notification build() {
        // Title and text come back as spans when a valid color is set, else as plain strings.
        // Auto-cancel removes the notification once it is tapped.
        Notification.Builder builder = new Notification.Builder(mContext, CHANNEL_ID)
                .setContentTitle(colored(mTitle, mTitleColor))
                .setContentText(colored(mMessage, mMessageColor))
                .setSmallIcon(getSmallIcon())
                .setSubText(mSmall_icon_label)
                .setAutoCancel(true);

        if (mNotificationIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in extras
            // share one PendingIntent, whose extras are replaced by the newest push's.
            // FLAG_IMMUTABLE keeps whoever fires it from changing it.
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, mNotificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Integer backgroundColor = parseColor(mBackgoundColor);
        if (backgroundColor != null) {
            // setColor alone only tints the accents; setColorized asks for the whole background in
            // that color.
            builder.setColor(backgroundColor).setColorized(true);
        }

        // Each image is downloaded inside build, so build blocks until both fetches finish or
        // fail.
        Bitmap largeIcon = loadBitmap(mLargeIcon_url);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Bitmap bigPicture = loadBitmap(mBig_picture_url);
        if (bigPicture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(bigPicture));
        }

        builder.setSound(getSound());

        try {
            // Null, empty or non-numeric text throws NumberFormatException. Numbers outside
            // PRIORITY_MIN to PRIORITY_MAX (-2 to 2) are dropped, so "5" keeps the default while
            // "2" gives PRIORITY_MAX.
            int priority = Integer.parseInt(mNotificationPriority);
            if (priority >= Notification.PRIORITY_MIN && priority <= Notification.PRIORITY_MAX) {
                builder.setPriority(priority);
            }
        } catch (NumberFormatException e) {
            // Text that is not a number keeps the default priority.
        }
        return builder.build();
    }

    /**
     * The drawable named by mSmall_icon_name, else the app's icon, else the system's app icon.
     */
    private int getSmallIcon() {
        // getIdentifier returns 0 when no drawable has that name, which moves on to the next
        // fallback. An application info with no icon also gives 0.
        int icon = 0;
        if (!TextUtils.isEmpty(mSmall_icon_name)) {
            icon = mContext.getResources().getIdentifier(mSmall_icon_name, "drawable", mContext.getPackageName());
        }
        if (icon == 0) {
            icon = mContext.getApplicationInfo().icon;
        }
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    /**
     * "default" is the default sound; any other name is a raw resource of the app, with the
     * default sound where the app has none.
     */
    private Uri getSound() {
        int sound = 0;
        // Example: "beep" looks up R.raw.beep. "default", an empty name or a name with no raw
        // resource all give the notification ringtone.
        if (!TextUtils.isEmpty(mSoundFilename) && !"default".equals(mSoundFilename)) {
            sound = mContext.getResources().getIdentifier(mSoundFilename, "raw", mContext.getPackageName());
        }
        if (sound == 0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // Refers to the raw resource by its numeric id under the app's package.
        return Uri.parse("android.resource://" + mContext.getPackageName() + "/" + sound);
    }

    private static Integer parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            // Accepts forms such as #RRGGBB, #AARRGGBB and names like red. Example: "#FF0000"
            // gives opaque red. Anything else throws IllegalArgumentException, which becomes null
            // here.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "Unknown color : " + color);
            return null;
        }
    }

    private static CharSequence colored(String text, String color) {
        Integer parsed = parseColor(color);
        // With no text or no usable color, the plain String is returned and the system's text
        // color applies.
        if (text == null || parsed == null) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(parsed), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Loads the image at the url, or returns null, logged, when it can't be loaded.
     */
    private static Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // try-with-resources closes the stream on every path. Bad URLs, network errors and network
        // use the platform forbids on the calling thread are all caught here and logged.
        try (InputStream stream = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // decodeStream returns null rather than throwing for data that is not an image.
            if (bitmap == null) {
                Logger.w(TAG, "Not an image : " + url);
            }
            return bitmap;
        } catch (Exception e) {
            Logger.w(TAG, "Image not loaded : " + url + " " + e.getMessage());
            return null;
        }
    }
}
