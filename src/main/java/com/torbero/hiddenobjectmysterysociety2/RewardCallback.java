/*
 * Declares three no-argument callbacks for a reward that is granted, fails or is unavailable.
 */
package com.torbero.hiddenobjectmysterysociety2;

public interface RewardCallback {
    void onRewardGranted();

    void onRewardFailed();

    void onRewardUnavailable();
}
