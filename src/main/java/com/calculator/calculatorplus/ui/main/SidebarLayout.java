/*
 * Builds the sliding side menu from slidebar_layout: mode entries, a photo entry, settings
 * checkboxes, decimal mark choice, feedback, about and version text. Checkbox states are read from
 * AppSettings, FloatWindowManager and WifiScanManager at construction. Each click writes the new
 * state back and notifies others, through the SidebarItemListener for mode changes and through
 * EventBus events for settings. The view registers with EventBus only while attached to a window
 * and uses events to update the photo entry, its red point and the floating calculator's decimal
 * marks. Turning on the floating window without overlay permission starts ReturnToAppThread, which
 * waits for the grant, then reopens MainActivity and shows the bubble.
 */
package com.calculator.calculatorplus.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.config.FeatureConfig;
import com.calculator.calculatorplus.event.DecimalMarkChangedEvent;
import com.calculator.calculatorplus.event.FloatWindowCheckEvent;
import com.calculator.calculatorplus.event.FloatWindowStateEvent;
import com.calculator.calculatorplus.event.ScanResultCloseEvent;
import com.calculator.calculatorplus.event.ShowByStrategyEvent;
import com.calculator.calculatorplus.event.VibrationChangedEvent;
import com.calculator.calculatorplus.event.VibrationSettingEvent;
import com.calculator.calculatorplus.event.VibrationStickyEvent;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.ui.floatwindow.FloatWindowManager;
import com.calculator.calculatorplus.ui.settings.AboutActivity;
import com.calculator.calculatorplus.ui.settings.DecimalMarkPopup;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.FeedbackHelper;
import com.calculator.calculatorplus.util.PermissionUtil;
import com.ox.component.AppContext;
import com.ox.component.utils.thread.ThreadPool;
import com.daltarel.core.AppConfig;
import com.daltarel.wifiscan.WifiScanManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SidebarLayout extends SlidingPaneLayout implements View.OnClickListener {

    private static final String TAG = SidebarLayout.class.getSimpleName();
    private CheckBox memoryCheck;
    private CheckBox windowCheck;
    private CheckBox vibrationCheck;
    private CheckBox wifiCheck;
    private TextView decimalStyleText;
    private View decimalMarkLayout;
    private DecimalMarkPopup decimalMarkPopup;
    private RelativeLayout photoLayout;
    private View redPointTips;
    private TextView versionText;
    private ReturnToAppThread returnThread;

    public SidebarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children must be inflated before initViews looks them up by id.
        inflate(context, R.layout.slidebar_layout, this);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // view
        findViewById(R.id.basic).setOnClickListener(this);
        findViewById(R.id.scientific).setOnClickListener(this);
        findViewById(R.id.equation).setOnClickListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        findViewById(R.id.tv_about).setOnClickListener(this);
        memoryCheck = findViewById(R.id.check_memory);
        windowCheck = findViewById(R.id.check_window);
        vibrationCheck = findViewById(R.id.check_vibration);
        wifiCheck = findViewById(R.id.check_wifi);
        decimalStyleText = findViewById(R.id.tv_decimal_style);
        decimalMarkLayout = findViewById(R.id.ll_decimal_mark);
        photoLayout = findViewById(R.id.photo);
        redPointTips = findViewById(R.id.red_point_tips);
        decimalMarkLayout.setOnClickListener(this);
        memoryCheck.setOnClickListener(this);
        windowCheck.setOnClickListener(this);
        vibrationCheck.setOnClickListener(this);
        wifiCheck.setOnClickListener(this);
        //version
        versionText = findViewById(R.id.tv_version);
        String version = AppConfig.getInstance().getVersionName();
        versionText.setText("V " + version);

        //data
        decimalStyleText.setText(AppSettings.getDecimalStyle());
        // These reflect stored state only at construction; later changes made elsewhere are not
        // pulled back into the checkboxes.
        memoryCheck.setChecked(AppSettings.isShowMemoryButton());
        windowCheck.setChecked(FloatWindowManager.isEnabled());
        vibrationCheck.setChecked(AppSettings.isVibrate());
        wifiCheck.setChecked(WifiScanManager.getInstance().isEnabled());
        updatePhotoVisibility();
    }

    // 根据配置决定是否显示拍照入口
    private void updatePhotoVisibility() {
        // The click listener is attached only when the entry is shown, so a hidden entry cannot
        // send onPhotoClick.
        if (FeatureConfig.getInstance().isPhotoEnabled()) {
            photoLayout.setVisibility(VISIBLE);
            photoLayout.setOnClickListener(this);
        } else {
            photoLayout.setVisibility(GONE);
        }

        // 红点只在拍照入口开启且设置允许的情况下显示
        if (FeatureConfig.getInstance().isPhotoEnabled() && AppSettings.isShowRedPoint()) {
            // This method only ever turns the red point on; onScanResultClose hides it, and
            // disabling the photo entry later leaves it as it was.
            redPointTips.setVisibility(VISIBLE);
        }
    }

    public void setOnClickSidebarItemListener(SidebarItemListener listener) {
        this.sidebarItemListener = listener;
    }

    /**
     * Null until setOnClickSidebarItemListener is called; while null, the mode and photo entries
     * do nothing and log nothing.
     */
    private SidebarItemListener sidebarItemListener;

    @Override
    public void onClick(View v) {
        // A CheckBox toggles itself before its click listener runs, so isChecked in the checkbox
        // cases already gives the state the user just chose.
        switch (v.getId()) {
            case R.id.basic:
                if (sidebarItemListener != null) {
                    sidebarItemListener.onBasicClick();
                    StatsLogger.logFunction("enter_basic_calculator");
                }
                break;
            case R.id.scientific:
                if (sidebarItemListener != null) {
                    sidebarItemListener.onScientificClick();
                    StatsLogger.logFunction("enter_scientific_calculator");
                }
                break;
            case R.id.equation:
                if (sidebarItemListener != null) {
                    sidebarItemListener.onEquationClick();
                    StatsLogger.logFunction("enter_equation_calculator");
                }
                break;
            case R.id.photo:
                if (sidebarItemListener != null) {
                    sidebarItemListener.onPhotoClick();
                }
                break;
            case R.id.check_memory:
                StatsLogger.logFunction("setting_click_memory_check");
                if (memoryCheck.isChecked()) {
                    AppSettings.setShowMemoryButton(true);
                } else {
                    AppSettings.setShowMemoryButton(false);
                }
                if (sidebarItemListener != null) {
                    sidebarItemListener.onMemoryChanged();
                }
                // The floating calculator is not reached through the sidebar listener, so the new
                // memory setting is pushed into its calculator view directly when one exists.
                if (FloatWindowManager.getInstance() != null &&
                        FloatWindowManager.getInstance().getWindowView().getCalculatorView() != null) {
                    FloatWindowManager.getInstance().getWindowView().getCalculatorView()
                            .setMemoryVisible(AppSettings.isShowMemoryButton());
                }
                break;
            case R.id.check_window:
                StatsLogger.logFunction("setting_click_window_check");
                // Without overlay permission the toggle is deferred: the permission screen opens
                // and ReturnToAppThread enables the window once access is granted. Both events
                // below are posted in either case, including while the permission is still
                // pending.
                if (PermissionUtil.needsOverlayPermission(AppContext.getContext())) {
                    requestOverlayPermission();
                } else {
                    FloatWindowManager.getInstance().toggle();
                }
                EventBus.getDefault().post(new FloatWindowCheckEvent());
                EventBus.getDefault().post(new FloatWindowStateEvent());
                break;
            case R.id.check_vibration:
                StatsLogger.logFunction("setting_click_vibration_check");
                if (vibrationCheck.isChecked()) {
                    AppSettings.setVibrate(true);
                } else {
                    AppSettings.setVibrate(false);
                }
                EventBus.getDefault().post(new VibrationChangedEvent());
                // The sticky post keeps the latest vibration event for subscribers that register
                // later, while the other two reach only current subscribers.
                EventBus.getDefault().postSticky(new VibrationStickyEvent());
                EventBus.getDefault().post(new VibrationSettingEvent());
                // As with memory, the floating calculator view gets the new vibration flag
                // directly.
                if (FloatWindowManager.getInstance() != null &&
                        FloatWindowManager.getInstance().getWindowView().getCalculatorView() != null) {
                    FloatWindowManager.getInstance().getWindowView().getCalculatorView()
                            .setVibration(AppSettings.isVibrate());
                }
                break;
            case R.id.ll_decimal_mark:
                StatsLogger.logFunction("setting_click_decimal_select");
                showDecimalMarkPopup();
                break;
            case R.id.check_wifi:
                StatsLogger.logFunction("setting_click_wifi_scan_check");
                onWifiCheckClicked();
                break;
            case R.id.tv_feedback:
                StatsLogger.logFunction("setting_click_feedback");
                FeedbackHelper.sendFeedback(AppContext.getContext());
                break;
            case R.id.tv_about:
                StatsLogger.logFunction("setting_click_about");
                AppContext.getContext().startActivity(AboutActivity.newIntent(AppContext.getContext()));
                break;
            default:
                break;
        }
    }

    void onWifiCheckClicked() {
        boolean isEnabled = wifiCheck.isChecked();
        // The stored flag is set from the checkbox's new state before startScan, which is called
        // whether scanning was turned on or off.
        WifiScanManager.getInstance().setWifiScanEnabled(isEnabled);
        WifiScanManager.getInstance().startScan(getContext(), true);
    }

    private void restartReturnThread() {
        // An earlier poller is told to stop and sees the flag at its next loop check, after at
        // most one 50 ms sleep, so repeated requests do not leave several threads waiting.
        if (returnThread != null) {
            returnThread.cancel();
        }

        returnThread = new ReturnToAppThread();
        returnThread.start();
    }

    // 等待悬浮窗权限授予后返回应用并显示悬浮窗
    private static class ReturnToAppThread extends Thread {
        /**
         * Written by the thread calling cancel and read by the polling loop, hence volatile so the
         * loop sees the change.
         */
        private volatile boolean stopped;
        private long startTime;
        @Override
        public void run() {
            super.run();

            startTime = SystemClock.elapsedRealtime();
            // 最多等待 5 分钟
            while (!stopped && SystemClock.elapsedRealtime() - startTime < 300 * 1000) {
                // Polls every 50 ms; 300 * 1000 ms is 300 s, after which, or after cancel, the
                // loop ends without opening anything. An interrupt only cuts one sleep short, and
                // polling continues.
                if (PermissionUtil.needsOverlayPermission(AppContext.getContext())) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent(AppContext.getContext(), MainActivity.class);
                    // Starting an Activity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK, and the start here goes through
                    // AppContext.getContext().
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppContext.getContext().startActivity(intent);
                    ThreadPool.post(new Runnable() {
                        @Override
                        public void run() {
                            // Enabling and showing the bubble runs on the main thread, not on this
                            // polling thread: a window is added from a thread with a Looper.
                            FloatWindowManager.setEnabled(true);
                            FloatWindowManager.getInstance().showBubble();
                        }
                    });
                    // One grant triggers one return, and break ends the thread.
                    break;
                }
            }
        }
        void cancel() {
            stopped = true;
        }
    }
    private void requestOverlayPermission() {
        // The poller starts before the permission screen opens, so the grant is noticed while the
        // user is still in that screen.
        restartReturnThread();
        PermissionUtil.requestOverlayPermission(AppContext.getContext());
    }

    public interface SidebarItemListener {
        void onEquationClick();

        void onScientificClick();

        void onPhotoClick();

        void onMemoryChanged();

        void onBasicClick();
    }

    private void showDecimalMarkPopup() {
        // Created on first use and reused; the listener copies the chosen mark's text into the
        // sidebar label.
        if (decimalMarkPopup == null) {
            decimalMarkPopup = new DecimalMarkPopup(getContext());
            decimalMarkPopup.setListener(new DecimalMarkPopup.OnMarkSelectedListener() {
                @Override
                public void onMarkSelected(String text) {
                    if (decimalStyleText != null) {
                        decimalStyleText.setText(text);
                    }
                }
            });
        }

        decimalMarkPopup.showAboveAnchor(decimalMarkLayout);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A popup still showing when the sidebar leaves its window is dismissed, and unregistering
        // matches the registration in onAttachedToWindow, so events arrive only while attached.
        if (decimalMarkPopup != null && decimalMarkPopup.isShowing()) {
            decimalMarkPopup.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    /**
     * The floating calculator's existing input, result and memory are rewritten with swapSeparators to
     * match the new mark, while it is out of its window (in it, it swaps its own).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecimalMarkChanged(DecimalMarkChangedEvent event) {
        if (FloatWindowManager.getInstance() != null &&
                FloatWindowManager.getInstance().getWindowView().getCalculatorView() != null &&
                !FloatWindowManager.getInstance().getWindowView().isAttachedToWindow()) {
            FloatWindowManager.getInstance().getWindowView().getCalculatorView().onDecimalMarkChanged(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanResultClose(ScanResultCloseEvent event) {
        // Hides the red point that updatePhotoVisibility may have shown.
        if (redPointTips != null) {
            redPointTips.setVisibility(GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowByStrategy(ShowByStrategyEvent event) {
        // Re-applies the photo entry's visibility after a strategy change; this can attach its
        // click listener or show the red point, but never hides the red point.
        updatePhotoVisibility();
    }

}
