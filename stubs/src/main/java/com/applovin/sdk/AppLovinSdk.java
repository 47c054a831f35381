// Stand-in for the AppLovin SDK: no ad network; initialisation calls back at once.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        // A new object on every call, where AppLovin returns one shared instance.
        return new AppLovinSdk();
    }

    public void setMediationProvider(String mediationProvider) {
        Log.i("stand-in", "AppLovin: mediation provider " + mediationProvider);
    }

    public void initializeSdk(SdkInitializationListener listener) {
        Log.i("stand-in", "AppLovin: initialised");
        listener.onSdkInitialized(new AppLovinSdkConfiguration());
    }
}
