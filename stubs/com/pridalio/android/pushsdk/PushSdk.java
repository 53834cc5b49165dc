/*
 * Stand-in for the maker's push SDK and its push server, which are not served anywhere. It keeps
 * each user's agreements in memory, so that a query returns what was registered.
 */
package com.pridalio.android.pushsdk;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

public class PushSdk {
    /** ERROR_INVALID_PARAMETERS */
    private static final int ERROR_INVALID_PARAMETERS = 5;
    private static final String[] AGREEMENTS = {"isNotificationAgreement", "isAdAgreement", "isNightAdAgreement"};

    /** What each appKey and uid registered, as the push server would keep it. */
    private static final Map<String, Map<String, Object>> sRegistered = new HashMap<>();

    public interface OnRegister {
        void fire(int resultCode);
    }

    public interface OnQuery {
        void fire(int resultCode, Map<String, Object> settings);
    }

    /** The service that FCM starts when a push arrives. */
    public abstract static class FcmListener extends FirebaseMessagingService {
    }

    public static String getSdkVersion() {
        return "1.0.0-stand-in";
    }

    public static synchronized int register(String appKey, String uid, OnRegister onRegister, Map<String, Object> settings) {
        if (TextUtils.isEmpty(uid)) {
            return ERROR_INVALID_PARAMETERS;
        }
        Map<String, Object> agreements = new HashMap<>();
        for (String key : AGREEMENTS) {
            agreements.put(key, settings.get(key));
        }
        sRegistered.put(appKey + "/" + uid, agreements);
        onRegister.fire(0);
        return 0;
    }

    public static synchronized int query(String appKey, String uid, OnQuery onQuery, Map<String, Object> settings) {
        if (TextUtils.isEmpty(uid)) {
            return ERROR_INVALID_PARAMETERS;
        }
        Map<String, Object> agreements = sRegistered.get(appKey + "/" + uid);
        onQuery.fire(0, agreements == null ? new HashMap<String, Object>() : new HashMap<>(agreements));
        return 0;
    }
}
