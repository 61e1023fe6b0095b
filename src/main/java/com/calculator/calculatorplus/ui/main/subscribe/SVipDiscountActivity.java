/*
 * Shows a time-limited subscription discount, counting down what is left of a 24-hour window that
 * starts at a time stored in app settings, and closes itself when the time runs out. onCreate
 * binds views, registers for bus events and billing updates, counts the show and starts the
 * countdown; onResume restarts the countdown and onPause cancels it. The purchase button launches
 * a subscription flow for the last product id of group 1008. The billing listener counts an update
 * as a success when a purchase's id is in group 2003. Closing by the image or the back key goes
 * through a confirmation dialog, and a DiscountPageCloseEvent on the bus finishes the page.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.Purchase;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.event.AdRemovedEvent;
import com.calculator.calculatorplus.event.DiscountPageCloseEvent;
import com.calculator.calculatorplus.event.PurchaseCompletedEvent;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.ToastUtils;
import com.gyf.barlibrary.ImmersionBar;
import com.daltarel.billing.BillingListener;
import com.daltarel.billing.BillingManager;
import com.daltarel.billing.PurchaseLauncher;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SVipDiscountActivity extends Activity {
    private String entrance;

    @Bind(R.id.tv_count_down)
    TextView mCountDownView;

    private CountDownTimer countDownTimer;
    private PurchaseLauncher purchaseLauncher;

    /**
     * Milliseconds left in the offer, updated on each tick; -1 until the first countdown starts.
     */
    private int remainingMillis = -1;

    /**
     * Set by the billing listener; once true, purchase() returns without launching another flow.
     */
    private boolean purchased;

    private CloseDialog closeDialog;

    private String userType;

    public static void start(Context context, String entrance) {
        Intent intent = new Intent(context, SVipDiscountActivity.class);
        intent.putExtra("EXTRA_ENTRANCE", entrance);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount);
        // Binding must come before startCountDown, which writes into mCountDownView.
        ButterKnife.bind(this);

        EventBus.getDefault().register(this);

        initData();
        startCountDown();

        ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .init();
    }

    private void initData() {
        userType = PurchaseGuard.getUserType();

        entrance = getIntent().getStringExtra("EXTRA_ENTRANCE");
        BillingManager.getInstance().addListener(billingListener);
        purchaseLauncher = BillingManager.getInstance().getBillingHelper();

        // Raised on every onCreate, so a recreated activity counts as another show.
        AppSettings.setDiscountShowCount(AppSettings.getDiscountShowCount() + 1);

        StatsLogger.logFunctionEvent("svip_discount", "show", "discount_try_entrance_" + entrance + "_user_type_" + userType);
    }

    private void startCountDown() {
        // onCreate and onResume both start one; only the latest runs.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Recomputed from the stored start time rather than the last tick, so time spent paused is
        // also subtracted.
        remainingMillis = computeRemainingMillis();

        mCountDownView.setText(formatCountDown(remainingMillis));

        final long oneSecond = 1000;

        // With a remainder of 0 the timer calls onFinish as soon as it starts, which closes the
        // page at once.
        countDownTimer = new CountDownTimer(remainingMillis, oneSecond) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = (int) millisUntilFinished;
                mCountDownView.setText(formatCountDown(remainingMillis));
            }

            @Override
            public void onFinish() {
                SVipDiscountActivity.this.finish();
            }
        };

        countDownTimer.start();
    }

    // The discount lasts 24 hours from its start time.
    private int computeRemainingMillis() {
        long current = System.currentTimeMillis();
        // Example: with a start time 1 hour ago, 86,400,000 - 3,600,000 gives 82,800,000 ms; a
        // start more than 24 hours ago is clamped to 0.
        int millis = (int) Math.max(AppSettings.getDiscountStartTime() + 24 * 3600 * 1000 - current, 0);
        return millis;
    }

    @OnClick({R.id.btn_purchase, R.id.img_close})
    void onViewClick(View v) {
        // Both ids reach this handler through the bindings; close only opens the confirmation
        // dialog, while purchase goes to billing.
        switch (v.getId()) {
            case R.id.img_close:
                StatsLogger.logFunctionEvent("svip_discount", "click", "discount_close_entrance_" + entrance + "_user_type_" + userType);
                showCloseDialog();
                break;
            case R.id.btn_purchase:
                StatsLogger.logFunctionEvent("svip_discount", "click", "discount_try_entrance_" + entrance + "_user_type_" + userType);
                purchase();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the page directly; it opens the same confirmation dialog as the
        // close image.
        showCloseDialog();
    }

    private void showCloseDialog() {
        // The dialog is created once and reused; onDestroy dismisses it so it is not left showing
        // after the activity ends.
        if (closeDialog == null) {
            closeDialog = new CloseDialog(this, R.style.dialog_confirm);
        }
        closeDialog.show();
    }

    private void purchase() {
        if (purchased) {
            return;
        }

        // Takes the last id of group 1008; a null or empty list, or an empty last id, stops with a
        // toast instead of launching.
        String[] productIds = ProductIds.getSkus(1008);
        if (productIds == null || productIds.length == 0 ||
                TextUtils.isEmpty(productIds[productIds.length-1])) {
            ToastUtils.show("Please check your network connections, and try again.");
            return;
        }
        purchaseLauncher.launch(this, productIds[productIds.length-1], null, "subs");
    }

    private BillingListener billingListener = new BillingListener() {
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            super.onPurchasesUpdated(purchases);

            // Reset on every update and set to true only if some purchase's id from getSku() matches
            // an id from getSkus(2003). Purchases that are null, or that have a null id, are
            // skipped.
            purchased = false;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase != null) {
                        String sku = purchase.getSku();
                        if (sku == null) {
                            continue;
                        }
                        String[] products = ProductIds.getSkus(2003);
                        for (String product : products) {
                            if (TextUtils.equals(sku, product)) {
                                purchased = true;
                            }
                        }
                    }
                }
            }

            // On success the purchase counter goes up, onFirstPurchase runs only when it moved
            // from 0 to 1, the page finishes, and the ad-removal and completion events are posted
            // for other subscribers.
            if (purchased) {
                StatsLogger.logFunctionEvent("svip_discount", "buy_success", "discount_try_success" + "entrance_" + entrance + "_user_type_" + userType);
                AppSettings.setPurchaseCount(AppSettings.getPurchaseCount() + 1);
                if (AppSettings.getPurchaseCount() == 1) {
                    AppSettings.onFirstPurchase();
                }
                SVipDiscountActivity.this.finish();
                if (SubscribeConfig.isAdRemovalEnabled()) {
                    EventBus.getDefault().post(new AdRemovedEvent());
                }

                EventBus.getDefault().post(new PurchaseCompletedEvent());
            }
        }

        @Override
        public void onStatusChanged(String sku, int newStatus) {
            super.onStatusChanged(sku, newStatus);
        }

        @Override
        public void onPurchaseResult(int errorCode) {
            super.onPurchaseResult(errorCode);
            // Code 0 counts as success and is not logged.
            if (errorCode != 0) {
                StatsLogger.logFunctionEvent("svip_discount", "buy_fail", String.valueOf(errorCode));
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDiscountPageClose(DiscountPageCloseEvent event) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCountDown();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops ticks while the page is hidden; onResume starts a new timer from the stored start
        // time.
        countDownTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bus registration from onCreate and the billing listener added in initData.
        EventBus.getDefault().unregister(this);
        BillingManager.getInstance().removeListener(billingListener);
        if (closeDialog != null) {
            closeDialog.dismiss();
        }
    }

    private String formatCountDown(int remainingMillis) {
        // Splits the value into two-digit hours, minutes and seconds. For example, 3,723,000 ms is
        // 3,723 s and 62 min, which gives seconds 3, minutes 2, hours 1 and "01:02:03". Fractions
        // of a second are dropped.
        int remainingSeconds = remainingMillis / 1000;
        int remainingMinutes = remainingSeconds / 60;

        int seconds = remainingSeconds % 60;
        int minutes = remainingMinutes % 60;
        int hours = remainingMinutes / 60;

        String hourStr = hours < 10 ? "0" + hours : String.valueOf(hours);
        String minutesStr = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        String secondsStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);

        return hourStr + ":" + minutesStr + ":" + secondsStr;
    }

}
