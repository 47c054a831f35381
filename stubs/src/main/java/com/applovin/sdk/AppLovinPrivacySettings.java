// Stand-in for the AppLovin SDK: see AppLovinSdk.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        // Only logs, while AppLovin stores the consent.
        Log.i("stand-in", "AppLovin: user consent " + hasUserConsent);
    }
}
