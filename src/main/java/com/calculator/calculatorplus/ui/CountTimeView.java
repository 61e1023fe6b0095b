/*
 * A flip-card countdown: the front face shows fixed text, and on a schedule the card turns to the
 * back face, which shows the remaining time as HH:MM:SS, then turns back. configure sets the
 * total, the front and back periods and the start stamp. startCountdown then runs one tick per
 * second on a background HandlerThread; each tick lowers the remaining seconds and advances the
 * counter for whichever face is visible, and all view changes are posted to the UI thread. The
 * countdown ends at zero or when PurchaseGuard.isPurchased returns true. onPause saves the state
 * to shared preferences, and restoreState rebuilds the remaining time from the saved start stamp
 * and the wall clock before resuming.
 */
package com.calculator.calculatorplus.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.ui.main.subscribe.PurchaseGuard;
import com.ox.component.log.Logger;
import com.ox.component.utils.DebugUtil;

public class CountTimeView extends FrameLayout {

    private TextView frontFace;
    private TextView backFace;
    /**
     * Optional external label, made visible while the back face is shown and hidden when the card
     * returns to the front.
     */
    private TextView countTimeTagView;

    private Context context;

    /**
     * The same four animator objects serve both directions: flipToBack aims the "out" pair at the
     * front face, and flipToFront retargets them so the back face turns away instead.
     */
    private ObjectAnimator frontOutAnim;
    private ObjectAnimator backInAnim;

    private AnimatorSet frontFlipSet;
    private AnimatorSet backFlipSet;
    /**
     * Full flip time in ms; each half gets half of it, so the default 1000 gives 500 ms out and
     * 500 ms in.
     */
    private int animationTime;

    private String frontText;
    private float textSize;
    private int textColor;

    /**
     * Handler bound to timerThread's looper, so ticks and the counters they change run off the UI
     * thread; both are dropped on cancel or detach and rebuilt by startCountdown.
     */
    private Handler timerHandler;
    private HandlerThread timerThread;

    /**
     * True while ticks are scheduled; restoreState does nothing while it is set.
     */
    private boolean countdownRunning;

    //<editor-fold desc="Timer Inputs">
    //with seconds unit
    private long totalTime = -1;
    //开始倒计时的时间点
    private long startTime = -1;

    //with seconds unit
    private long countdownTime = -1;
    //正面显示时间周期
    private long frontInterval = -1;
    // 反面显示时间周期
    private long backInterval = 20L;
    // 正面已经显示的时间
    private long frontElapsed;
    // 反面已经显示的时间
    private long backElapsed;

    /**
     * Called on the UI thread through post when the countdown ends; cleared on detach.
     */
    private OnCountdownFinishListener finishListener;

    /**
     * Set to this in onFinishInflate; used to post view work from the timer thread to the UI
     * thread.
     */
    private CountTimeView hostView;
    //</editor-fold>

    private final static int tickMillis = 1000;

    /**
     * Sentinel written by cancelCountdown; it matches the -1 checks in startCountdown and
     * loadSavedState.
     */
    private final static int invalidValue = -1;

    private final static int defaultBackInterval = 20;

    /**
     * Message code of a timer tick.
     */
    private final static int defaultMode = 1;

    private final static String TAG = "CountTimeView";

    /**
     * Keys in a preferences file named after this class.
     */
    private final static String KEY_TOTAL_TIME = "KEY_TOTAL_TIME";
    private final static String KEY_START_TIME = "KEY_START_TIME";
    private final static String KEY_COUNTDOWN_TIME = "KEY_COUNTDOWN_TIME";
    private final static String KEY_FRONT_SHOW_INTERVAL = "KEY_FRONT_SHOW_INTERVAL";
    private final static String KEY_BACK_SHOW_INTERVAL = "KEY_BACK_SHOW_INTERVAL";
    private final static String KEY_FRONT_SHOW_TIME = "KEY_FRONT_SHOW_TIME";

    /**
     * Static, so every instance reads and writes the same saved state. It is created lazily by
     * restoreState or saveState, and getCurrentCountdownTime uses it directly, so loadSavedState
     * depends on restoreState having created it first.
     */
    private static SharedPreferences prefs;

    public CountTimeView(Context context) {
        this(context, null);
    }

    public CountTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_rotate_view, this, true);
        // Set before onFinishInflate builds the animators, which read it.
        animationTime = 1000;

        // Read by index: 0 is the front text, 1 the text size in pixels with a default of 25, and
        // 2 the color with a default of opaque black.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CountTimeView);
        frontText = typedArray.getString(0);
        // Stored in pixels and later applied with COMPLEX_UNIT_PX, so the size is not scaled a
        // second time.
        textSize = typedArray.getDimensionPixelSize(1, 25);
        textColor = typedArray.getColor(2, Color.parseColor("#000000"));
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.hostView = this;
        // The children exist only after inflation, and setupAnimators needs both faces as targets.
        frontFace = findViewById(R.id.front_face);
        backFace = findViewById(R.id.back_face);
        frontFace.setText(frontText);
        frontFace.setTextColor(textColor);
        frontFace.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        backFace.setTextColor(textColor);
        backFace.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setupAnimators();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pivoting at the center makes rotationY turn each face about its vertical midline; a
        // 200x80 view pivots at (100, 40).
        frontFace.setPivotX(w / 2);
        frontFace.setPivotY(h / 2);
        backFace.setPivotX(w / 2);
        backFace.setPivotY(h / 2);
    }

    private void setupAnimators() {
        // The front turns from 0 to 90 degrees, ending edge-on, and the back turns from -90 to 0,
        // so the two halves read as one continuous turn.
        frontOutAnim = ObjectAnimator.ofFloat(frontFace, "rotationY", 0, 90);
        frontOutAnim.setDuration(animationTime / 2);
        backInAnim = ObjectAnimator.ofFloat(backFace, "rotationY", -90, 0);
        backInAnim.setDuration(animationTime / 2);
        frontFlipSet = new AnimatorSet();
        frontFlipSet.playTogether(frontOutAnim);
        frontFlipSet.setDuration(animationTime / 2);
        backFlipSet = new AnimatorSet();
        backFlipSet.playTogether(backInAnim);
        backFlipSet.setDuration(animationTime / 2);
    }

    /**
     * Example: 3725 s gives hour 1, min 125/60 = 2, sec 125%60 = 5, so "01:02:05". Hours are not
     * capped, and 100 h or more prints three digits.
     */
    private String formatTime(long time) {
        long hour = time / 3600;
        long sec = time % 3600 % 60;
        long min = time % 3600 / 60;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Runs the "out" half on the front face; when it ends, the back face gets the current time,
     * becomes visible and turns in.
     */
    private void flipToBack() {
        frontOutAnim.setTarget(frontFace);
        frontFlipSet.setTarget(frontFace);
        backInAnim.setTarget(backFace);
        backFlipSet.setTarget(backFace);

        frontFlipSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hostView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The text and visibility are set before backFlipSet starts, so the back
                        // face appears at -90 degrees, edge-on, and turns into view already
                        // showing the time.
                        backFace.setText(formatTime(countdownTime));
                        backFace.setVisibility(VISIBLE);
                        frontFace.setVisibility(GONE);
                        backFlipSet.start();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        frontFlipSet.start();
    }

    /**
     * Swaps the roles of the shared animators: the "out" half now turns the back face away and the
     * "in" half brings the front face back.
     */
    private void flipToFront() {
        frontOutAnim.setTarget(backFace);
        frontFlipSet.setTarget(backFace);
        backInAnim.setTarget(frontFace);
        backFlipSet.setTarget(frontFace);

        frontFlipSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hostView.post(new Runnable() {
                    @Override
                    public void run() {
                        frontFace.setVisibility(VISIBLE);
                        backFace.setVisibility(GONE);
                        // The back text is cleared once hidden; flipToBack sets it again before
                        // the next showing.
                        backFace.setText("");
                        backFlipSet.start();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        frontFlipSet.start();
    }

    public boolean isCountTimeTagVisible() {
        return countTimeTagView != null && countTimeTagView.getVisibility() == VISIBLE;
    }

    /**
     * Does nothing until a tag view has been set.
     */
    public void setTagSelected(boolean selected) {
        if (countTimeTagView != null) {
            if (selected) {
                countTimeTagView.setTextColor(getResources().getColor(R.color.title_color_selected));
            } else {
                countTimeTagView.setTextColor(getResources().getColor(R.color.title_color_unselected));
            }
        }
    }

    /**
     * Acts only when no countdown is running and the saved flag is set. If loadSavedState fails,
     * for example because the total time has already passed, the running flag is reset and nothing
     * starts.
     */
    public void restoreState() {
        if (!countdownRunning) {
            if (prefs == null) {
                prefs = context.getSharedPreferences(CountTimeView.class.getSimpleName(), Context.MODE_PRIVATE);
            }

            boolean isExecuted = prefs.getBoolean("IS_COUNTDOWN_STATE", false);

            if (isExecuted) {
                countdownRunning = true;
                if (!loadSavedState()) {
                    countdownRunning = false;
                } else {

                    //如果正面显示周期刚好结束，则直接显示反面
                    if (frontElapsed == 0 || frontElapsed == frontInterval) {
                        backElapsed = 0;
                        frontFace.setVisibility(GONE);
                        backFace.setText(formatTime(countdownTime));
                        backFace.setVisibility(VISIBLE);
                    }
                    // startTime was reloaded from preferences by getCurrentCountdownTime, so the
                    // start-time check in startCountdown passes.
                    startCountdown();
                }
            }
        }
    }

    /**
     * Not a View callback; the host must call it from its own onPause for the state to be saved.
     */
    public void onPause() {
        if (DebugUtil.isDebug()) {
            Logger.debug(TAG, "onPause");
        }
        saveState();
    }

    public void setCountTimeTagView(TextView countTimeTagView) {
        this.countTimeTagView = countTimeTagView;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (DebugUtil.isDebug()) {
            Logger.debug(TAG, "onDetachedFromWindow");
        }

        // The flip set is kept for a later attach; only its listeners go.
        frontFlipSet.removeAllListeners();

        // Removing pending ticks halts the countdown, so it no longer counts as running and a later
        // restoreState resumes it. State is saved only in onPause and cancelCountdown.
        countdownRunning = false;
        // Nulling the handler and thread makes the next startCountdown build fresh ones.
        if (timerHandler != null) {
            timerHandler.removeMessages(1);
            timerHandler = null;
        }

        if (timerThread != null) {
            if (timerThread.isAlive()) {
                // quit discards any pending tick messages along with stopping the looper.
                timerThread.quit();
            }
            timerThread = null;
        }

        if (finishListener != null) {
            finishListener = null;
        }
    }

    /**
     * Reloads the start stamp and turns the wall-clock time elapsed since then into whole
     * remaining seconds. Example: total 600 and 125400 ms elapsed gives 125 s, so 475 is returned.
     * Returns -1 when there is no start stamp, when the clock is earlier than the start, or when
     * the full time has passed.
     */
    private long getCurrentCountdownTime() {
        startTime = prefs.getLong(KEY_START_TIME, -1);
        if (startTime != -1) {
            //with millis unit
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > 0 && elapsed < totalTime * 1000) {
                return totalTime - (long) (elapsed * 1.0f / 1000);
            }
        }

        return -1;
    }

    /**
     * mod is countdownTime modulo frontInterval, and the result is frontInterval minus it.
     * Example: 95 s left with a 10 s period gives mod 5 and returns 5.
     */
    private long getCurrentFrontFaceShowTime() {
        long div = countdownTime / frontInterval;
        long mod = countdownTime - div * frontInterval;

        if (mod < 0) {
            return -1;
        } else {
            return frontInterval - mod;
        }
    }

    /**
     * Each step runs only if the previous value is not -1; a missing key or an expired countdown
     * returns false, though fields already loaded keep their new values.
     */
    private boolean loadSavedState() {
        boolean loadSuccess = false;
        totalTime = prefs.getLong(KEY_TOTAL_TIME, -1);
        if (totalTime != -1) {
            backInterval = prefs.getLong(KEY_BACK_SHOW_INTERVAL, -1);

            if (backInterval != -1) {
                frontInterval = prefs.getLong(KEY_FRONT_SHOW_INTERVAL, -1);

                if (frontInterval != -1) {
                    countdownTime = getCurrentCountdownTime();

                    if (countdownTime != -1) {
                        frontElapsed = getCurrentFrontFaceShowTime();
                        if (frontElapsed != -1) {
                            loadSuccess = true;
                        }
                    }
                }
            }
        }

        return loadSuccess;
    }

    /**
     * Writes every field, including -1 sentinels, along with the running flag; apply commits the
     * values to disk asynchronously.
     */
    private void saveState() {

        if (prefs == null) {
            prefs = context.getSharedPreferences(CountTimeView.class.getSimpleName(), Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_COUNTDOWN_STATE", countdownRunning);
        editor.putLong(KEY_TOTAL_TIME, totalTime);
        editor.putLong(KEY_COUNTDOWN_TIME, countdownTime);
        editor.putLong(KEY_FRONT_SHOW_TIME, frontElapsed);
        editor.putLong(KEY_START_TIME, startTime);
        editor.putLong(KEY_FRONT_SHOW_INTERVAL, frontInterval);
        editor.putLong(KEY_BACK_SHOW_INTERVAL, backInterval);
        editor.apply();

        if (DebugUtil.isDebug()) {
            Logger.debug(TAG, "recordData: ");
        }
    }

    /**
     * All four values must be set by configure or loadSavedState, or this throws. The thread and
     * handler are created once per countdown; the hasMessages check stops a repeated call from
     * queuing a second tick chain that would count twice a second.
     */
    public void startCountdown() {
        if (countdownTime == -1) {
            throw new RuntimeException("didn't set countdown time");
        }

        if(startTime == -1) {
            throw new RuntimeException("didn't set start time");
        }

        if (backInterval == -1) {
            throw new RuntimeException("didn't set back face interval time");
        }

        if (frontInterval == -1) {
            throw new RuntimeException("didn't set front face interval time");
        }

        if (DebugUtil.isDebug()) {
            Logger.debug(TAG, "executeTimer: ");
        }

        countdownRunning = true;

        // A thread that was quit was also set to null, so a finished thread is never restarted
        // here.
        if (timerThread == null) {
            timerThread = new HandlerThread("countdown_thread");
        }

        if (!timerThread.isAlive()) {
            timerThread.start();
        }

        if (timerHandler == null) {
            // getLooper blocks until the started thread's looper is ready.
            timerHandler = new Handler(timerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case defaultMode:
                            // The value is decremented before the test, so with 1 s left the first
                            // tick reaches 0 and ends the countdown.
                            --countdownTime;
                            if (DebugUtil.isDebug()) {
                                Logger.debug(TAG, "count down time: " + countdownTime);
                            }

                            if (countdownTime == 0 || PurchaseGuard.isPurchased()) {
                                // cancelCountdown stops the ticks, and break skips rescheduling;
                                // finishListener is not cleared by cancelCountdown, so it can
                                // still be posted here.
                                cancelCountdown();
                                if (finishListener != null) {
                                    hostView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishListener.onCountdownFinished();
                                        }
                                    });
                                }
                                break;
                            } else {
                                // Which face is visible decides which counter advances. With a 10
                                // s front period, the tenth tick on the front posts flipToBack and
                                // resets the counter.
                                if (isFrontFaceShowing()) {
                                    ++frontElapsed;

                                    if (DebugUtil.isDebug()) {
                                        Logger.debug(TAG, "front face show: " + frontElapsed);
                                    }

                                    if (frontElapsed >= frontInterval) {
                                        frontElapsed = 0;

                                        hostView.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The tag appears together with the back face.
                                                if (countTimeTagView != null) {
                                                    countTimeTagView.setVisibility(VISIBLE);
                                                }

                                                flipToBack();
                                            }
                                        });
                                    }
                                } else {
                                    ++backElapsed;

                                    if (DebugUtil.isDebug()) {
                                        Logger.debug(TAG, "back face show: " + backElapsed);
                                    }

                                    // On the tick that reaches backInterval the card turns to the
                                    // front instead of updating the time; on every other back tick
                                    // the time text is refreshed.
                                    if (backElapsed >= backInterval) {
                                        backElapsed = 0;

                                        hostView.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (countTimeTagView != null) {
                                                    countTimeTagView.setVisibility(GONE);
                                                }

                                                flipToFront();
                                            }
                                        });
                                    } else {
                                        updateBackFaceText();
                                    }
                                }

                                // Each tick queues the next one, so a single message chain drives
                                // the countdown one second at a time.
                                sendMessageDelayed(obtainMessage(defaultMode), tickMillis);
                            }

                            break;
                    }
                }
            };
        }

        if (!timerHandler.hasMessages(defaultMode)) {
            timerHandler.sendEmptyMessageDelayed(defaultMode, tickMillis);
        }
    }

    /**
     * Resets the timer values to -1, stops the thread and drops it with its handler, and saves, so
     * restoreState finds nothing to resume. The handler and thread are used directly, so
     * startCountdown must have run first. A new countdown needs configure again.
     */
    public void cancelCountdown() {

        if (DebugUtil.isDebug()) {
            Logger.debug(TAG, "cancelCountdownTime: ");
        }

        // totalTime is left as it is; the false running flag saved below is what makes
        // restoreState skip.
        startTime = invalidValue;
        countdownTime = invalidValue;
        frontElapsed = invalidValue;
        backInterval = invalidValue;
        frontInterval = invalidValue;
        countdownRunning = false;

        timerHandler.removeMessages(defaultMode);
        timerHandler = null;
        timerThread.quit();
        timerThread = null;
        saveState();

        // Posted because this can run on the timer thread, and view changes must happen on the UI
        // thread.
        hostView.post(new Runnable() {
            @Override
            public void run() {
                backFace.setText("");

                if (countTimeTagView != null && countTimeTagView.getVisibility() == VISIBLE) {
                    countTimeTagView.setVisibility(GONE);
                }

                // Turns back to the front only when the back face is currently visible.
                if (!isFrontFaceShowing()) {
                    flipToFront();
                }
            }
        });
    }

    private void updateBackFaceText() {
        hostView.post(new Runnable() {
            @Override
            public void run() {
                // Reads countdownTime when the runnable runs, not when it was posted.
                backFace.setText(formatTime(countdownTime));
            }
        });
    }

    /**
     * @param countdownTime   倒计时总时间，单位秒
     * @param frontShowTime   正面显示时间
     * @param backShowTime    反面显示时间
     */
    public void configure(long countdownTime, long frontShowTime, long backShowTime) {

        // Both periods must be shorter than the total; a 60 s total with a 60 s front period
        // throws.
        if (frontShowTime >= countdownTime || backShowTime >= countdownTime) {
            throw new RuntimeException("invalid time properties");
        }

        // The start stamp is taken here, not in startCountdown, so the time remaining after
        // restoreState is measured from this call.
        markStartTime();
        this.totalTime = countdownTime;
        this.countdownTime = countdownTime;
        this.frontInterval = frontShowTime;
        this.backInterval = backShowTime;
    }


    public int getFrontFaceWidth() {
        // Returns 0 until the view has been measured.
        return frontFace.getMeasuredWidth();
    }

    /**
     * 标记倒计时开始时的时间基准
     */
    public void markStartTime() {
        // Uses wall-clock time, so changing the device clock shifts the remaining time that
        // restoreState computes.
        startTime = System.currentTimeMillis();
    }

    /**
     * @param backShowTime 卡片翻转到前面的周期
     */
    public void setBackFaceShowInterval(long backShowTime) {
        this.backInterval = backShowTime;
    }

    /**
     * @param frontShowTime 卡片翻转到反面的周期
     */
    public void setFrontFaceShowInterval(long frontShowTime) {
        this.frontInterval = frontShowTime;
    }

    public boolean isFrontFaceShowing() {
        // Both faces are assigned in onFinishInflate, so this returns false before inflation.
        return this.frontFace != null && this.backFace != null && frontFace.getVisibility() == VISIBLE;
    }

    public boolean isBackFaceShowing() {
        return this.frontFace != null && this.backFace != null && backFace.getVisibility() == VISIBLE;
    }

    /**
     * The animators exist only after onFinishInflate, so this must be called after inflation.
     */
    public void setAnimationTime(int timemilis) {
        animationTime = timemilis;
        frontOutAnim.setDuration(animationTime / 2);
        backInAnim.setDuration(animationTime / 2);
        frontFlipSet.setDuration(animationTime / 2);
        backFlipSet.setDuration(animationTime / 2);
    }

    public void setFrontFaceFontType(Typeface font) {
        frontFace.setTypeface(font);
    }

    public void setBackFaceFontType(Typeface font) {
        backFace.setTypeface(font);
    }

    public void setFrontFaceTextColor(int color) {
        frontFace.setTextColor(color);
    }

    public void setBackFaceTextColor(int color) {
        backFace.setTextColor(color);
    }

    public void setTextColor(int color) {
        backFace.setTextColor(color);
        frontFace.setTextColor(color);
    }

    public void setFrontFaceTextSize(float frontFaceTextSize) {
        // TextView.setTextSize(float) takes sp, while the constructor's size is applied in pixels.
        this.frontFace.setTextSize(frontFaceTextSize);
    }

    public void setBackFaceTextSize(float backFaceTextSize) {
        this.backFace.setTextSize(backFaceTextSize);
    }

    public void setFrontFaceText(String frontFaceText) {
        this.frontFace.setText(frontFaceText);
    }

    public void setBackFaceText(String backFaceText) {
        this.backFace.setText(backFaceText);
    }

    public void setFrontFaceBackgroundColor(int frontFaceBackgroundColor) {
        this.frontFace.setBackgroundColor(frontFaceBackgroundColor);
    }

    public void setBackFaceBackgroundColor(int backFaceBackgroundColor) {
        this.backFace.setBackgroundColor(backFaceBackgroundColor);
    }

    public interface OnCountdownFinishListener {
        void onCountdownFinished();
    }
}
