// Stand-in for Play Billing: a paid purchase, its original JSON made from its product and token,
// its signature a digest of that JSON (or empty).
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    Purchase(String productId, String purchaseToken, boolean signed) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        try {
            // Play Billing's JSON also holds the order id, package name and purchase time.
            originalJson = new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                    .put("purchaseState", PurchaseState.PURCHASED).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            signature = signed ? Base64.encodeToString(digest, Base64.NO_WRAP) : "";
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Always PURCHASED, while Play Billing can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
