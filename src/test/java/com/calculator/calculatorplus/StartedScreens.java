/*
 * Helpers for Robolectric tests that put back the state a new process would have by clearing
 * static fields through reflection, drive the push handler and the main looper, and check the
 * activity start the app requested. AppRunner's restart and push actions use forget and push.
 */
package com.calculator.calculatorplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calculator.calculatorplus.prefs.PrefsStore;
import com.daltarel.billing.BillingManager;
import com.umeng.umengsdk.Push;
import com.umeng.umengsdk.flurry.PushMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** For tests of the screens that start on their own (nothing in the app opens them). */
public final class StartedScreens {

    private StartedScreens() {
    }

    /** A billing service with no purchases and settings of this test's own (statics outlive a test). */
    public static void resetBillingAndSettings() throws Exception {
        forget(BillingManager.class, "instance");
        resetSettings();
    }

    /** Lets background threads work until done holds (at most 30 s), running what they post to the main thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1500 turns of 20 ms is 30 s. When the time runs out, it returns without failing, so the
        // caller must check the condition itself.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sets a static field of type back to null, as a new process has it (statics outlive a test). */
    public static void forget(Class<?> type, String field) throws Exception {
        Field held = type.getDeclaredField(field);
        held.setAccessible(true);
        // A null receiver works only for a static field, and the field must not be final for set
        // to succeed.
        held.set(null, null);
    }

    /** Settings of this test's own: the preferences cache outlives a test. */
    public static void resetSettings() throws Exception {
        // The cache must be a static Map; clearing it makes later reads load the settings afresh.
        Field cache = PrefsStore.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A push message with this text and data reaches the handler the app gave the push SDK. */
    public static void push(String content, Map<String, String> data) throws Exception {
        // The handler is null until the app has registered one with Push, and calling push before
        // that throws NullPointerException.
        Field handler = Push.class.getDeclaredField("messageCallback");
        handler.setAccessible(true);
        ((Push.PushMessageCallback) handler.get(null)).dealWithCustomMessage(RuntimeEnvironment.getApplication(),
                new PushMessage("1", null), content, data);
    }

    /** Creates and shows the activity the app asked to start last, which must be of this type. */
    public static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails with an assertion error on a different class; if no start is queued, the intent is
        // null and this throws.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The purchase the billing service was last asked for, as it logs it. */
    public static String lastPurchaseLaunch() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PurchaseLauncher");
        // Returns an empty string when the billing service has logged nothing.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }
}
