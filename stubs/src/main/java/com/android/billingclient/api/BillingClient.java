// Stand-in for Play Billing's client: a store that answers unpaid. Only a test's own call to
// payNextPurchase or ownPurchase makes a purchase paid or owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "stand-in";
    private static final List<Purchase> owned = new ArrayList<>();
    private static Boolean nextPurchaseSigned;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** A test's call: the next billing flow is paid, with a signature or with an empty one. */
    public static void payNextPurchase(boolean signed) {
        nextPurchaseSigned = signed;
    }

    /** A test's call: the store holds a paid purchase of this product that was never consumed. */
    public static void ownPurchase(String productId) {
        owned.add(newPurchase(productId, true));
    }

    private static Purchase newPurchase(String productId, boolean signed) {
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(), signed);
        Log.i(TAG, "billing: paid " + productId + " token " + purchase.getPurchaseToken());
        return purchase;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup finishes with OK inside this call, while Play Billing binds to the Play service and
     * answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        Log.i(TAG, "billing: connected");
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Answers inside the call with an entry for every id asked, each holding only the id, whereas
     * Play Billing returns only products the store knows.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        Log.i(TAG, "billing: product details for " + details);
        detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * The listener hears the result before this method returns, whereas in Play Billing it comes
     * after the user leaves the purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Log.i(TAG, "billing: flow for " + productId);
        if (nextPurchaseSigned == null) {
            Log.i(TAG, "billing: " + productId + " not paid");
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            Purchase purchase = newPurchase(productId, nextPurchaseSigned);
            nextPurchaseSigned = null;
            owned.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                owned.remove(purchase);
                code = BillingResponseCode.OK;
                Log.i(TAG, "billing: consumed " + purchase.getProducts().get(0) + " token " + params.purchaseToken);
                break;
            }
        }
        consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    /**
     * The product type in params is ignored.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        Log.i(TAG, "billing: " + owned.size() + " owned purchases");
        purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }
}
