/*
 * Validates push settings maps and forwards push registration and query requests to PushSdk on the
 * main thread, turning its integer result codes into GamebaseException values for the caller's
 * callbacks. registerPush and queryPush follow the same path. getParameterError checks the map on
 * the calling thread, and a failure goes straight to the callback. Otherwise a Runnable posted to
 * the main Looper calls the SDK with appKey, uid and the whole map, and both the SDK call's return
 * code and its asynchronous fire callback are checked through getResultError. Only registerPush
 * initializes PushAnalytics first, and the class keeps no instance state.
 */
package com.pridalio.android.gamebase.push.fcm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.base.push.Pushable;
import com.pridalio.android.pushsdk.PushAnalytics;
import com.pridalio.android.pushsdk.PushSdk;

import java.util.Map;

public class PushFCMAdapter implements Pushable {
    /** Class log TAG */
    private static final String TAG = PushFCMAdapter.class.getSimpleName();
    /** Domain */
    private static final String DOMAIN = PushFCMAdapter.class.getCanonicalName();

    /*
    * Error Codes
    * 0 ERROR_NONE 성공
    * 1 ERROR_SYSTEM_FAIL
    * 2 ERROR_NETWORK_FAIL
    * 3 ERROR_SERVER_FAIL
    * 4 ERROR_ALREADY_IN_PROGRESS
    * 5 ERROR_INVALID_PARAMETERS
    * 6 ERROR_PERMISSION_REQUIRED
    * 7 ERROR_PARSE_JSON_FAIL
    * */
    private GamebaseException getResultError(int resultCode) {
        // A zero code means success and yields null, so callers treat null as "no error". Codes
        // 1–3 and 5–7 map to 5101, code 4 maps to 5102, and any other nonzero value maps to 5999
        // with "UNKNOWN_ERROR". For example, code 4 gives message ERROR_ALREADY_IN_PROGRESS with
        // code 5102, and code 8 gives UNKNOWN_ERROR with code 5999.
        if (resultCode != 0) {
            String errorMessage;
            int errorCode = 5101;
            switch (resultCode) {
                case 1:
                    errorMessage = "ERROR_SYSTEM_FAIL";
                    break;
                case 2:
                    errorMessage = "ERROR_NETWORK_FAIL";
                    break;
                case 3:
                    errorMessage = "ERROR_SERVER_FAIL";
                    break;
                case 4:
                    errorMessage = "ERROR_ALREADY_IN_PROGRESS";
                    errorCode = 5102;
                    break;
                case 5:
                    errorMessage = "ERROR_INVALID_PARAMETERS";
                    break;
                case 6:
                    errorMessage = "ERROR_PERMISSION_REQUIRED";
                    break;
                case 7:
                    errorMessage = "ERROR_PARSE_JSON_FAIL";
                    break;
                default:
                    errorMessage = "UNKNOWN_ERROR";
                    errorCode = 5999;
                    break;
            }

            Logger.w(TAG, "TCPush SDK Error : " + errorMessage);
            // The SDK's raw code and message are kept as the cause exception under the "TCPushSDK"
            // domain, so the original resultCode survives next to the mapped Gamebase code.
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, errorCode, errorMessage,
                    new GamebaseException("TCPushSDK", resultCode, errorMessage));
        }
        return null;
    }

    /**
     * Checks run in a fixed order and return only the first failure, always with code 3, and null
     * means every required entry passed. The appKey, pushType, senderId, accessId and accessKey
     * entries are cast to String, so a value of another type there throws ClassCastException
     * instead of returning an error.
     */
    private GamebaseException getParameterError(@NonNull Map<String, Object> settings) {
        // @NonNull is not enforced at runtime, so a null map is reported here rather than failing
        // on the first get.
        if (settings == null) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "Settings are null");
        } else if (TextUtils.isEmpty((String)settings.get("appKey"))) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "AppKey is empty");
        } else if (settings.get("activity") == null) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "Activity is null");
        }

        String pushType = (String)settings.get("pushType");
        if (TextUtils.isEmpty(pushType)) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "PushType is empty");
        }

        // The match ignores case, so "gcm" also requires senderId and "tencent" also requires
        // accessId and accessKey. Any other non-empty pushType skips these checks.
        if (pushType.equalsIgnoreCase("GCM")) {
            if (TextUtils.isEmpty((String)settings.get("senderId"))) {
                return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "SenderId is empty");
            }
        } else if (pushType.equalsIgnoreCase("TENCENT")) {
            if (TextUtils.isEmpty((String) settings.get("accessId"))) {
                return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "AccessId is empty");
            } else if (TextUtils.isEmpty((String) settings.get("accessKey"))) {
                return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "AccessKey is empty");
            }
        }

        // The three agreement entries only have to be present and non-null. Their type and value
        // are not checked.
        if (settings.get("isNotificationAgreement") == null) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "AgreeNotification is null");
        } else if (settings.get("isAdAgreement") == null) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "AdAgreement is null");
        } else if (settings.get("isNightAdAgreement") == null) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "NightAdAgreement is null");
        }

        return null;
    }

    @Override
    public void init() {
        Logger.d(TAG, "init()");

        Logger.d(TAG, "Push FCM Adapter Version: 1.7.0");
        Logger.d(TAG, "TOAST Cloud Push SDK Version: "+ PushSdk.getSdkVersion());
    }

    /**
     * Does nothing when settings or its activity entry is null. The application context, not the
     * Activity itself, is passed on. analytics_url is not checked by getParameterError and may be
     * null here.
     */
    private void initPushAnalytics(@Nullable Map<String, Object> settings) {
        Logger.d(TAG, "initPushAnalytics()");

        if (settings != null) {
            Activity activity = (Activity)settings.get("activity");
            if (activity != null) {
                String analyticsUrl = (String)settings.get("analytics_url");
                String appKey = (String)settings.get("appKey");
                Logger.v(TAG, "PushAnalytics.initialize(" + analyticsUrl + ", " + appKey + ")");
                PushAnalytics.initialize(activity.getApplicationContext(), analyticsUrl, appKey);
            }
        }
    }

    @Override
    public void registerPush(@NonNull final Map<String, Object> settings, @NonNull final PushCallback callback) {
        Logger.d(TAG, "registerPush()");

        GamebaseException exception = getParameterError(settings);
        if (exception != null) {
            callback.onError(exception);
        } else {
            // Runs synchronously on the caller's thread, before the registration Runnable is
            // queued.
            initPushAnalytics(settings);

            // A Handler on the main Looper is created for each call, so PushSdk.register always
            // runs on the main thread. Parameter errors, by contrast, reach the callback on the
            // caller's thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // uid is not validated and may be null. The full settings map is also passed
                    // on to the SDK.
                    int result = PushSdk.register((String)settings.get("appKey"), (String)settings.get("uid"), new PushSdk.OnRegister() {
                        @Override
                        public void fire(int resultCode) {
                            GamebaseException exception = getResultError(resultCode);
                            if (exception == null) {
                                Logger.d(TAG, "registerPush() succeeded.");
                                callback.onSuccess();
                            } else {
                                callback.onError(exception);
                            }
                        }
                    }, settings);

                    // register's return value is its immediate outcome. A nonzero code is reported
                    // here, separately from whatever the fire callback later reports.
                    GamebaseException exception = getResultError(result);
                    if (exception != null) {
                        callback.onError(exception);
                    }
                }
            });
        }
    }

    @Override
    public void queryPush(@NonNull final Map<String, Object> settings, @NonNull final PushConfigurationCallback callback) {
        Logger.d(TAG, "queryPush()");

        GamebaseException exception = getParameterError(settings);
        if (exception != null) {
            callback.onError(exception);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int result = PushSdk.query((String)settings.get("appKey"), (String)settings.get("uid"), new PushSdk.OnQuery() {
                        @Override
                        public void fire(
                                final int resultCode,
                                final Map<String, Object> settings) {
                            final GamebaseException exception = getResultError(resultCode);
                            if (exception == null) {
                                PushConfiguration pushConfiguration;
                                try {
                                    // A null returned map throws here, and the failure is caught
                                    // below and reported with code 4.
                                    Logger.v(TAG, "queryPush data - " + settings.toString());

                                    // A missing key counts as false. For example,
                                    // {isAdAgreement=true} gives (false, true, false). A key that
                                    // is present but holds null throws NullPointerException when
                                    // unboxed, and a non-Boolean value throws ClassCastException.
                                    // Both are caught below.
                                    pushConfiguration = new PushConfiguration(
                                            settings.containsKey("isNotificationAgreement") ? (Boolean)settings.get("isNotificationAgreement") : false,
                                            settings.containsKey("isAdAgreement") ? (Boolean)settings.get("isAdAgreement") : false,
                                            settings.containsKey("isNightAdAgreement") ? (Boolean)settings.get("isNightAdAgreement") : false
                                    );
                                } catch (Exception e) {
                                    Logger.w(TAG, "queryPush() Exception : " + e.getMessage());
                                    callback.onError(GamebaseError.newErrorWithAppendMessage(DOMAIN, 4, e.getMessage(), e));
                                    // Returning here ensures onSuccess is not called after onError
                                    // has already been called.
                                    return;
                                }
                                Logger.d(TAG, "queryPush() succeeded.");
                                callback.onSuccess(pushConfiguration);
                            } else {
                                callback.onError(exception);
                            }
                        }
                    }, settings);

                    GamebaseException exception = getResultError(result);
                    if (exception != null) {
                        callback.onError(exception);
                    }
                }
            });
        }
    }
}
