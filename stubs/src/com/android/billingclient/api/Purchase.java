// Stand-in for Google Play Billing's Purchase: read from the purchase's JSON, as the real one is.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final JSONObject json;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
        this.signature = signature;
    }

    /** 1 is purchased, 2 pending. */
    public int getPurchaseState() { return json.optInt("purchaseState", 0); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public String getSignature() { return signature; }
    String getProductType() { return json.optString("productType", BillingClient.ProductType.SUBS); }

    /**
     * Reads only the productIds array, while the real class also falls back to a single productId
     * field.
     */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) products.add(ids.optString(i));
        return products;
    }
}
