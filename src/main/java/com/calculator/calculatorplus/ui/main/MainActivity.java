/*
 * Runs the calculator's single screen, which hosts a three-page pager (basic/scientific
 * calculator, equation solver, photo scan), a sidebar drawer that switches between those modes,
 * and a history page that a drag gesture opens over the calculator. Sidebar callbacks set
 * currentType and the pager page, and then updateTitle, drag enabling and orientation locking
 * follow from that type. DragLayout callbacks open and close the history fragment by way of the
 * framework fragment manager and the tag "HistoryFragment". Lifecycle methods keep daily-launch
 * counters, start update and rate-dialog checks, save history to the database, and save and
 * restore the mode and display text across recreation. Strategy and country callbacks are
 * registered in onCreate and removed in onDestroy, and they refresh the sidebar red-point badge on
 * the UI thread.
 */
package com.calculator.calculatorplus.ui.main;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.app.XActivity;
import com.calculator.calculatorplus.db.HistoryDatabase;
import com.calculator.calculatorplus.db.ResultEntry;
import com.calculator.calculatorplus.event.SaveMemoryEvent;
import com.calculator.calculatorplus.event.CheckDegEvent;
import com.calculator.calculatorplus.event.ShowScanGuidanceEvent;
import com.calculator.calculatorplus.event.RedPointHiddenEvent;
import com.calculator.calculatorplus.event.ShowByStrategyEvent;
import com.calculator.calculatorplus.model2.StatusMessage;
import com.calculator.calculatorplus.giftbox.GiftBox;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.strategy.StrategyManager;
import com.calculator.calculatorplus.ui.RateDialogHelper;
import com.calculator.calculatorplus.ui.history.HistoryStore;
import com.calculator.calculatorplus.ui.main.photoscan.PhotoScanFragment;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.OrientationListener;
import com.calculator.calculatorplus.util.ScreenUtil;
import com.calculator.calculatorplus.util.SerialExecutor;
import com.calculator.calculatorplus.util.text.TextUtil;
import com.calculator.calculatorplus.util.update.UpdateUtil;
import com.calculator.calculatorplus.widget.Calculator.CalculatorEditText;
import com.calculator.calculatorplus.widget.SwipeViewPager;
import com.ox.component.AppContext;
import com.ox.component.log.Logger;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.daltarel.data.CountryCodes;
import com.daltarel.data.PriorityTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own callback for the strategy manager, the drag layout (events and drag permission),
 * the sidebar item clicks and the country-code query.
 */
public class MainActivity extends XActivity implements
        StrategyManager.ForceUpdateCallback, DragLayout.Callback, DragLayout.ViewAdapter,
        SidebarLayout.SidebarItemListener, CountryCodes.CountryCodeCallback {
    private DrawerLayout drawerLayout;

    private DragLayout dragLayout;

    private SidebarLayout sidebarLayout;

    private SwipeViewPager viewPager;
    private ImageView logoView;

    private TextView titleView;

    private ImageView giftIcon;
    private ViewGroup titleBar;

    /**
     * These static sizes belong to the class rather than to one instance. onCreate overwrites them
     * only in landscape. Example: a 1080-wide screen gives a drawerWidth of 702.
     */
    public static int drawerWidth = (int) (DensityUtils.getScreenWidth() * 0.65);
    public static int screenWidth = DensityUtils.getScreenWidth();
    public static int screenHeight = DensityUtils.getScreenHeight();

    /**
     * Derived from screenHeight. With a height of 2000, contentHeight is 1200, cardWidth is
     * 1200*220/380 = 694 after integer division, and cardHeight is (int)(1200*0.626) = 751.
     */
    public static int contentHeight = (int) (screenHeight * 0.6);
    public static int cardWidth = contentHeight * 220 / 380;
    public static int cardHeight = (int) (contentHeight * 0.626);

    /**
     * Stays true until the end of the first onResume, so the coin animation in showGiftIcon is
     * scheduled only on that first resume.
     */
    private boolean firstResume = true;

    /**
     * Eight frames. They are used as a static first image and as a one-shot animation with 60 ms
     * per frame, giving 480 ms per run.
     */
    public static final int[] coinFrames = new int[] {
            R.drawable.ad_coin_1,
            R.drawable.ad_coin_2,
            R.drawable.ad_coin_3,
            R.drawable.ad_coin_4,
            R.drawable.ad_coin_5,
            R.drawable.ad_coin_6,
            R.drawable.ad_coin_7,
            R.drawable.ad_coin_8,
    };
    // 1 = basic, 2 = scientific, 3 = equation, 4 = photo scan
    private int currentType;
    private BasicCalculatorFragment calculatorPage;
    private SolveEquationFragment equationPage;
    private PhotoScanFragment photoScanPage;
    private PagerAdapter pagerAdapter;

    private View redPointTips;

    private com.calculator.calculatorplus.ui.history.HistoryFragment historyFragment;

    /**
     * Set by the drawer listener when the drawer actually finishes opening or closing, so it can
     * differ from isSidebarOpen during an animation.
     */
    private boolean sidebarVisible;
    private boolean historyVisible;
    /**
     * Assigned only from the saved-state timestamp in onRestoreInstanceState. Otherwise it stays
     * 0, so the first onResume always counts as a new open.
     */
    private long lastActiveTime;

    /**
     * Intent extra key. The value 1 makes handleIntent open the history page, and
     * launchWithHistory sets that value.
     */
    public static final String EVENT_KEY_START_ACTIVITY = "EVENT_KEY_START_ACTIVITY";

    // 1 = portrait, 2 = landscape
    private int layoutMode;
    /**
     * Created lazily by startUpdateCheck and reused, so its isDialogShowing state carries over
     * between resumes.
     */
    private UpdateUtil resumeHelper;
    private OrientationListener rotationLock;

    /**
     * The logo and the title both open the sidebar. The gift icon hands the click to GiftBox.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_calculator_plus:
                case R.id.tv_title:
                    openSidebar();
                    break;
                case R.id.img_gif:
                    GiftBox.onGiftBoxClick(MainActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In landscape the screen width and height readings are swapped before the card sizes are
        // recomputed, and layoutMode 2 later hides the title bar in updateTitle.
        boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLand) {
            drawerWidth = (int) (ScreenUtil.getScreenWidth(this) * 0.65);
            screenWidth = DensityUtils.getScreenHeight();
            screenHeight = DensityUtils.getScreenWidth();
            contentHeight = (int) (screenHeight * 0.6);
            cardWidth = contentHeight * 220 / 380;
            cardHeight = (int) (contentHeight * 0.626);
            layoutMode = 2;
        } else {
            layoutMode = 1;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        getWindow().setBackgroundDrawable(null);
        setupViews();
        handleIntent(getIntent());
        StatsLogger.logFunction("enter_default_page");

        // Registered here and unregistered in onDestroy, so callbacks reach only a live activity.
        StrategyManager.getInstance().addCallback(this);
        CountryCodes.addCallback(this);

        // A visibility value of 0 means no system UI flags are set. Each time that happens, any
        // requested orientation lock is cleared.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == 0) {
                    unlockOrientation();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles both the launch intent and the later intents from onNewIntent. Opening history is
     * posted 500 ms later, by which time setupViews has already run.
     */
    private void handleIntent(Intent intent) {
        int from = intent.getIntExtra(EVENT_KEY_START_ACTIVITY, 0);
        if (from == 1) {
                ThreadPool.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openHistory();
                    }
                }, 500L);
        }
    }

    private void setupViews() {
        findViews();
        GiftBox.handleDisabled();
    }

    /**
     * Wires every view and listener. It must run after setContentView, and it runs before
     * handleIntent, whose delayed openHistory and drag callbacks need viewPager and dragLayout to
     * be set.
     */
    private void findViews() {
        titleBar =findViewById(R.id.title_bar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(getResources().getColor(R.color.main_layout_drawerlayout_bg));
        // While the drawer is open, history dragging is turned off so the two gestures do not
        // compete.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                sidebarVisible = true;
                StatsLogger.logFunction("slidebar_open");
                dragLayout.setEnableDrag(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                sidebarVisible = false;
                // Drag is turned back on unless the pager shows item 1, the equation page.
                // onEquationClick turned it off for that page.
                if (viewPager.getCurrentItem() != 1) {
                    dragLayout.setEnableDrag(true);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        redPointTips = findViewById(R.id.red_point_tips);
        sidebarLayout = findViewById(R.id.sidebar_drawer);
        sidebarLayout.setOnClickSidebarItemListener(this);
        viewPager = findViewById(R.id.pager);
        logoView = findViewById(R.id.img_calculator_plus);
        giftIcon = findViewById(R.id.img_gif);
        titleView = findViewById(R.id.tv_title);
        // The three page fragments are created once and kept in fields. The adapter returns these
        // same instances, and other methods call calculatorPage directly.
        if (calculatorPage == null) {
            calculatorPage = new BasicCalculatorFragment();
        }
        if (equationPage == null) {
            equationPage = new SolveEquationFragment();
        }
        if (photoScanPage == null) {
            photoScanPage = new PhotoScanFragment();
        }
        // The pager uses the support fragment manager, while the history page uses the framework
        // manager from getFragmentManager. The two back stacks are separate.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setEdgesDragEnable(false);
        currentType = 1;
        viewPager.setCurrentItem(0);
        logoView.setOnClickListener(toolbarClickListener);
        giftIcon.setOnClickListener(toolbarClickListener);
        titleView.setOnClickListener(toolbarClickListener);

        // Pages change only through sidebar clicks and restore calls, never by swiping.
        viewPager.setEnableScroll(false);
        dragLayout = findViewById(R.id.drag_layout);
        dragLayout.setCallback(this);
        dragLayout.setViewAdapter(this);
        dragLayout.setCloseCallback(this);

        // The badge starts hidden here unless the strategy feature is enabled and the setting
        // still asks for it. The strategy and country callbacks later re-evaluate it.
        if (StrategyManager.getInstance().isFeatureEnabled() && AppSettings.isShowRedPoint()) {
            redPointTips.setVisibility(View.VISIBLE);
        }
        rotationLock = new OrientationListener(this);
    }

    /**
     * Each back press takes the first applicable step: GiftBox handling, then closing the sidebar,
     * then resetting a running calculation, then closing the history page, and only after that the
     * default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (GiftBox.openIfAvailable(this)) {
            return;
        }
        if (isSidebarOpen()) {
            closeSidebar();
        } else if (calculatorPage != null && calculatorPage.getCalculatorView() != null
                && calculatorPage.getCalculatorView().isCalculating()) {
            calculatorPage.getCalculatorView().resetCalculator();
        } else {
            // findHistoryFragment ignores a fragment that is being removed, so a history page
            // already closing falls through to the default back behaviour.
            com.calculator.calculatorplus.ui.history.HistoryFragment history = findHistoryFragment();
            if (dragLayout.isOpened() && history != null) {
                closeHistoryPage();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Each stop rewrites the stored history: the table is cleared and then refilled from the
     * in-memory HistoryStore entries.
     */
    @Override
    protected void onStop() {
        super.onStop();
        HistoryDatabase historyDatabase = new HistoryDatabase(this);
        historyDatabase.clear();
        historyDatabase.saveAll(HistoryStore.getInstance(this).getEntries());
        GiftBox.openIfAvailable(this);
    }

    /**
     * The counter bump and the daily check run in that order. On the first resume of a new day,
     * checkDailyLaunch then resets the count to 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Example: after a rotation restored 500 ms after the state was saved, the difference is
        // under 2000 ms and the open count is left unchanged.
        if (System.currentTimeMillis() - lastActiveTime > 2000L) {
            AppSettings.setOpenAppCountPerDay(AppSettings.getOpenAppCountPerDay() + 1);
        }
        showGiftIcon();
        checkDailyLaunch();
        startUpdateCheck();

        // onPause always disables the listener, so it is re-enabled here only while the photo-scan
        // page is active.
        if (currentType == 4) {
            rotationLock.enable();
        } else {
            rotationLock.disable();
        }
        // While the history page is open, the pager below is kept out of the accessibility tree.
        viewPager.setImportantForAccessibility(dragLayout.isOpened()
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        firstResume = false;
        EventBus.getDefault().post(new CheckDegEvent());

        EventBus.getDefault().post(new StatusMessage(AppSettings.getGestureGuidanceCount(), AppSettings.getMemoryCount()));
    }

    /**
     * When GiftBox is not enabled the coin image is shown. Only on the first resume is the coin
     * animation played five times. Otherwise the wifi icon is shown.
     */
    private void showGiftIcon() {
        if (giftIcon != null) {
            if (!GiftBox.isEnabled()) {
                StatsLogger.logFunction("gift_box");
                giftIcon.setImageResource(coinFrames[0]);
                if (firstResume) {
                    PriorityTask task = new PriorityTask(1) {
                        @Override
                        public void run() {
                            AnimationDrawable frameAnim = new AnimationDrawable();
                            int duration = 60;
                            for (int frame: coinFrames) {
                                frameAnim.addFrame(getResources().getDrawable(frame), duration);
                            }
                            frameAnim.setOneShot(true);
                            giftIcon.setImageDrawable(frameAnim);
                            frameAnim.start();
                        }
                    };
                    // Runs are spaced by 8*60+300 = 780 ms, starting at 0, 780, 1560, 2340 and
                    // 3120 ms. Each run builds a fresh AnimationDrawable, so every run starts from
                    // the first frame.
                    for (int i = 0; i < 5; i ++ ) {
                        PriorityTask.schedule(task, (coinFrames.length * 60 + 300) * i, 1);
                    }
                }
            } else {
                StatsLogger.logFunction("wifi_icon");
                giftIcon.setImageResource(R.drawable.icon_ad_wifi);
            }
        }
    }

    /**
     * The stored first-in time marks the day. A stored time that is not today means this is the
     * first launch of a new day.
     */
    private void checkDailyLaunch() {
        boolean todayFirstTime = !DateUtils.isToday(AppSettings.getFirstInTimeOfDay());
        if (todayFirstTime) {
            // The rate dialog is shown only when the previous first-in day was exactly yesterday.
            // A gap of two or more days skips it.
            if (wasYesterday(AppSettings.getFirstInTimeOfDay())) {
                RateDialogHelper.showRateDialog(this, true, null);
            }
            // These reset the per-day counters to the values for a first launch today.
            AppSettings.setFirstInTimeOfDay(System.currentTimeMillis());
            AppSettings.setOpenAppCountPerDay(1);
            AppSettings.setCalculateTime(0);
        } else {
            RateDialogHelper.showRateDialogSimple(this);
        }
    }

    /**
     * Repeated resumes do not start a new check while the update dialog from an earlier check is
     * still on screen.
     */
    private void startUpdateCheck() {
        if (resumeHelper == null) {
            resumeHelper = new UpdateUtil(this);
        }
        if (!resumeHelper.isDialogShowing()) {
            resumeHelper.checkUpdate();
        }
    }

    /**
     * Switches to the basic keyboard on pager item 0, clears any orientation lock and re-enables
     * history dragging.
     */
    @Override
    public void onBasicClick() {
        unlockOrientation();
        currentType = 1;
        viewPager.setCurrentItem(0, false);
        updateTitle();
        // The input and result text are read before setBasicMode and written back afterwards, so
        // the display shows the same expression and result whatever the mode switch does to it.
        String origInput = calculatorPage.getCalculatorView().getInputEditText().getText().toString();
        String origResult = calculatorPage.getCalculatorView().getResultEditText().getText().toString();
        calculatorPage.setBasicMode();
        calculatorPage.getCalculatorView().getInputEditText().setText(origInput);
        calculatorPage.getCalculatorView().getResultEditText().setText(origResult);
        calculatorPage.getCalculatorView().hideCursors();
        closeSidebar();
        dragLayout.setEnableDrag(true);
    }

    /**
     * Same sequence as onBasicClick, but with scientific mode and type 2.
     */
    @Override
    public void onScientificClick() {
        unlockOrientation();
        currentType = 2;
        viewPager.setCurrentItem(0, false);
        updateTitle();
        String origInput = calculatorPage.getCalculatorView().getInputEditText().getText().toString();
        String origResult = calculatorPage.getCalculatorView().getResultEditText().getText().toString();
        calculatorPage.setScientificMode();
        calculatorPage.getCalculatorView().getInputEditText().setText(origInput);
        calculatorPage.getCalculatorView().getResultEditText().setText(origResult);
        calculatorPage.getCalculatorView().hideCursors();
        closeSidebar();
        dragLayout.setEnableDrag(true);
    }

    /**
     * Shows pager item 1. History dragging stays off while this page is active, and onDrawerClosed
     * keeps it off for item 1. The drawer closes 50 ms after the page switch.
     */
    @Override
    public void onEquationClick() {
        unlockOrientation();
        currentType = 3;
        viewPager.setCurrentItem(1, false);
        updateTitle();
        dragLayout.setEnableDrag(false);
        runDelayed(new Runnable() {
            @Override
            public void run() {
                closeSidebar();
            }
        }, 50L);
    }

    /**
     * Without camera permission this method only asks for it, and the page does not change. The
     * photo page opens on a later click once the permission is granted.
     */
    @Override
    public void onPhotoClick() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    18);
        } else {
            currentType = 4;
            viewPager.setCurrentItem(2, false);
            updateTitle();
            dragLayout.setEnableDrag(false);

            // ACCELEROMETER_ROTATION is 1 when system auto-rotate is on. In that case the
            // orientation listener is enabled; otherwise any requested orientation is cleared. A
            // missing setting counts as off.
            boolean rotateLock = false;
            try {
                rotateLock = Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION) == 1;
            } catch (Settings.SettingNotFoundException e) {
                rotateLock = false;
            }
            if (rotateLock) {
                rotationLock.enable();
            } else {
                unlockOrientation();
            }
            // The red-point badge is dismissed for good on the first visit to the photo page. It
            // is hidden, other listeners are told by event, and the setting is saved as false.
            if (StrategyManager.getInstance().isFeatureEnabled() && AppSettings.isShowRedPoint()) {
                redPointTips.setVisibility(View.GONE);
                EventBus.getDefault().post(new RedPointHiddenEvent());
                AppSettings.setShowRedPoint(false);
            }
            EventBus.getDefault().post(new ShowScanGuidanceEvent());
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    closeSidebar();
                }
            }, 50L);
        }
    }

    /**
     * Disables the orientation listener and hands orientation back to the system by clearing any
     * requested orientation.
     */
    private void unlockOrientation() {
        rotationLock.disable();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The title bar shows in portrait and hides in landscape. The photo type hides it in either
     * orientation. Unknown type values fall back to the basic title.
     */
    private void updateTitle() {
        int titleResId = R.string.base;
        if (layoutMode == 1) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        switch (currentType) {
            case 2:
                titleResId = R.string.science;
                break;
            case 3:
                titleResId = R.string.equation;
                break;
            case 4:
                titleBar.setVisibility(View.GONE);
                titleResId = R.string.photo;
                break;
            case 1:
            default:
                titleResId = R.string.base;
                break;
        }
        titleView.setText(titleResId);
    }

    /**
     * Shows or hides the memory buttons to match the saved setting. It assumes calculatorPage
     * already has a calculator view.
     */
    @Override
    public void onMemoryChanged() {
        calculatorPage.getCalculatorView().setMemoryVisible(AppSettings.isShowMemoryButton());
    }

    private void closeSidebar() {
        StatsLogger.logFunction("slidebar_close");
        drawerLayout.closeDrawer(sidebarLayout);
    }

    /**
     * openSidebar and closeSidebar act on the drawer directly. The flags that isSidebarVisible
     * reports are updated later by the drawer listener.
     */
    public void openSidebar() {
        StatsLogger.logFunction("slidebar_open");
        drawerLayout.openDrawer(sidebarLayout);
    }

    /**
     * Reads the drawer's own state, so it is accurate even during the close animation that
     * onBackPressed may interrupt.
     */
    public boolean isSidebarOpen() {
        return drawerLayout.isDrawerOpen(sidebarLayout);
    }

    public boolean isSidebarVisible() {
        return sidebarVisible;
    }

    public boolean isHistoryVisible() {
        return historyVisible;
    }

    public int getCurrentType() {
        return currentType;
    }

    /**
     * Restores previously executed calculation to the display and closes the history page.
     *
     * @param entry the result entry containing the restored expression and result
     */
    public void restoreFromHistory(ResultEntry entry) {
        // A type of 2 restores scientific mode, and every other type restores basic mode. The
        // display views are looked up by id, so the text is written only if both exist. A null
        // entry skips the restore, but the history page still closes.
        if (entry != null) {
            if (entry.getType() == 2) {
                if (calculatorPage != null) {
                    calculatorPage.setScientificMode();
                }
                currentType = 2;
            } else {
                if (calculatorPage != null) {
                    calculatorPage.setBasicMode();
                }
                currentType = 1;
            }
            viewPager.setCurrentItem(0, false);
            TextView inputDisplay = findViewById(R.id.et_input);
            TextView resultDisplay = findViewById(R.id.et_result);
            if (inputDisplay != null && resultDisplay != null) {
                inputDisplay.setText(TextUtil.reformatNumber(entry.getExpression()));
                inputDisplay.setCursorVisible(false);
                resultDisplay.setText(TextUtil.normalizeInput(entry.getResult()));
            }
            updateTitle();
        }

        closeHistoryPage();
    }

    /**
     * Called by DragLayout when the history panel has been dragged shut.
     */
    @Override
    public void onClose() {
        closeHistoryPage();
    }

    /**
     * Called when the panel is dragged open. Besides adding the history fragment, it hides the
     * input cursor and resets any calculation in progress.
     */
    @Override
    public void onOpen() {
        openHistory();
        EditText input = findViewById(R.id.et_input);
        if (input != null) {
            input.setCursorVisible(false);
        }
        if (calculatorPage != null && calculatorPage.getCalculatorView() != null) {
            calculatorPage.getCalculatorView().resetCalculator();
        }
    }

    @Override
    public void onDragStateChanged(boolean open) {

    }

    @Override
    public void onDrag(float percent, int startX, int startY) {

    }

    /**
     * Drag is allowed only on the history frame. An ongoing drag is always allowed to continue. A
     * new drag must start over the frame and at least 90 dp from the top, converted to pixels.
     */
    @Override
    public boolean canDrag(View view, int x, int y) {
        return (view.getId() == R.id.history_frame &&
                (dragLayout.isDragging() || (dragLayout.isViewUnder(view, x, y) && y >= ScreenUtil.dpToPx(90.0F))));
    }

    /**
     * Returns the bottom edge of the display area in screen pixels, kept per orientation. Example:
     * a top of 100 plus a height of 600 gives 700. When the current measurement is 0 or below, for
     * example before layout, the last cached value is returned instead.
     */
    @Override
    public int getDisplayBottom() {
        int height = 0;
        View displayFrame = findViewById(R.id.lly_display);
        if (displayFrame != null) {
            int[] rect = new int[2];
            displayFrame.getLocationOnScreen(rect);
            int bottom = displayFrame.getHeight() + rect[1];
            if (bottom > 0) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitDisplayHeight = bottom;
                } else {
                    landscapeDisplayHeight = bottom;
                }
            }
            height = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    ? portraitDisplayHeight
                    : landscapeDisplayHeight;
        }
        return height;
    }

    /**
     * Static, so the cached bottoms are shared across activity instances and survive recreation on
     * rotation.
     */
    private static int portraitDisplayHeight;
    private static int landscapeDisplayHeight;

    /**
     * Moves the last visit forward by one calendar day, normalizes it and compares year, month and
     * day with now. Example: a visit on day 14 becomes day 15, so this returns true only if today
     * is day 15 of that same month and year.
     */
    private boolean wasYesterday(long lastVisit) {
        Time visit = new Time();
        visit.set(lastVisit);
        visit.monthDay++;
        visit.normalize(true);
        int year = visit.year;
        int month = visit.month;
        int monthDay = visit.monthDay;
        visit.set(System.currentTimeMillis());
        // The day after the last visit, normalized, so 31 Jan gives 1 Feb and 31 Dec gives 1 Jan.
        return year == visit.year && month == visit.month && monthDay == visit.monthDay;
    }

    /**
     * Pops the named history transaction and everything above it. If the pop throws
     * IllegalStateException, it pops back to the first back-stack entry, inclusive, which empties
     * the framework back stack.
     */
    private void closeHistoryPage() {
        StatsLogger.logFunction("close_history_page");
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            try {
                fm.popBackStack("HistoryFragment",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
        viewPager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        historyVisible = false;
    }

    /**
     * Starts this activity from the application context with the history extra set, so that
     * handleIntent opens the history page.
     */
    public static void launchWithHistory() {
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EVENT_KEY_START_ACTIVITY, 1);
        context.startActivity(intent);
    }

    /**
     * Does nothing if a history fragment is already attached and not being removed. The tag and
     * the back-stack name "HistoryFragment" must match what findHistoryFragment and
     * closeHistoryPage look for.
     */
    private void openHistory() {
        StatsLogger.logFunction("enter_history_page");
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment prev = findHistoryFragment();
        if (prev != null || !canShowHistory()) {
            return;
        }

        if (historyFragment == null) {
            historyFragment = new com.calculator.calculatorplus.ui.history.HistoryFragment();
        }
        try {
            // commitAllowingStateLoss lets the commit go through even after state has been saved.
            // The fragment instance is reused between openings.
            fm.beginTransaction()
                    .replace(R.id.history_frame, historyFragment, "HistoryFragment")
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .addToBackStack("HistoryFragment").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // On IllegalStateException this calls onStart and then commits the same transaction
            // once more. A second failure is not caught.
            onStart();
            fm.beginTransaction()
                    .replace(R.id.history_frame, historyFragment, "HistoryFragment")
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .addToBackStack("HistoryFragment").commitAllowingStateLoss();
        }
        viewPager.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        historyVisible = true;
    }

    /**
     * Always returns true, so in the shown code only an already attached history fragment stops
     * openHistory.
     */
    private boolean canShowHistory() {
        return true;
    }

    /**
     * Returns the attached history fragment found by tag, or null when there is none or it is
     * being removed.
     */
    private com.calculator.calculatorplus.ui.history.HistoryFragment findHistoryFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag("HistoryFragment");
            if (fragment != null && !fragment.isRemoving()) {
                return (com.calculator.calculatorplus.ui.history.HistoryFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Returns the input display's cleaned text. If the view is not in the current layout, an empty
     * string is returned.
     */
    public String getInputText() {
        CalculatorEditText inputEditText = findViewById(R.id.et_input);
        return inputEditText != null ? inputEditText.getCleanTextTrimComma() : "";
    }

    public String getResultText() {
        CalculatorEditText resultEditText = findViewById(R.id.et_result);
        return resultEditText != null ? resultEditText.getCleanTextTrimComma() : "";
    }

    /**
     * On each ACTION_DOWN while the history panel is open, the history fragment is notified first.
     * The event is then always passed on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            com.calculator.calculatorplus.ui.history.HistoryFragment history = findHistoryFragment();
            if (dragLayout.isOpened() && history != null) {
                history.onActivityTouch();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Cancels queued SerialExecutor tasks and removes the two callbacks registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dragLayout.setCallback(this);
        SerialExecutor.getInstance().cancelAll();
        StrategyManager.getInstance().removeCallback(this);
        CountryCodes.removeCallback(this);
    }

    private static final String SAVE_INSTANCE_TYPE = "mCurrentType";
    private static final String SAVE_INSTANCE_TIME = "SAVE_INSTANCE_TIME";
    private static final String SAVE_INSTANCE_INPUT = "inputText";
    private static final String SAVE_INSTANCE_RESULT = "resultText";

    /**
     * Saves the mode, the save time (read back as lastActiveTime for the 2-second check in
     * onResume) and the display text. The controller is refreshed before the text is read.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_INSTANCE_TYPE, currentType);
        outState.putLong(SAVE_INSTANCE_TIME, System.currentTimeMillis());
        if (calculatorPage != null && calculatorPage.getController() != null) {
            calculatorPage.getController().onRefresh();
        }
        if (calculatorPage != null && calculatorPage.getCalculatorView() != null &&
                calculatorPage.getCalculatorView().getInputEditText() != null &&
                calculatorPage.getCalculatorView().getResultEditText() != null) {
            outState.putString(SAVE_INSTANCE_INPUT, calculatorPage.getCalculatorView().getInputEditText().getText().toString());
            outState.putString(SAVE_INSTANCE_RESULT, calculatorPage.getCalculatorView().getResultEditText().getText().toString());
        }
    }

    /**
     * Runs before onResume. It sets currentType and the title, and then puts the saved text back
     * into the calculator unless the equation page was active.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentType = savedInstanceState.getInt(SAVE_INSTANCE_TYPE, 1);
        lastActiveTime = savedInstanceState.getLong(SAVE_INSTANCE_TIME, 0L);
        updateTitle();
        // setKeyboardMode receives the raw type, so the basic or scientific keyboard matches what
        // was saved. A missing type defaults to 1.
        if (currentType != 3
                && calculatorPage != null && calculatorPage.getCalculatorView() != null) {
            calculatorPage.getCalculatorView().setKeyboardMode(currentType);
            calculatorPage.getCalculatorView().getInputEditText()
                    .setText(savedInstanceState.getString(SAVE_INSTANCE_INPUT, ""));
            calculatorPage.getCalculatorView().getResultEditText()
                    .setText(savedInstanceState.getString(SAVE_INSTANCE_RESULT, ""));
            calculatorPage.getCalculatorView().hideCursors();
        }
        // Keeps history dragging off on a restored equation page, matching onEquationClick.
        if (currentType == 3) {
            dragLayout.setEnableDrag(false);
        }
    }

    /**
     * Passes a replacement calculator view to the calculator page, if that page exists.
     */
    public void applyCalculatorView(BaseCalculatorView calculatorView) {
        if (calculatorPage != null) {
            calculatorPage.setCalculatorView(calculatorView);
        }
    }

    /**
     * Stops orientation tracking while paused and posts an event asking listeners to save memory
     * values.
     */
    @Override
    protected void onPause() {
        super.onPause();
        rotationLock.disable();
        EventBus.getDefault().post(new SaveMemoryEvent());
    }

    public DragLayout getDragLayout() {
        return dragLayout;
    }

    /**
     * May be called off the UI thread, so the badge update and the event are moved onto it. The
     * logic is the same as in onStrategyUpdated.
     */
    @Override
    public void onCountryQueried() {
        Logger.d("FunStrategyManager", "query country by ip callback");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StrategyManager.getInstance().isFeatureEnabled() && AppSettings.isShowRedPoint()) {
                    redPointTips.setVisibility(View.VISIBLE);
                } else {
                    redPointTips.setVisibility(View.GONE);
                }
                EventBus.getDefault().post(new ShowByStrategyEvent());
            }
        });
    }

    /**
     * Re-evaluates the red-point badge with the same rule as in findViews and posts
     * ShowByStrategyEvent so that other views can update.
     */
    @Override
    public void onStrategyUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StrategyManager.getInstance().isFeatureEnabled() && AppSettings.isShowRedPoint()) {
                    redPointTips.setVisibility(View.VISIBLE);
                } else {
                    redPointTips.setVisibility(View.GONE);
                }
                EventBus.getDefault().post(new ShowByStrategyEvent());
            }
        });
    }

    /**
     * A fixed three-page adapter backed by the fragments created in findViews. Its positions match
     * the setCurrentItem calls: 0 calculator, 1 equation, 2 photo scan.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Positions 0 and 1 map to the calculator and equation pages. Any other position returns
         * the photo-scan page.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            if (position == 0) {
                return calculatorPage;
            } else if (position == 1) {
                return equationPage;
            }

            return photoScanPage;
        }

    }
}
