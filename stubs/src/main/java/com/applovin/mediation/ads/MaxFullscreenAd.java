// Stand-in for AppLovin MAX's full-screen ads: no ad network. A load fills at once, unless a
// test's own call has made loads fail; a show plays at once and closes.
package com.applovin.mediation.ads;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public abstract class MaxFullscreenAd implements MaxAd {
    private static boolean loadsFail;

    /** A test's call: loads fail (no fill) until it is called again with false. */
    public static void setLoadsFail(boolean fail) {
        loadsFail = fail;
    }

    private final String adUnitId;
    private boolean ready;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    abstract MaxAdListener listener();

    void played() {
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        Log.i("stand-in", "AppLovin: load " + adUnitId + (loadsFail ? ": no fill" : ": ready"));
        if (loadsFail) {
            listener().onAdLoadFailed(adUnitId, new MaxError());
        } else {
            ready = true;
            listener().onAdLoaded(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            Log.i("stand-in", "AppLovin: show " + adUnitId + ": not ready");
            listener().onAdDisplayFailed(this, new MaxError());
            return;
        }
        ready = false;
        Log.i("stand-in", "AppLovin: show " + adUnitId);
        // Displayed, any reward calls and hidden all arrive before showAd returns, where AppLovin
        // reports hidden only once the user closes the ad.
        listener().onAdDisplayed(this);
        played();
        Log.i("stand-in", "AppLovin: closed " + adUnitId);
        listener().onAdHidden(this);
    }
}
