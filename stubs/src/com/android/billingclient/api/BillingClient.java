// Stand-in for Google Play Billing's BillingClient (not served by the registries here; a billing
// service is not rebuilt). The store it plays is reachable and has nothing bought: no purchases
// are reported and the purchase flow is refused as unpaid. Answers come on the main looper, as
// the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Whether the store can be reached. */
    static boolean reachable = true;
    /** Paid purchases the store knows of; nothing here puts any in. */
    static final List<Purchase> paid = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    public interface BillingResponseCode {
        int BILLING_UNAVAILABLE = 3;
        int OK = 0;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = reachable;
            stateListener.onBillingSetupFinished(reachable ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "The store can't be reached"));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : paid) if (p.getProductType().equals(params.getProductType())) found.add(p);
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList()) details.add(new ProductDetails(p.getProductId(), p.getProductType()));
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /** Refused as unpaid, unless the store holds a paid purchase of the product. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        for (Purchase p : paid) {
            if (p.getProducts().contains(productId)) {
                List<Purchase> bought = new ArrayList<>();
                bought.add(p);
                main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought));
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        return new BillingResult(BillingResponseCode.ERROR, "Purchase refused: not paid");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        main.post(() -> responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken()));
    }
}
