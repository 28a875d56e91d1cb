// Stand-in for Google Play Billing's BillingClient (the library is served, but no Play Store is
// reachable here). It answers unpaid: it connects, lists each asked subscription with one offer
// and no price (only a store knows prices), owns nothing, and a purchase flow ends without a
// purchase (USER_CANCELED) unless a test called approveNextPurchaseForTest, which the app never
// calls. Callbacks come on the main looper, none after endConnection.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static volatile String approvedToken;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test only: the next purchase flow, of any client, ends bought with this purchase token. */
    public static void approveNextPurchaseForTest(String purchaseToken) {
        approvedToken = purchaseToken;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String token = approvedToken;
        approvedToken = null;
        String productId = params.productDetailsParams.get(0).productDetails.productId;
        post(() -> listener.onPurchasesUpdated(token == null ? new BillingResult(BillingResponseCode.USER_CANCELED)
                : new BillingResult(BillingResponseCode.OK), token == null ? null
                : Collections.singletonList(new Purchase(productId, token))));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void endConnection() {
        connected = false;
    }

    private void post(Runnable callback) {
        main.post(() -> {
            if (connected) {
                callback.run();
            }
        });
    }
}
