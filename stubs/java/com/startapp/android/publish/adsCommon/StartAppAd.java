/*
 * Stand-in for the StartApp SDK, which no registry serves: an ad that never fills. It is never
 * ready, a load with a listener reports failure at once, and showing or loading without a
 * listener does nothing.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public static void init(Context context, String publisherId, String appId) {
    }

    public static void disableSplash() {
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd(AdEventListener listener) {
        listener.onFailedToReceiveAd(new Ad());
    }

    public void loadAd() {
    }

    public void showAd() {
    }
}
