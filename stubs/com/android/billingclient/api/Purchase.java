// Stand-in for Play Billing 1.x's Purchase (com.android.billingclient:billing), which is not served with getSku():
// one owned product, named by its SKU and purchase token.
package com.android.billingclient.api;

public class Purchase {

    private final String sku;
    private final String purchaseToken;

    /**
     * Play Billing's constructor parses a purchase JSON and a signature; this stub stores the SKU
     * and token as given.
     */
    public Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
