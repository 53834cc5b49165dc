/*
 * Holds the three flags that a push query reports to a PushConfigurationCallback, fixed at
 * construction: push enabled, the ad agreement and the night ad agreement.
 */
package com.pridalio.android.gamebase.base.push;

/**
 * The push agreements that a query returns.
 */
public class PushConfiguration {
    private final boolean mPushEnabled;
    private final boolean mAdAgreement;
    private final boolean mAdAgreementNight;

    public PushConfiguration(boolean pushEnabled, boolean adAgreement, boolean adAgreementNight) {
        mPushEnabled = pushEnabled;
        mAdAgreement = adAgreement;
        mAdAgreementNight = adAgreementNight;
    }

    public boolean isPushEnabled() {
        return mPushEnabled;
    }

    public boolean isAdAgreement() {
        return mAdAgreement;
    }

    public boolean isAdAgreementNight() {
        return mAdAgreementNight;
    }
}
