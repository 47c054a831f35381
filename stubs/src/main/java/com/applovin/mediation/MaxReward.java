// Stand-in for AppLovin MAX: see MaxFullscreenAd.
package com.applovin.mediation;

public class MaxReward {
}
