// Stand-in for AppLovin MAX: see MaxFullscreenAd. A rewarded ad plays to its end and rewards.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxFullscreenAd {
    private MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        // Each call makes a new ad, whereas AppLovin hands back one shared instance per ad unit
        // id.
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    MaxAdListener listener() {
        return listener;
    }

    @Override
    void played() {
        listener.onRewardedVideoStarted(this);
        listener.onRewardedVideoCompleted(this);
        Log.i("stand-in", "AppLovin: rewarded " + getAdUnitId());
        listener.onUserRewarded(this, new MaxReward());
    }
}
