/*
 * Stand-in for the maker's push analytics client and its server, which are not served anywhere.
 * The settings live in the app's SharedPreferences; events go to android.util.Log.
 */
package com.pridalio.android.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class PushAnalytics {
    private static final String TAG = "PushAnalytics";
    private static final String KEY_URL = "analyticsUrl";
    private static final String KEY_APP_KEY = "appKey";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public static void initialize(Context context, String analyticsUrl, String appKey) {
        preferences(context).edit().putString(KEY_URL, analyticsUrl).putString(KEY_APP_KEY, appKey).apply();
    }

    public static boolean isInitialize(Context context) {
        return preferences(context).contains(KEY_APP_KEY);
    }

    public static Intent newIntentForOpenedEvent(Intent intent, Bundle bundle) {
        return new Intent(intent).putExtras(bundle);
    }

    public static void onReceived(Context context, Bundle bundle) {
        SharedPreferences preferences = preferences(context);
        Log.i(TAG, "received to " + preferences.getString(KEY_URL, null) + " appKey="
                + preferences.getString(KEY_APP_KEY, null) + " " + bundle);
    }
}
