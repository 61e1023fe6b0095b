/*
 * Starts the photo-scan guidance and limit-tips activities directly, through their static start
 * methods and StartedScreens.started, after billing and settings are reset before each test. The
 * guidance test gives remote SKUs and a fake media length. It then checks the highlighted tip,
 * that the video keeps looping, and that only a delivered purchase closes the page and counts a
 * scan. The limit-tips test checks the texts chosen by start's flag and that the button closes the
 * page.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calculator.calculatorplus.StartedScreens.lastPurchaseLaunch;
import static com.calculator.calculatorplus.StartedScreens.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.StartedScreens;
import com.calculator.calculatorplus.config.RemoteConfig;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.util.RawFileUtils;
import com.calculator.calculatorplus.widget.TextureVideoView;
import com.daltarel.billing.BillingManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** The photo-scan screens that nothing in the app opens, each started on its own. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScanScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshBillingAndSettings() throws Exception {
        // Purchases and counts left in the billing singleton or in settings by an earlier test
        // would change which page closes and what is counted.
        StartedScreens.resetBillingAndSettings();
    }

    @Test
    public void guidanceLoopsItsVideoAndTryBuysOnlyWhenPaid() throws Exception {
        // Robolectric decodes no video: the copied file is given a 1-second length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RawFileUtils.VIDEO_PATH), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both keys name the same product, so whichever one the page reads, the purchase it
        // launches names sku.monthly.
        RemoteConfig.getInstance().update(new JSONObject().put("skus_1001", "sku.monthly").put("skus_2002", "sku.monthly"));
        PhotoScanGuidanceActivity.start(app, "test");
        ActivityController<PhotoScanGuidanceActivity> page = started(PhotoScanGuidanceActivity.class);
        Activity activity = page.get();
        Spanned tips = (Spanned) ((TextView) activity.findViewById(R.id.tv_scan_tips)).getText();
        // The first colour span begins at the first '1' in the tips text.
        assertEquals(tips.toString().indexOf('1'), tips.getSpanStart(tips.getSpans(0, tips.length(), ForegroundColorSpan.class)[0]));

        TextureVideoView video = activity.findViewById(R.id.video_player);
        // 2.5 s of looper time is well past the 1-second length set above, so a video still
        // playing has started over rather than stopped.
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        assertTrue(video.isPlaying());

        activity.findViewById(R.id.btn_try).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The try button launches the purchase, but the page stays open while nothing is paid.
        assertTrue(lastPurchaseLaunch().contains("sku.monthly"));
        assertFalse(activity.isFinishing());

        // Delivering the purchase closes the page and counts one scan.
        BillingManager.getInstance().addPurchaseForTest(new Purchase("sku.monthly", "token"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, AppSettings.getScanCount());
        page.destroy();
    }

    @Test
    public void limitTipsShowTheirTextsAndCloseOnGotIt() {
        // With true, start picks the "now" title and tips.
        PhotoScanLimitTipsActivity.start(app, true);
        ActivityController<PhotoScanLimitTipsActivity> page = started(PhotoScanLimitTipsActivity.class);
        Activity activity = page.get();
        assertEquals(activity.getString(R.string.limit_tips_title_now), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(activity.getString(R.string.limit_tips_now), ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString());
        activity.findViewById(R.id.tv_get_it).performClick();
        assertTrue(activity.isFinishing());
        page.destroy();
    }
}
