// Stand-in for the AppsFlyer SDK: no attribution server. A purchase is valid when it comes with
// a signature and its purchase data.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean debugLog) {
    }

    public void startTracking(Application application) {
        Log.i("stand-in", "AppsFlyer: tracking started");
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        Log.i("stand-in", "AppsFlyer: validator registered");
        validatorListener = listener;
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                              String price, String currency, Map<String, String> additionalParameters) {
        // The public key and extra parameters go unused, where AppsFlyer verifies the signature
        // with the key; here any non-empty pair passes, and the listener runs before returning.
        boolean valid = signature != null && !signature.isEmpty() && purchaseData != null && !purchaseData.isEmpty();
        Log.i("stand-in", "AppsFlyer: purchase of " + price + " " + currency + (valid ? " valid" : " invalid"));
        if (valid) {
            validatorListener.onValidateInApp();
        } else {
            validatorListener.onValidateInAppFailure("no signature or purchase data");
        }
    }
}
