// Stand-in for the billing SDK (com.daltarel.billing), which is not served and has no store here: it always answers
// unpaid. Queries find only the purchases a test added with addPurchaseForTest(); listeners hear on the main thread.
package com.daltarel.billing;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingManager {

    /** Play Billing's purchase states. */
    static final int STATE_UNSPECIFIED = 0;
    static final int STATE_PURCHASED = 1;

    private static BillingManager instance;

    private final List<BillingListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchaseLauncher launcher = new PurchaseLauncher(this);

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public void addListener(BillingListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BillingListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isPurchased(String sku) {
        return owned.containsKey(sku);
    }

    public int getLocalPurchaseState(String sku) {
        return isPurchased(sku) ? STATE_PURCHASED : STATE_UNSPECIFIED;
    }

    public PurchaseLauncher getBillingHelper() {
        return launcher;
    }

    /** For tests only: the one way a purchase comes to be owned here. */
    public void addPurchaseForTest(Purchase purchase) {
        synchronized (this) {
            owned.put(purchase.getSku(), purchase);
        }
        notifyStatus(purchase.getSku(), STATE_PURCHASED);
        final List<Purchase> now = getOwned();
        post(new Event() {
            @Override
            public void deliver(BillingListener listener) {
                listener.onPurchasesUpdated(now);
            }
        });
    }

    synchronized List<Purchase> getOwned() {
        return new ArrayList<>(owned.values());
    }

    /** Removes the owned purchase with this token and gives its SKU; null when none has it. */
    synchronized String consume(String token) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(token)) {
                owned.remove(purchase.getSku());
                return purchase.getSku();
            }
        }
        return null;
    }

    void notifyStatus(final String sku, final int status) {
        post(new Event() {
            @Override
            public void deliver(BillingListener listener) {
                listener.onStatusChanged(sku, status);
            }
        });
    }

    interface Event {
        void deliver(BillingListener listener);
    }

    void post(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BillingListener listener : listeners) {
                    event.deliver(listener);
                }
            }
        });
    }
}
