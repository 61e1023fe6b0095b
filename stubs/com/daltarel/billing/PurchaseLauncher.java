// Stand-in for the billing SDK's purchase flow (com.daltarel.billing), which is not served and has no store here: every
// purchase flow fails with Play Billing's BILLING_UNAVAILABLE, so nothing is ever bought through it.
package com.daltarel.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseLauncher {

    /** Play Billing's response codes. */
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    private static final String TAG = "PurchaseLauncher";

    private final BillingManager manager;

    PurchaseLauncher(BillingManager manager) {
        this.manager = manager;
    }

    public void launch(Activity activity, String sku, String type) {
        launch(activity, sku, null, type);
    }

    /** oldSkus: the subscriptions this one replaces, or null. */
    public void launch(Activity activity, String sku, List<String> oldSkus, String type) {
        Log.i(TAG, "purchase of " + type + " " + sku + " (replacing " + oldSkus + "): billing unavailable");
        manager.post(new BillingManager.Event() {
            @Override
            public void deliver(BillingListener listener) {
                listener.onBillingMessage("Billing is not available on this device", BILLING_UNAVAILABLE);
                listener.onPurchaseResult(BILLING_UNAVAILABLE);
            }
        });
    }

    public void queryPurchases() {
        final List<Purchase> owned = manager.getOwned();
        manager.post(new BillingManager.Event() {
            @Override
            public void deliver(BillingListener listener) {
                listener.onQueryFinished(owned);
            }
        });
    }

    /** Only a purchase that is owned can be consumed; an unknown token is logged and not answered. */
    public void consumeAsync(final String token) {
        String sku = manager.consume(token);
        if (sku == null) {
            Log.w(TAG, "consume: no purchase has token " + token);
            return;
        }
        manager.notifyStatus(sku, BillingManager.STATE_UNSPECIFIED);
        manager.post(new BillingManager.Event() {
            @Override
            public void deliver(BillingListener listener) {
                listener.onConsumeFinished(token, OK);
            }
        });
    }
}
