/*
 * Shows a full-screen offer that tries to keep the user with a subscription purchase. It is opened
 * from anywhere through start(), which passes an entrance label used in statistics. The confirm
 * button starts a subscription billing flow for the last product id of group 1005. A billing
 * listener, registered in onCreate, reacts once the purchase guard reports a purchase: it updates
 * purchase counters, closes the screen and posts bus events. The callback given to start() is kept
 * in a static field and run once when the screen is destroyed.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.android.billingclient.api.Purchase;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.event.AdRemovedEvent;
import com.calculator.calculatorplus.event.PurchaseCompletedEvent;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.ToastUtils;
import com.ox.component.AppContext;
import com.ox.component.ui.widget.ripple.RippleTextView;
import com.daltarel.billing.BillingListener;
import com.daltarel.billing.BillingManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SVipDetentionActivity extends Activity {
    private String entrance;

    private String userType;

    /**
     * Static so start() can hand it over before the instance exists; onDestroy runs it and then
     * clears it, so it fires at most once per start() call.
     */
    private static DiscountManager.DetentionCallback finishCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_svip_detention_purchase);

        // Portrait is forced only before Android O; from O onward the requested orientation is
        // left unchanged here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (getIntent() != null) {
            entrance = getIntent().getStringExtra("EXTRA_STATISTICS_ENTRANCE");
        }

        // Sets the window's width and height to the default display's size so the page covers the
        // whole screen.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = display.getWidth();
        params.height = display.getHeight();
        getWindow().setAttributes(params);

        userType= PurchaseGuard.getUserType();

        StatsLogger.logFunctionEvent("svip_detention", "show", "retention_try_entrance_" + entrance + "_user_type_"  + userType);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the last id in the list for group 1005; a null or empty list, or an empty
                // last id, shows a toast and returns before the click is logged.
                String[] productIds = ProductIds.getSkus(1005);
                if (productIds == null || productIds.length == 0 ||
                        TextUtils.isEmpty(productIds[productIds.length-1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                // An existing purchase closes the screen instead of starting another subscription
                // flow; the click is logged in both cases.
                if (!PurchaseGuard.isPurchased()) {
                    BillingManager.getInstance().getBillingHelper().launch(SVipDetentionActivity.this, productIds[productIds.length-1], "subs");
                } else {
                    finish();
                }

                StatsLogger.logFunctionEvent("svip_detention", "click", "retention_try_entrance_" + entrance + "_user_type_" + userType);
            }
        });
        ((RippleTextView) findViewById(R.id.ok)).setMask(R.drawable.svip_button);
        // Added once per creation and removed in onDestroy, so each add has one matching remove.
        BillingManager.getInstance().addListener(billingListener);
    }

    public static void start(String entrance, DiscountManager.DetentionCallback callback) {
        Intent intent = new Intent(AppContext.getContext(), SVipDetentionActivity.class);
        intent.putExtra("EXTRA_STATISTICS_ENTRANCE", entrance);
        // The application context is not an activity, so the new-task flag is needed to start an
        // activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
        finishCallback = callback;
    }

    private BillingListener billingListener = new BillingListener() {
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The purchase list is ignored; success is decided only by the purchase guard's state.
            if (PurchaseGuard.isPurchased()) {
                StatsLogger.logFunctionEvent("svip_detention", "buy_success", "retention_try_success_entrance_" + entrance + "_user_type_" + userType);
                // The counter is raised first, so onFirstPurchase runs only when it was 0 before
                // this update (0 becomes 1).
                AppSettings.setPurchaseCount(AppSettings.getPurchaseCount() + 1);
                if (AppSettings.getPurchaseCount() == 1) {
                    AppSettings.onFirstPurchase();
                }
                finish();
                if (SubscribeConfig.isAdRemovalEnabled()) {
                    EventBus.getDefault().post(new AdRemovedEvent());
                }
                EventBus.getDefault().post(new PurchaseCompletedEvent());
            }
        }

        @Override
        public void onPurchaseResult(int errorCode) {
            super.onPurchaseResult(errorCode);
            // Only non-zero codes count as failures; each one is logged twice, once with the code
            // and once with the entrance.
            if (errorCode != 0) {
                StatsLogger.logFunctionEvent("svip_detention", "buy_fail", String.valueOf(errorCode));
                StatsLogger.logFunctionEvent("svip_detention", "buy_fail", entrance);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front, the discount manager is told the detention page
        // is visible and its countdown is refreshed.
        DiscountManager.getInstance().setDetentionVisible(true);
        DiscountManager.getInstance().updateCountDown();
        // Logs a second show event carrying only the entrance, besides the fuller one sent in
        // onCreate.
        StatsLogger.logFunctionEvent("svip_detention", "show", entrance);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingManager.getInstance().removeListener(billingListener);
        if (finishCallback != null) {
            finishCallback.onFinish();
            finishCallback = null;
        }
    }
}
