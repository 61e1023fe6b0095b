/*
 * Plays a looping guide video with a highlighted tip line, turns a tap on the try button into a
 * billing launch, and closes itself once a matching purchase arrives. initData registers
 * purchaseCallback with the shared BillingManager, reads the entrance from the launching intent
 * and sets the flags that decide which product group purchase will use; onDestroy removes the
 * callback. The callback checks returned purchases against another id group and, on a match, posts
 * unlock events, counts the purchase and finishes. Shows and clicks are logged with the entrance
 * appended.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.app.XActivity;
import com.calculator.calculatorplus.event.AdRemovedEvent;
import com.calculator.calculatorplus.event.EquationScanEvent;
import com.calculator.calculatorplus.event.PurchaseCompletedEvent;
import com.calculator.calculatorplus.event.ScanUnlockEvent;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.ui.main.subscribe.SubscribeConfig;
import com.calculator.calculatorplus.ui.main.subscribe.DiscountManager;
import com.calculator.calculatorplus.ui.main.subscribe.ProductIds;
import com.calculator.calculatorplus.ui.main.subscribe.PurchaseGuard;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.RawFileUtils;
import com.calculator.calculatorplus.util.ToastUtils;
import com.calculator.calculatorplus.widget.ScaleManager;
import com.calculator.calculatorplus.widget.TextureVideoView;
import com.gyf.barlibrary.ImmersionBar;
import com.ox.component.utils.DensityUtils;
import com.daltarel.billing.BillingListener;
import com.daltarel.billing.BillingManager;
import com.daltarel.billing.PurchaseLauncher;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

public class PhotoScanGuidanceActivity extends XActivity implements View.OnClickListener {

    private TextureVideoView videoPlayer;
    private TextView tipsText;
    // entrance
    private String entrance;
    /**
     * True when BillingManager already reports the scan product id checked in initData as
     * purchased; then the other two flags stay false and purchase uses group 1010.
     */
    private boolean isScanAppInstalled;
    /**
     * Read only when isScanAppInstalled is false; selects group 1007.
     */
    private boolean hasFreeQuota;
    /**
     * Read only when isScanAppInstalled is false; picks group 1004 over 1001 when hasFreeQuota is
     * false.
     */
    private boolean useYearlyProduct;
    private PurchaseLauncher billingHelper;

    /**
     * The entrance travels as EXTRA_ENTRANCE, later tags every stats event and, when it is
     * "equation", triggers EquationScanEvent after a purchase.
     */
    public static void start(Context context, String entrance) {
        Intent intent = new Intent(context, PhotoScanGuidanceActivity.class);
        intent.putExtra("EXTRA_ENTRANCE", entrance);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_guidance);
        videoPlayer = findViewById(R.id.video_player);
        tipsText = findViewById(R.id.tv_scan_tips);
        findViewById(R.id.img_close).setOnClickListener(this);
        findViewById(R.id.btn_try).setOnClickListener(this);
        // initData writes into tipsText, so it must run after the findViewById calls above.
        initData();
        setupVideo();
        ImmersionBar.with(this).statusBarColor(R.color.photo_scan_guidance_status_bar_color).statusBarDarkFont(true).init();
    }


    private void initData() {
        BillingManager.getInstance().addListener(purchaseCallback);
        billingHelper = BillingManager.getInstance().getBillingHelper();
        entrance = getIntent().getStringExtra("EXTRA_ENTRANCE");
        if (BillingManager.getInstance().isPurchased("com.calculatorplus.calculatorplus.mathscan")) {
            isScanAppInstalled = true;
        } else {
            hasFreeQuota = AppSettings.isTwentyOffActive();
            useYearlyProduct = DiscountManager.getInstance().isDiscountActive();
        }
        final String content = getString(R.string.scan_guidance_tips);
        // The size and colour spans run from the first "1" in the tip string to one character
        // before its end.
        int colorStartIndex = content.indexOf("1");
        SpannableString styleSpan = new SpannableString(content);
        styleSpan.setSpan(new AbsoluteSizeSpan((int) DensityUtils.spToPx(20)), colorStartIndex, content.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styleSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.one_second_color)), colorStartIndex, content.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipsText.setText(styleSpan);
        StatsLogger.logFunctionEvent("scan_guide", "show", "scan_guide_tryentrance_" + entrance);
    }

    private void setupVideo() {
        videoPlayer.setPlayLooping(true);
        videoPlayer.setScaleType(ScaleManager.ScaleType.CENTER_CROP);

        // The raw video is copied to a fixed path only when no file is there; the second check
        // skips playback if the copy left no file.
        final File videoFile = new File(RawFileUtils.VIDEO_PATH);
        if (!videoFile.exists()) {
            RawFileUtils.copyRawToFile(R.raw.scan_guide, RawFileUtils.VIDEO_PATH);
        }

        if (videoFile.exists()) {
            videoPlayer.setVideoFilePath(videoFile.getAbsolutePath());
            videoPlayer.prepare();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes on every return to the front and pauses in onPause, with looping set
        // once in setupVideo.
        if (videoPlayer != null && !videoPlayer.isPlaying()) {
            videoPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_try) {
            purchase();
            StatsLogger.logFunctionEvent("scan_guide", "click", "scan_guide_tryentrance_" + entrance);
        } else if (v.getId() == R.id.img_close) {
            finish();
            StatsLogger.logFunctionEvent("scan_guide", "click", "scan_guide_closeentrance_" + entrance);
        }
    }

    private void purchase() {
        // While the user already holds a plan, taps do nothing.
        if (PurchaseGuard.isPurchased()) {
            return;
        }
        // The last id of the chosen group is launched: 1010 when the scan product is owned, 1007
        // with hasFreeQuota, otherwise 1004 or 1001 by useYearlyProduct; a null or empty group or
        // an empty last id shows a network toast instead.
        if (isScanAppInstalled) {
            final String[] gaidScanOnetimeIds = ProductIds.getSkus(1010);
            if (gaidScanOnetimeIds == null || gaidScanOnetimeIds.length == 0 || TextUtils.isEmpty(gaidScanOnetimeIds[gaidScanOnetimeIds.length - 1])) {
                ToastUtils.show("Please check your network connections, and try again.");
                return;
            }
            billingHelper.launch(this, gaidScanOnetimeIds[gaidScanOnetimeIds.length - 1], "subs");
        } else {
            if (hasFreeQuota) {
                final String[] gaidVipOnetimeIds = ProductIds.getSkus(1007);
                if (gaidVipOnetimeIds == null || gaidVipOnetimeIds.length == 0 || TextUtils.isEmpty(gaidVipOnetimeIds[gaidVipOnetimeIds.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                billingHelper.launch(this, gaidVipOnetimeIds[gaidVipOnetimeIds.length - 1], "subs");
            } else {
                // When useYearlyProduct is false both arrays are requested with 1001, and the
                // launched id is read from the second.
                final String[] gpTimeLimitedYearlyIds = ProductIds.getSkus(useYearlyProduct ? 1004 : 1001);
                final String[] gpTimeLimitLifelongIds = ProductIds.getSkus(1001);
                if (gpTimeLimitedYearlyIds == null || gpTimeLimitedYearlyIds.length == 0 || TextUtils.isEmpty(gpTimeLimitedYearlyIds[gpTimeLimitedYearlyIds.length - 1])) {
                    ToastUtils.show("Please check your network connections, and try again.");
                    return;
                }
                String productId = useYearlyProduct ? gpTimeLimitedYearlyIds[gpTimeLimitedYearlyIds.length - 1] : gpTimeLimitLifelongIds[gpTimeLimitLifelongIds.length - 1];
                billingHelper.launch(this, productId, "subs");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingManager.getInstance().removeListener(purchaseCallback);
    }

    private BillingListener purchaseCallback = new BillingListener() {
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            super.onPurchasesUpdated(purchases);
            // A purchase counts only when its SKU equals an id in group 2002; null lists,
            // purchases and SKUs are skipped, leaving isScanPurchased false for them.
            boolean isScanPurchased = false;
            if (purchases != null) {
                for (Purchase item : purchases) {
                    if (item != null) {
                        String productId = item.getSku();
                        if (productId != null) {
                            final String[] gaidScanOnetime = ProductIds.getSkus(2002);
                            for (String id : gaidScanOnetime) {
                                if (TextUtils.equals(productId, id)) {
                                    isScanPurchased = true;
                                }
                            }
                        }
                    }
                }
            }
            if (isScanPurchased) {
                if (TextUtils.equals("equation", entrance)) {
                    EventBus.getDefault().post(new EquationScanEvent());
                }
                EventBus.getDefault().post(new ScanUnlockEvent());
                // The stored count is raised before the check, so onFirstScanPurchased runs only
                // on the purchase that brings it to exactly 1.
                AppSettings.setScanCount(AppSettings.getScanCount() + 1);
                if (AppSettings.getScanCount() == 1) AppSettings.onFirstScanPurchased();
                // finish only schedules closing, so the event posts and the log below still run.
                PhotoScanGuidanceActivity.this.finish();
                if (SubscribeConfig.isAdRemovalEnabled()) {
                    EventBus.getDefault().post(new AdRemovedEvent());
                }
                EventBus.getDefault().post(new PurchaseCompletedEvent());
                StatsLogger.logFunctionEvent("scan_guide", "buy_success", "entrance_" + PhotoScanGuidanceActivity.this.entrance);
            }
        }

        @Override
        public void onBillingMessage(String billingResponse, int purchaseState) {
            super.onBillingMessage(billingResponse, purchaseState);
        }

        @Override
        public void onPurchaseResult(int responseCode) {
            super.onPurchaseResult(responseCode);
            // Any non-zero response code counts as a failure and is logged twice under
            // svip_activity.
            if (responseCode != 0) {
                StatsLogger.logFunctionEvent("svip_activity", "buy_fail", responseCode + "");
                StatsLogger.logFunctionEvent("svip_activity", "buy_fail", "equation_result");
            }
        }
    };

}
