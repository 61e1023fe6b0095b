// Stand-in for the billing SDK's listener (com.daltarel.billing), which is not served: callers override what they need.
package com.daltarel.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class BillingListener {

    /** The purchases owned now, after queryPurchases(). */
    public void onQueryFinished(List<Purchase> purchases) {
    }

    public void onConsumeFinished(String token, int result) {
    }

    /** The purchases owned now, after they changed. */
    public void onPurchasesUpdated(List<Purchase> purchases) {
    }

    /** The response code of a purchase flow; 0 is success. */
    public void onPurchaseResult(int result) {
    }

    public void onBillingMessage(String message, int result) {
    }

    public void onStatusChanged(String sku, int status) {
    }
}
