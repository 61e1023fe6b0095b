/*
 * Starts the subscription purchase, discount and detention activities directly, with billing and
 * settings reset before each test. Remote values are set through RemoteConfig.update, and a
 * discount is placed an hour in the past so its countdown can be checked. Each buy is checked for
 * which product it launches, or for the network toast when no product list applies. Only a
 * purchase delivered through BillingManager.addPurchaseForTest closes a page. Close paths lead to
 * the detention page or through a dialog, and the callbacks given to start set detentionFinished.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calculator.calculatorplus.StartedScreens.lastPurchaseLaunch;
import static com.calculator.calculatorplus.StartedScreens.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.StartedScreens;
import com.calculator.calculatorplus.config.RemoteConfig;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.daltarel.billing.BillingManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The subscription screens that nothing in the app opens, each started on its own. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreensTest {

    /**
     * The toast a buy button shows whenever it has no product list to launch, for example with no
     * remote values at all.
     */
    private static final String NETWORK_TOAST = "Please check your network connections, and try again.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the callbacks passed to start; each test that sets it checks it only after destroying
     * its pages.
     */
    private boolean detentionFinished;

    @Before
    public void freshBillingAndSettings() throws Exception {
        StartedScreens.resetBillingAndSettings();
    }

    @Test
    public void purchasePageWithoutRemoteValuesKeepsItsTextsToastsAndClosesToTheDetentionPage() {
        SVipPurchaseActivity.start(true, false, "test", () -> detentionFinished = true, 0);
        ActivityController<SVipPurchaseActivity> page = started(SVipPurchaseActivity.class);
        Activity activity = page.get();
        // Without remote values, the yearly price keeps its default string.
        assertEquals(activity.getString(R.string.subscribe_price_default), text(activity, R.id.tv_yearly_price));
        for (int id : new int[]{R.id.lly_monthly, R.id.lly_yearly, R.id.lly_life_time}) {
            // The toast record is reset on each round, so each button's own toast is checked.
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();  // ButterKnife takes the next click only after this
            assertEquals(NETWORK_TOAST, ShadowToast.getTextOfLatestToast());
        }
        activity.findViewById(R.id.img_close).performClick();
        assertTrue(activity.isFinishing());
        // The detention page is opened 200 ms after the close, so the looper must run that long
        // before it can be started.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        ActivityController<SVipDetentionActivity> detention = started(SVipDetentionActivity.class);
        page.destroy();
        detention.destroy();
        // The callback given to start has run by the time both pages are destroyed.
        assertTrue(detentionFinished);
    }

    @Test
    public void purchasePageShowsRemotePricesTurnsTheBannerCountsDownAndBuysOnlyWhenPaid() throws Exception {
        // Prices come as pipe-separated lists; 4001 gives the banner two images, and both SKU keys
        // name the same product, so the yearly buy launches it.
        remote("1010", "$1|$2|$30", "1011", "$0.9|$1.8|$27", "1012", "$0.8|$1.6|$24", "1013", "$0.7|$1.4|$21",
                "1018", "$10|$9|$8|$7", "4001", "a.png|b.png", "skus_1005", "sku.yearly.10off", "skus_2003", "sku.yearly.10off");
        // Starting the discount an hour ago leaves just under 23 hours on the countdown.
        AppSettings.setDiscountStartTime(System.currentTimeMillis() - 3600 * 1000L);
        SVipPurchaseActivity.start(false, false, "test", null, 0);
        ActivityController<SVipPurchaseActivity> page = started(SVipPurchaseActivity.class);
        Activity activity = page.get();
        assertEquals("$9 per year", text(activity, R.id.tv_yearly_price));
        assertEquals("Renews automatically at $1.8 until cancelled.", text(activity, R.id.tv_subscribe_tips));

        // The banner's first child is the pager whose page is checked.
        ViewPager banner = (ViewPager) ((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0);
        String countDown = text(activity, R.id.tv_count_down);
        assertTrue(countDown, countDown.startsWith("22:59:"));
        // 2.1 s of looper time turns the banner to its second image and moves the countdown on.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, banner.getCurrentItem());
        assertNotEquals(countDown, text(activity, R.id.tv_count_down));

        activity.findViewById(R.id.lly_yearly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A product was found, so no network toast was shown.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(lastPurchaseLaunch().contains("sku.yearly.10off"));
        assertFalse(activity.isFinishing());

        BillingManager.getInstance().addPurchaseForTest(new Purchase("sku.yearly.10off", "token"));
        shadowOf(Looper.getMainLooper()).idle();
        // The delivered purchase closes the page and adds one to the purchase count.
        assertTrue(activity.isFinishing());
        assertEquals(1, AppSettings.getPurchaseCount());
        page.destroy();
    }

    @Test
    public void buyButtonsGoByTheProductListOfThePriceInForce() throws Exception {
        remote("skus_1004", "sku.monthly.10off", "skus_1003", "sku.lifetime");
        SVipPurchaseActivity.start(false, false, "test", null, 0);
        ActivityController<SVipPurchaseActivity> page = started(SVipPurchaseActivity.class);
        page.get().findViewById(R.id.lly_monthly).performClick();  // no discount and no original monthly list
        shadowOf(Looper.getMainLooper()).idle();
        // The monthly tap has no list to launch, so it toasts.
        assertEquals(NETWORK_TOAST, ShadowToast.getTextOfLatestToast());
        page.get().findViewById(R.id.lly_life_time).performClick();  // the missing discounted list does not matter
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastPurchaseLaunch().contains("sku.lifetime"));
        page.destroy();
    }

    @Test
    public void discountPageCountsDownFailsUnpaidBuyAndClosesThroughItsDialog() throws Exception {
        remote("skus_1008", "sku.yearly.20off");
        AppSettings.setDiscountStartTime(System.currentTimeMillis() - 3600 * 1000L);
        SVipDiscountActivity.start(app, "test");
        ActivityController<SVipDiscountActivity> page = started(SVipDiscountActivity.class);
        Activity activity = page.get();
        String countDown = text(activity, R.id.tv_count_down);
        assertTrue(countDown, countDown.startsWith("22:59:"));
        // After 1.1 s the countdown text has ticked at least once.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        assertNotEquals(countDown, text(activity, R.id.tv_count_down));
        // In the background the countdown stands still, and it goes on when the page is back.
        page.pause();
        countDown = text(activity, R.id.tv_count_down);
        // 2.1 s with the page paused leaves the text unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        assertEquals(countDown, text(activity, R.id.tv_count_down));
        page.resume();

        activity.findViewById(R.id.btn_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastPurchaseLaunch().contains("sku.yearly.20off"));
        assertFalse(activity.isFinishing());

        // Closing first shows a dialog; only its leave button finishes the page.
        activity.findViewById(R.id.img_close).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_leave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        page.destroy();
    }

    @Test
    public void detentionPageStartsTheDiscountAndItsOfferFailsUnpaid() throws Exception {
        remote("skus_1005", "sku.yearly.10off");
        SVipDetentionActivity.start("test", () -> detentionFinished = true);
        ActivityController<SVipDetentionActivity> page = started(SVipDetentionActivity.class);
        // Opening the detention page starts the discount itself, without a start time set
        // beforehand.
        assertTrue(DiscountManager.getInstance().isDiscountActive());
        page.get().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastPurchaseLaunch().contains("sku.yearly.10off"));
        assertFalse(page.get().isFinishing());
        // Launching the offer without delivering a purchase leaves the user unpurchased and the
        // page open.
        assertFalse(PurchaseGuard.isPurchased());
        page.destroy();
        assertTrue(detentionFinished);
    }

    private static void remote(String... keysAndValues) throws Exception {
        JSONObject answer = new JSONObject();
        // Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            answer.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // All the pairs reach the config in one update.
        RemoteConfig.getInstance().update(answer);
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
