/*
 * Shows the premium purchase screen with monthly, yearly and lifetime tiers. It picks prices and
 * product ids by which offer applies to the user and starts billing flows through the shared
 * BillingManager. start() passes flags and the entrance label as Intent extras and keeps the
 * detention callback in a static field. onCreate runs initData, which works out ownership and
 * offer state, before initViews, which fills the banner and price texts from that state. A billing
 * listener, registered in initData and removed in onDestroy, logs purchase updates and, once any
 * tier is owned, finishes the screen and posts events. While an offer is active, a countdown runs
 * between onResume and onPause.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.Purchase;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.config.RemoteConfig;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.event.AdRemovedEvent;
import com.calculator.calculatorplus.event.PurchaseCompletedEvent;
import com.calculator.calculatorplus.imageloader.ImageLoaderUtils;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.ToastUtils;
import com.gyf.barlibrary.ImmersionBar;
import com.ox.component.AppContext;
import com.ox.component.utils.thread.ThreadPool;
import com.daltarel.billing.BillingListener;
import com.daltarel.billing.BillingManager;
import com.daltarel.billing.PurchaseLauncher;
import com.umeng.utils.SpUtils;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SVipPurchaseActivity extends Activity implements OnBannerListener {

    /**
     * Static so that start() can hand the callback to the instance the Intent creates.
     * showDetentionIfNeeded takes it and clears it, so later calls pass null.
     */
    private static DiscountManager.DetentionCallback detentionCallback;

    /**
     * Starts the screen from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
     * needed. The callback is stored right after startActivity. The new activity reads it only
     * later, when it shows the detention screen, and not in onCreate.
     */
    public static void start(boolean shouldShowDetention, boolean isFromDetention, String statisticsEntrance, DiscountManager.DetentionCallback callback, int bannerType) {
        Intent intent = new Intent(AppContext.getContext(), SVipPurchaseActivity.class);
        intent.putExtra(EXTRA_SHOULD_SHOW_DETENTION, shouldShowDetention);
        intent.putExtra(EXTRA_IS_FROM_DETENTION, isFromDetention);
        intent.putExtra(EXTRA_STATISTICS_ENTRANCE, statisticsEntrance);
        intent.putExtra(EXTRA_BANNER_TYPE, bannerType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
        detentionCallback = callback;
    }

    private static final String EXTRA_IS_FROM_DETENTION = "EXTRA_IS_FROM_DETENTION";
    private static final String EXTRA_SHOULD_SHOW_DETENTION = "EXTRA_SHOULD_SHOW_DETENTION";
    private static final String EXTRA_STATISTICS_ENTRANCE = "EXTRA_STATISTICS_ENTRNCE";
    private static final String EXTRA_BANNER_TYPE = "EXTRA_BANNER_TYPE";
    @Bind(R.id.banner)
    Banner mBanner;
    @Bind(R.id.tv_life_time)
    TextView mLifeTimeText;
    @Bind(R.id.tv_life_time_price)
    TextView mLifeTimePriceText;
    @Bind(R.id.tv_yearly)
    TextView mYearlyText;
    @Bind(R.id.tv_yearly_price)
    TextView mYearlyPriceText;
    @Bind(R.id.tv_monthly)
    TextView mMonthlyText;
    @Bind(R.id.tv_monthly_price)
    TextView mMonthlyPriceText;
    @Bind(R.id.tv_subscribe_tips)
    TextView mSubscribeTipsText;
    @Bind(R.id.lly_limited_time_offer)
    LinearLayout mLimitedTimeOfferLayout;
    @Bind(R.id.tv_count_down)
    TextView mCountDownText;

    /**
     * Image URLs for the banner, chosen in initData. When this is null or empty, initViews leaves
     * the banner unconfigured.
     */
    private ArrayList<String> bannerImages;
    private boolean shouldShowDetention;
    private boolean isFromDetention;
    private boolean isOldUser;
    /**
     * Ownership flags, set from BillingManager in initData and rewritten by billingListener. The
     * buy methods read them to refuse tiers that cannot be bought on top of what the user owns.
     */
    private boolean hasLifeTime;
    private boolean hasYearly;
    private boolean hasMonthly;
    /**
     * When both offer flags are true, isTwentyOff wins for prices, product ids and the countdown
     * start time.
     */
    private boolean isTwentyOff;
    private boolean isDiscounted;
    /**
     * One of "old_user", "20off", "10off" or "original". It is appended to the statistics labels.
     */
    private String discountStatus;

    /**
     * These stay empty unless all remote price strings are present in initViews.
     */
    private String lifeTimePrice = "";
    private String tipsPrice = "";
    private String monthlyPrice = "";
    private String yearlyPrice = "";

    private String userType;
    private String entrance;
    private CountDownTimer countDownTimer;
    /**
     * Holds -1 until the first startCountDown. After that it holds the milliseconds left, updated
     * on each tick.
     */
    private int remainingMillis = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_svip_purchase);
        // Binding must come before initData, because initData may change the visibility of
        // mLimitedTimeOfferLayout.
        ButterKnife.bind(this);
        initData();
        initViews();
        ImmersionBar.with(this).statusBarColor(R.color.white).statusBarDarkFont(true).init();
    }

    private void initData() {
        userType = PurchaseGuard.getUserType();
        Intent intent = getIntent();
        if (intent != null) {
            shouldShowDetention = intent.getBooleanExtra(EXTRA_SHOULD_SHOW_DETENTION, false);
            isFromDetention = intent.getBooleanExtra(EXTRA_IS_FROM_DETENTION, false);
            entrance = intent.getStringExtra(EXTRA_STATISTICS_ENTRANCE);
        }

        // From here until onDestroy removes it, this listener receives the purchase updates for
        // this instance.
        BillingManager.getInstance().addListener(billingListener);
        purchaseLauncher = BillingManager.getInstance().getBillingHelper();
        // A tier can have several product ids. Owning any one of them marks the tier as owned.
        String[] monthlySkus = ProductIds.getSkus(2002);
        String[] yearlySkus = ProductIds.getSkus(2003);
        String[] lifeTimeSkus = ProductIds.getSkus(2004);

        for (String sku : monthlySkus) {
            if (BillingManager.getInstance().isPurchased(sku)) {
                hasMonthly = true;
            }
        }
        for (String sku : yearlySkus) {
            if (BillingManager.getInstance().isPurchased(sku)) {
                hasYearly = true;
            }
        }
        for (String sku : lifeTimeSkus) {
            if (BillingManager.getInstance().isPurchased(sku)) {
                hasLifeTime = true;
            }
        }

        // Owning this single product makes the user an old user, and that overrides both offers.
        // Both offer flags stay false, so old users get no limited-offer layout and no countdown.
        if (BillingManager.getInstance().isPurchased("com.calculatorplus.calculatorplus.mathscan")) {
            isOldUser = true;
            discountStatus = "old_user";
        } else {
            isTwentyOff = AppSettings.isTwentyOffActive();
            // Arriving from the detention screen counts as a discount even when DiscountManager
            // reports none.
            isDiscounted = isFromDetention || DiscountManager.getInstance().isDiscountActive();
            if (isTwentyOff) {
                mLimitedTimeOfferLayout.setVisibility(View.VISIBLE);
                discountStatus = "20off";
            } else if (isDiscounted) {
                mLimitedTimeOfferLayout.setVisibility(View.VISIBLE);
                discountStatus = "10off";
            } else {
                discountStatus = "original";
            }
        }

        // A monthly or yearly subscription clears lifetime ownership here. buyLifeTime is refused
        // in that case anyway.
        if (hasMonthly || hasYearly) {
            hasLifeTime = false;
        }
        // Saved on every open, so the flag stays true after the first visit.
        SpUtils.obtain().save("SP_KEY_ENTER_SVIP_PAGE_BEFORE", true);

        // Order of precedence: old user, then the "history" entrance, then "remove_ad", then the
        // default set. A null entrance gets the default set, because TextUtils.equals accepts
        // null.
        if (isOldUser) {
            bannerImages = SubscribeConfig.getBannerImages("4004");
        } else if (TextUtils.equals(entrance, "history")) {
            bannerImages = SubscribeConfig.getBannerImages("4003");
        } else if (TextUtils.equals(entrance, "remove_ad")) {
            bannerImages = SubscribeConfig.getBannerImages("4002");
        } else {
            bannerImages = SubscribeConfig.getBannerImages("4001");
        }
    }

    private void initViews() {
        if (bannerImages != null && bannerImages.size() > 0) {
            mBanner.setBannerStyle(1);
            mBanner.setImageLoader(new BannerLoader());
            mBanner.setImages(bannerImages);
            mBanner.setBannerAnimation(Transformer.Default);
            // Auto-play moves to the next image every 2000 ms.
            mBanner.setDelayTime(2000);
            mBanner.isAutoPlay(true);
            mBanner.setIndicatorGravity(6).setOnBannerListener(this).start();
        }

        // Each of these strings holds one placeholder, which String.format fills with the chosen
        // price below.
        String lifeTimePriceTip = getString(R.string.subscribe_life_time_price_tips);
        String yearlyPriceTip = getString(R.string.subscribe_yearly_price_tips);
        String monthlyPriceTip = getString(R.string.subscribe_monthly_price_tips);
        String tips = getString(R.string.subscribe_tips);

        // Each price entry is "monthly|tips|lifetime"
        String lifeTimePrices = RemoteConfig.getInstance().getString("1010");
        String twentyOffLimitedTimeOfferLifeTimePrices = RemoteConfig.getInstance().getString("1012");
        String discountLifeTimePrices = RemoteConfig.getInstance().getString("1011");
        String oldUserDiscountLifeTimePrices = RemoteConfig.getInstance().getString("1013");
        String yearlyPrices = RemoteConfig.getInstance().getString("1018");
        // Prices are filled in only when all five remote strings are non-empty. If any one is
        // missing, the price texts keep their layout defaults.
        if (!TextUtils.isEmpty(lifeTimePrices) && !TextUtils.isEmpty(twentyOffLimitedTimeOfferLifeTimePrices)
                && !(TextUtils.isEmpty(discountLifeTimePrices) || TextUtils.isEmpty(oldUserDiscountLifeTimePrices))
                && !TextUtils.isEmpty(yearlyPrices)) {

            // The yearly string needs at least four fields, indexed by offer: 0 original, 1
            // discounted, 2 twenty-off, 3 old user. The other strings need at least three. Fewer
            // fields throw ArrayIndexOutOfBoundsException. For example, "a|b|c|d" gives "b" for a
            // discounted user.
            String[] yearlyPricePair = yearlyPrices.split("\\|");
            if (isOldUser) {
                String[] pricePair = oldUserDiscountLifeTimePrices.split("\\|");
                lifeTimePrice = pricePair[2];
                tipsPrice = pricePair[1];
                monthlyPrice = pricePair[0];

                yearlyPrice = yearlyPricePair[3];
            } else if (isTwentyOff) {
                String[] pricePair = twentyOffLimitedTimeOfferLifeTimePrices.split("\\|");
                lifeTimePrice = pricePair[2];
                tipsPrice = pricePair[1];
                monthlyPrice = pricePair[0];

                yearlyPrice = yearlyPricePair[2];
            } else {
                // A user with no offer and no discount falls through to this branch and gets the
                // plain strings.
                String[] pricePair = isDiscounted ? discountLifeTimePrices.split("\\|") : lifeTimePrices.split("\\|");
                lifeTimePrice = pricePair[2];
                tipsPrice = pricePair[1];
                monthlyPrice = pricePair[0];

                yearlyPrice = isDiscounted ? yearlyPricePair[1] : yearlyPricePair[0];
            }

            mLifeTimePriceText.setText(String.format(lifeTimePriceTip, lifeTimePrice));
            mYearlyPriceText.setText(String.format(yearlyPriceTip, yearlyPrice));
            mMonthlyPriceText.setText(String.format(monthlyPriceTip, monthlyPrice));
            mSubscribeTipsText.setText(String.format(tips, tipsPrice));
        }


        // All three show events are logged on every creation, even when the prices were not filled
        // in. A null entrance or userType appears as "null" in the label.
        StatsLogger.logFunctionEvent("svip_activity", "show", "buy_monthly_entrance_" + entrance + "_user_type_" + userType + "_discount_status_" + discountStatus);
        StatsLogger.logFunctionEvent("svip_activity", "show", "buy_yearly_entrance_" + entrance + "_user_type_" + userType + "_discount_status_" + discountStatus);
        StatsLogger.logFunctionEvent("svip_activity", "show", "buy_life_time_entrance_" + entrance + "_user_type_" + userType + "_discount_status_" + discountStatus);

    }

    private void startCountDown() {
        // Called on each onResume while an offer is active, and each call builds a new timer from
        // the time left. If the window has already passed, remainingMillis is 0, the timer
        // finishes at once and the screen closes.
        remainingMillis = getRemainingMillis();
        mCountDownText.setText(formatCountDown(remainingMillis));
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast holds because the value never exceeds the starting value, which fits in
                // an int.
                remainingMillis = (int) millisUntilFinished;
                mCountDownText.setText(formatCountDown(remainingMillis));
            }

            @Override
            public void onFinish() {
                // onPause cancels the timer, so this runs only while the screen is in the
                // foreground.
                finish();
            }
        };
        countDownTimer.start();
    }

    // The offer lasts 24 hours from its start time
    private int getRemainingMillis() {
        long endTime;
        if (isTwentyOff) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic. The result is
            // 0 once the window has passed.
            endTime = AppSettings.getTwentyOffStartTime() + (24 * 60 * 60 * 1000);
        } else {
            endTime = AppSettings.getDiscountStartTime() + (24 * 60 * 60 * 1000);
        }
        long currentTime = System.currentTimeMillis();

        return (int) Math.max(endTime - currentTime, 0);
    }


    /**
     * Example: 3,725,000 ms is 3725 s, which splits into 62 min and 5 s, and then into 1 h and 2
     * min. The result is "01:02:05".
     */
    private String formatCountDown(int remainingMillis) {
        int remainingSeconds = remainingMillis / 1000;
        int minutes = remainingSeconds / 60;
        int seconds = remainingSeconds % 60;
        int hours = minutes / 60;
        minutes = minutes % 60;

        StringBuilder builder = new StringBuilder();
        builder.append(hours < 10 ? "0" : "");
        builder.append(hours);
        builder.append(":");
        builder.append(minutes < 10 ? "0" : "");
        builder.append(minutes);
        builder.append(":");
        builder.append(seconds < 10 ? "0" : "");
        builder.append(seconds);
        return builder.toString();
    }

    private void showDetentionIfNeeded() {
        // The dialog runs only when the caller asked for it and PurchaseGuard does not skip it.
        // The callback is taken out of the static field before posting, so a second close passes
        // null.
        if (shouldShowDetention && !PurchaseGuard.shouldSkipDetention()) {
            final DiscountManager.DetentionCallback callback = detentionCallback;
            detentionCallback = null;
            // The start is posted with a 200 ms delay, so it runs after the current close or back
            // handling has returned.
            ThreadPool.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SVipDetentionActivity.start(entrance, callback);
                }
            }, 200L);
        }
    }

    @Override
    public void OnBannerClick(int position) {
    }

    /**
     * Obtained in initData. Every buy method launches its flow through this launcher.
     */
    private PurchaseLauncher purchaseLauncher;

    @Override
    protected void onPause() {
        super.onPause();
        // This uses the same condition as onResume, which always runs before onPause, so the timer
        // is set whenever it is cancelled here.
        if (isTwentyOff || isDiscounted) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isTwentyOff || isDiscounted) {
            startCountDown();
        }
    }

    private BillingListener billingListener = new BillingListener() {
        @Override
        public void onPurchasesUpdated(List<Purchase> updatePurchases) {
            super.onPurchasesUpdated(updatePurchases);
            // Snapshot taken before the flags are rebuilt from this update. hasLifeTime is not
            // cleared, so this method can only switch it on.
            boolean originalHasMonthly = hasMonthly;
            boolean originalHasYearly = hasYearly;
            boolean originalHasLifeTime = hasLifeTime;
            hasMonthly = false;
            hasYearly = false;
            String goodsType = "";
            if (updatePurchases != null) {
                for (Purchase purchase : updatePurchases) {
                    if (purchase == null) {
                        continue;
                    }
                    String skuId = purchase.getSku();
                    if (skuId != null) {
                        String[] monthlySkus = ProductIds.getSkus(2002);
                        String[] yearlySkus = ProductIds.getSkus(2003);
                        String[] lifeTimeSkus = ProductIds.getSkus(2004);

                        // Purchases are checked against the tier lists in the order monthly,
                        // yearly, lifetime. Once an earlier purchase has set hasMonthly, the
                        // yearly lists are skipped for every later purchase, and hasYearly skips
                        // the lifetime lists the same way. goodsType ends up as the tier of the
                        // last match.
                        for (String sku : monthlySkus) {
                            if (TextUtils.equals(skuId, sku)) {
                                hasMonthly = true;
                                goodsType = "monthly";
                            }
                        }
                        if (!hasMonthly) {
                            for (String sku : yearlySkus) {
                                if (TextUtils.equals(skuId, sku)) {
                                    hasYearly = true;
                                    goodsType = "yearly";
                                }
                            }
                        }
                        if (!hasYearly) {
                            for (String sku : lifeTimeSkus) {
                                if (TextUtils.equals(skuId, sku)) {
                                    hasLifeTime = true;
                                    goodsType = "life_time";
                                }
                            }
                        }
                    }
                }
            }

            // Owning monthly before and yearly now counts as an upgrade, which matches the flow in
            // buyYearly that passes the owned monthly id as oldSkus.
            if (originalHasMonthly && !originalHasYearly && hasYearly) {
                StatsLogger.logFunctionEvent("svip_activity", "svip_upgrade", "buy_success");
            }

            // Logged when a tier appears that was not owned before. Example: nothing owned before
            // and monthly now matches the second clause. Yearly newly added to an owned monthly
            // matches the first clause.
            if (
                    (!originalHasYearly && hasYearly)
                            || (!originalHasMonthly && !originalHasYearly && (hasMonthly || hasYearly))
                            || (!originalHasLifeTime && hasLifeTime)) {
                StatsLogger.logFunctionEvent("svip_activity", "buy_success", entrance);
            }
            if (hasMonthly || hasYearly || hasLifeTime) {
                // The count rises on every update that reports any owned tier. onFirstPurchase()
                // runs only when the count reaches exactly 1.
                AppSettings.setPurchaseCount(AppSettings.getPurchaseCount() + 1);
                if (AppSettings.getPurchaseCount() == 1) {
                    AppSettings.onFirstPurchase();
                }

                StatsLogger.logFunctionEvent("svip_activity", "buy_success", "entrance_" + entrance + "_user_type_" + userType + "_goods_type_" + goodsType);
                // finish only schedules the close, so the events below are still posted.
                finish();

                if (SubscribeConfig.isAdRemovalEnabled()) {
                    EventBus.getDefault().post(new AdRemovedEvent());
                }
                EventBus.getDefault().post(new PurchaseCompletedEvent());
            }
        }

        @Override
        public void onBillingMessage(String message, int result) {
            super.onBillingMessage(message, result);

        }

        @Override
        public void onPurchaseResult(int result) {
            super.onPurchaseResult(result);
            // A result of 0 logs nothing. Any other code is logged twice, once with the code and
            // once with the entrance.
            if (result != 0) {
                StatsLogger.logFunctionEvent("svip_activity", "buy_fail", result + "");
                StatsLogger.logFunctionEvent("svip_activity", "buy_fail", entrance);
            }
        }
    };

    private class BannerLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // initViews sets only String URLs as banner images, so this cast matches what it
            // receives.
            String banner = (String) path;
            ImageLoaderUtils.display(banner, R.drawable.default_image, imageView);
        }
    }

    @OnClick({R.id.img_close, R.id.lly_life_time, R.id.lly_monthly, R.id.lly_yearly})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                // The screen finishes first. The detention screen, if shown, opens after the
                // posted delay.
                finish();
                showDetentionIfNeeded();
                StatsLogger.logFunctionEvent("svip_activity", "click", "buy_close_entrance_" + entrance + "_user_type_" + userType);
                break;
            case R.id.lly_life_time:
                buyLifeTime();
                break;
            case R.id.lly_monthly:
                buyMonthly();
                break;
            case R.id.lly_yearly:
                buyYearly();
                break;
            default:
                break;
        }
    }

    private void buyMonthly() {
        // Refused while any subscription is owned. When refused, nothing is launched or logged.
        if (!hasYearly && !hasMonthly) {
            if (isOldUser) {
                String[] skus = ProductIds.getSkus(1010);
                // The last id in the array is the one bought. A null or empty array, or a blank
                // last id, shows a toast and returns before the purchase flow is launched or the
                // click is logged.
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, skus[skus.length - 1], "subs");
            } else if (isTwentyOff) {
                String[] skus = ProductIds.getSkus(1007);
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, skus[skus.length - 1], "subs");
            } else {
                // Only skus is checked. When there is no discount, skus and originalSkus come from
                // the same lookup, so the check still covers the id that is launched.
                String[] skus = ProductIds.getSkus(isDiscounted ? 1004 : 1001);
                String[] originalSkus = ProductIds.getSkus(1001);
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, isDiscounted ? skus[skus.length - 1] : originalSkus[originalSkus.length - 1], "subs");
            }

            // Logged only after a purchase flow has been launched.
            StatsLogger.logFunctionEvent("svip_activity", "click", "buy_monthly_entrance_" + entrance + "_user_type_" + userType + "_discount_status_" + discountStatus);
        }

    }

    private void buyYearly() {
        // Allowed while monthly is owned. The first owned monthly id goes to the launcher as
        // oldSkus so the new subscription replaces it. When no monthly is owned, oldSkus stays
        // null.
        if (!hasYearly) {
            ArrayList<String> oldSkus = null;
            if (hasMonthly) {
                oldSkus = new ArrayList<>();
                String[] allSkus = ProductIds.getSkus(2002);
                if ((allSkus == null) || (allSkus.length == 0) || TextUtils.isEmpty(allSkus[allSkus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                for (String sku : allSkus) {
                    if (BillingManager.getInstance().isPurchased(sku)) {
                        oldSkus.add(sku);
                        // Only the first owned monthly id is passed.
                        break;
                    }
                }
                StatsLogger.logFunctionEvent("svip_activity", "svip_upgrade", "init");
            }

            if (isOldUser) {
                String[] skus = ProductIds.getSkus(1011);
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, skus[skus.length - 1], oldSkus, "subs");
            } else if (isTwentyOff) {
                String[] skus = ProductIds.getSkus(1008);
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, skus[skus.length - 1], oldSkus, "subs");
            } else {
                String[] skus = ProductIds.getSkus(isDiscounted ? 1005 : 1002);
                String[] originalSkus = ProductIds.getSkus(1002);
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, isDiscounted ? skus[skus.length - 1] : originalSkus[originalSkus.length - 1], oldSkus, "subs");
            }

            StatsLogger.logFunctionEvent("svip_activity", "click", "buy_yearly_entrance_" + entrance + "_user_type_" + userType + "_discount_status_" + discountStatus);
        }

    }

    private void buyLifeTime() {
        // Lifetime is launched as an "inapp" one-time product, while the other tiers use "subs".
        if (!hasYearly && !hasMonthly) {
            if (isOldUser) {
                String[] skus = ProductIds.getSkus(1012);
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, skus[skus.length - 1], "inapp");
            } else if (isTwentyOff) {
                String[] skus = ProductIds.getSkus(1009);
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, skus[skus.length - 1], "inapp");
            } else {
                String[] skus = ProductIds.getSkus(isDiscounted ? 1006 : 1003);
                String[] originalSkus = ProductIds.getSkus(1003);
                if ((skus == null) || (skus.length == 0) || TextUtils.isEmpty(skus[skus.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                purchaseLauncher.launch(SVipPurchaseActivity.this, isDiscounted ? skus[skus.length - 1] : originalSkus[originalSkus.length - 1], "inapp");
            }

            StatsLogger.logFunctionEvent("svip_activity", "click", "buy_life_time_entrance_" + entrance + "_user_type_" + userType + "_discount_status_" + discountStatus);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen before the detention check runs, which matches the close
        // button.
        super.onBackPressed();
        showDetentionIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed here, so purchase updates arriving after destruction no longer reach this
        // screen.
        BillingManager.getInstance().removeListener(billingListener);
    }

}
