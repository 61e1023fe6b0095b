/*
 * A floating calculator panel, inflated from a layout and shown over other apps through a
 * WindowHelper sized to the card. On inflate it finds its buttons and calculator view and applies
 * the stored settings. After that it keeps them current through EventBus events, which it receives
 * only while attached to the window. It can be dragged by touches its children leave unhandled,
 * opened with a scale-and-fade, minimized with the reverse animation, or closed at once. It
 * reports minimize and close, with its Y, to a FloatWindowListener.
 */
package com.calculator.calculatorplus.ui.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.model2.BooleanHolder;
import com.calculator.calculatorplus.event.DecimalMarkChangedEvent;
import com.calculator.calculatorplus.event.VibrationChangedEvent;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.ui.main.BaseCalculatorView;
import com.calculator.calculatorplus.ui.main.MainActivity;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatWindowView extends LinearLayout implements View.OnClickListener {
  private static final float touchSlop = ViewConfiguration.get(AppContext.getContext()).getScaledTouchSlop();
  private ViewGroup keyboardContainer;
  private BaseCalculatorView calculatorView;
  private WindowHelper windowHelper;
  private boolean shown = false;
  private float downRawX, downRawY;
  private long downTime;
  private boolean moved;
  private int posX, posY;
  private int minY; // Minimum Y axis value
  private FloatWindowListener windowListener;

  public BaseCalculatorView getCalculatorView() {
    return calculatorView;
  }

  public FloatWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    minY = DensityUtils.getStatusBarHeight();
    windowHelper = new WindowHelper(0, 0, this.getContext(), true);
  }

  public FloatWindowView(Context context) {
    this(context, null);
  }

  public FloatWindowView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    findViewById(R.id.btn_history).setOnClickListener(this);
    findViewById(R.id.btn_hide).setOnClickListener(this);
    findViewById(R.id.btn_close).setOnClickListener(this);
    calculatorView = findViewById(R.id.basic_view);
    calculatorView.setViewStyle(2);
    keyboardContainer = findViewById(R.id.lly_keyboard);
    // The window is cardWidth wide, so this pivot is its top right corner; the open and minimize
    // scales grow from that corner and shrink toward it.
    this.setPivotX(MainActivity.cardWidth);
    this.setPivotY(0.0F);
    adjustLayout();
    calculatorView.setVibration(AppSettings.isVibrate());
    calculatorView.restoreMemory(AppSettings.getMemoryCount(), AppSettings.getGestureGuidanceCount());
    calculatorView.setMemoryVisible(AppSettings.isShowMemoryButton());
    calculatorView.updateDotLabel();
  }

  /**
   * The card gets the full cardWidth and a height of contentHeight less 30 dp, and the keyboard
   * area gets cardHeight. The keyboard container must already have layout params from the layout
   * file, because unlike the card it gets no fallback.
   */
  private void adjustLayout() {
    View cardView = findViewById(R.id.basic_view);
    ViewGroup.LayoutParams params = cardView.getLayoutParams();
    if (params == null) {
      params = new ViewGroup.LayoutParams(MainActivity.cardWidth,
          MainActivity.contentHeight - DensityUtils.dpToPx(30.0F));
    } else {
      params.width = MainActivity.cardWidth;
      params.height = MainActivity.contentHeight - DensityUtils.dpToPx(30.0F);
    }
    cardView.setLayoutParams(params);
    params = keyboardContainer.getLayoutParams();
    params.height = MainActivity.cardHeight;
    keyboardContainer.setLayoutParams(params);
    BaseCalculatorView.setButtonTextSize(keyboardContainer,
        getResources().getDimension(R.dimen.text_size_float_button_digit));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_close:
        // Close removes the window at once, with no animation, and then the listener turns the
        // feature off.
        hide();
        if (windowListener != null) {
          windowListener.onClose(posY);
        }
        break;
      case R.id.btn_hide:
        hideAnimated();
        break;
      case R.id.btn_history:
        // This minimizes the panel, so the bubble comes back, and then launches MainActivity
        // through launchWithHistory.
        hideAnimated();
        MainActivity.launchWithHistory();
        // The event carries the current show-memory setting. This view's own subscriber rereads
        // the setting rather than using the event's value.
        EventBus.getDefault().post(new BooleanHolder(AppSettings.isShowMemoryButton()));
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        downTime = System.currentTimeMillis();
        moved = false;
        break;
      case MotionEvent.ACTION_MOVE:
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        float deltaX = rawX - downRawX;
        float deltaY = rawY - downRawY;
        // This uses the same drag rule as the bubble: past the slop, the panel follows the finger
        // step by step. There is no tap handling and no snap on release.
        if (moved || Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
          moved = true;
          posX = (int) (deltaX + posX);
          posY = (int) (deltaY + posY);
          clampPosition();
          windowHelper.updateView(this, posX, posY);
          downRawX = rawX;
          downRawY = rawY;
        }
        break;
      case MotionEvent.ACTION_UP:
      default:
        break;
    }
    return super.onTouchEvent(event);
  }

  /**
   * The limits differ from the bubble's. Up to half the card may go off either side: with a 600 px
   * card, posX stays within -300 to screenWidth minus 300. The bottom bound keeps at least a third
   * of contentHeight on screen, plus the status-bar margin.
   */
  private void clampPosition() {
    if (posY < minY) {
      posY = minY;
    } else if (posY > MainActivity.screenHeight - minY - (MainActivity.contentHeight / 3)) {
      posY = MainActivity.screenHeight - minY - (MainActivity.contentHeight / 3);
    }
    if (posX < -(MainActivity.cardWidth / 2)) {
      posX = -(MainActivity.cardWidth / 2);
    } else if (posX > MainActivity.screenWidth - (MainActivity.cardWidth / 2)) {
      posX = MainActivity.screenWidth - (MainActivity.cardWidth / 2);
    }
  }

  public void show(int yPos) {
    if (!shown) {
      // Expand from the right side
      this.posX = MainActivity.screenWidth - MainActivity.cardWidth - 80;
      // The 80 offset is in pixels, not dp. Every open resets X, so a panel that was dragged
      // reopens at the right side and keeps only the Y it is given.
      this.posY = yPos;
      this.windowHelper.addView(this, posX, posY);
      shown = true;
    }
  }

  public void showAnimated(int yPos) {
    // hideAnimated leaves the view GONE, so it must be made visible again before animating.
    this.setVisibility(VISIBLE);

    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 0.0F, 1.0F);
    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 0.0F, 1.0F);
    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0F, 1.0F);
    AnimatorSet set = new AnimatorSet();
    set.setDuration(250L);
    set.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
    // A new set is built on each call, and it starts before the view is added to the window.
    set.start();

    show(yPos);
  }

  public void hide() {
    if (shown) {
      this.windowHelper.removeView(this);
      shown = false;
    }
  }

  public void hideAnimated() {
    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.0F, 0.0F);
    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.0F, 0.0F);
    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0F, 0.0F);
    AnimatorSet set = new AnimatorSet();
    set.setDuration(250L);
    set.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
    // Whether the animation ends or is cancelled, the panel is made GONE, taken out of the window,
    // and onMinimize is sent its Y, so the bubble returns where the panel was.
    set.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        setVisibility(GONE);
        hide();
        if (windowListener != null) {
          windowListener.onMinimize(posY);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        setVisibility(GONE);
        hide();
        if (windowListener != null) {
          windowListener.onMinimize(posY);
        }
      }
    });
    set.start();
  }

  public void setFloatWindowListener(FloatWindowListener windowListener) {
    this.windowListener = windowListener;
  }

  /**
   * Each handler rereads AppSettings rather than the event's payload.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onWindowVibrationChange(VibrationChangedEvent event) {
    calculatorView.setVibration(AppSettings.isVibrate());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onWindowShowMemoryButton(BooleanHolder event) {
    calculatorView.setMemoryVisible(AppSettings.isShowMemoryButton());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onWindowChangeDecimalMark(DecimalMarkChangedEvent event) {
    // The calculator view swaps the separators of its own fields (it is subscribed too), once.
    calculatorView.updateDotLabel();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Subscriptions last only while the panel is in the window, so events posted while it is out
    // are not received.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    EventBus.getDefault().unregister(this);
  }

  public interface FloatWindowListener {
    void onClose(int y);

    void onMinimize(int y);
  }
}
