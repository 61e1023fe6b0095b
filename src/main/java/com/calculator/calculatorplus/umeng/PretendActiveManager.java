/*
 * Launches PretendActivity when the screen turns on unlocked or the user unlocks the device, at
 * most once an hour and at most five times per day-of-month. The singleton registers itself as a
 * runtime broadcast receiver on the application context; onReceive filters the two actions and
 * defers to showPretenderIfAllowed. The daily counter lives only in this object's fields, so it
 * restarts from zero with each new process, while the last-show time is kept in PrefsStore and so
 * outlives the process. registerScreenReceiver must be called before any broadcast arrives.
 */
package com.calculator.calculatorplus.umeng;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calculator.calculatorplus.prefs.PrefsStore;
import com.ox.component.AppContext;
import com.ox.component.log.Logger;
import com.store.config.StoreConfig;

import java.util.Calendar;

public class PretendActiveManager extends BroadcastReceiver {
    private static final boolean logEnabled = StoreConfig.isDebug();
    /**
     * Created lazily under the class lock in getInstance and never cleared, so the receiver and
     * its counters persist for the life of the process.
     */
    private static PretendActiveManager instance = null;
    private Context appContext;
    private int showCountToday = 0;
    /**
     * Day-of-month number, 1 to 31, of the last check; 0 until the first call, so the first call
     * always resets showCountToday.
     */
    private int lastShowDay = 0;

    private PretendActiveManager() {
        appContext = AppContext.getContext();
    }

    public static synchronized PretendActiveManager getInstance() {
        if (instance == null) {
            instance = new PretendActiveManager();
        }
        return instance;
    }

    /**
     * SCREEN_ON is only delivered to receivers registered in code, which is why this registers at
     * runtime against the application context rather than through the manifest.
     */
    public void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        appContext.registerReceiver(this, filter);
    }

    /**
     * SCREEN_ON with the keyguard still up does nothing beyond logging; the later USER_PRESENT
     * from unlocking triggers the attempt instead. When both arrive close together, the one-hour
     * gap in showPretenderIfAllowed stops a second launch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
            StatsLogger.logFunctionEvent("s_on", "status", String.valueOf(inKeyguardRestrictedInputMode));
            if (!inKeyguardRestrictedInputMode) {
                showPretenderIfAllowed();
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            StatsLogger.logFunction("ps");
            showPretenderIfAllowed();
        }
    }

    /**
     * The day check runs before the cap check so the cap applies per calendar day. For example,
     * five shows on the 3rd make a sixth call that day return false, and the first call on the 4th
     * resets the count to 0.
     */
    public boolean showPretenderIfAllowed() {
        boolean shown = false;
        // Only the day of month is compared, not month or year.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (day != lastShowDay) {
            lastShowDay = day;
            showCountToday = 0;
        }
        if (showCountToday >= 5) {
            return false;
        }
        long lastTime = PrefsStore.getGlobal().getLongOrMinusOne("SP_KEY_LAST_SHOW_PRETENDER_TIME");
        long curTime = System.currentTimeMillis();
        // One hour, 3,600,000 ms. For example, a show stored at 10:00 blocks a call at 10:59 and
        // allows one at 11:01.
        long showPretenderInterval = 1 * 60 * 60 * 1000L;
        if (curTime - lastTime > showPretenderInterval) {
            Intent showPretenderIntent = new Intent(appContext, PretendActivity.class);
            showPretenderIntent.putExtra("INTENT_KEY_IGNORE_STATISTICS", true);
            // NEW_TASK is required because appContext is not an Activity context.
            showPretenderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(showPretenderIntent);
            if (logEnabled) Logger.d("PretendActiveManager", "showPretender");
            // The time is stored, and the count bumped, only after startActivity returns. An
            // exception from the launch therefore leaves both untouched.
            PrefsStore.getGlobal().putLong("SP_KEY_LAST_SHOW_PRETENDER_TIME", curTime);
            showCountToday++;
            shown = true;
        }
        return shown;
    }
}
