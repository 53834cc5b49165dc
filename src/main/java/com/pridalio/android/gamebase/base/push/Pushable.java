/*
 * registerPush and queryPush each take a settings map and answer through their callback's
 * onSuccess or onError. Only queryPush's onSuccess carries a PushConfiguration.
 */
package com.pridalio.android.gamebase.base.push;

import com.pridalio.android.gamebase.base.GamebaseException;

import java.util.Map;

/**
 * A push plug-in as the SDK core loads and calls it.
 */
public interface Pushable {
    interface PushCallback {
        void onSuccess();

        void onError(GamebaseException exception);
    }

    interface PushConfigurationCallback {
        void onSuccess(PushConfiguration configuration);

        void onError(GamebaseException exception);
    }

    void init();

    void registerPush(Map<String, Object> settings, PushCallback callback);

    void queryPush(Map<String, Object> settings, PushConfigurationCallback callback);
}
