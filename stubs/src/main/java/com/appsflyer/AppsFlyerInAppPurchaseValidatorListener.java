// Stand-in for the AppsFlyer SDK: see AppsFlyerLib.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
