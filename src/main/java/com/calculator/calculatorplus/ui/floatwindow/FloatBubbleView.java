/*
 * A draggable floating button shown over other apps through a WindowHelper, with its screen
 * position held in posX and posY. A drag past the touch slop moves the window, and on release the
 * button slides to the right edge. A short tap calls the OnOpenClickListener with the current Y.
 * show, fadeIn, fadeOut and removeFromWindow add the window and take it out, guarded by the shown
 * flag. The position is saved to and loaded from global preferences under two keys.
 */
package com.calculator.calculatorplus.ui.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.prefs.PrefsStore;
import com.calculator.calculatorplus.ui.main.MainActivity;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;

public class FloatBubbleView extends AppCompatImageView {
  /**
   * Both constants are computed once, when the class loads, from the application context.
   */
  private static final float touchSlop = ViewConfiguration.get(AppContext.getContext()).getScaledTouchSlop();
  private static final int bubbleSize = DensityUtils.dpToPx(40.0f);
  private WindowHelper windowHelper;
  private boolean shown = false;
  private float downRawX, downRawY;
  private long downTime;
  private boolean moved;
  private int posX, posY;
  private int minY; // Minimum Y axis value
  private ObjectAnimator showAnimator;
  private ObjectAnimator hideAnimator;
  private OnOpenClickListener openClickListener;

  public FloatBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Starts fully opaque, so a plain show() is seen. fadeIn animates alpha from 0 by itself.
    this.setAlpha(1);
    this.setBackgroundResource(R.drawable.icon_float_calculator);
    minY = DensityUtils.getStatusBarHeight();
    this.windowHelper = new WindowHelper(0, 0, this.getContext());
    // A value of -1 in either slot means no position was saved. The bubble then starts at the
    // right edge, 100 dp below the status bar.
    int[] pos = loadPosition();
    if (pos[0] != -1 && pos[1] != -1) {
      posX = pos[0];
      posY = pos[1];
    } else {
      posX = MainActivity.screenWidth - bubbleSize;
      posY = minY + DensityUtils.dpToPx(100.0f);
    }
  }

  public FloatBubbleView(Context context) {
    this(context, null);
  }

  public FloatBubbleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
        // Once the slop is passed, moved stays true, so later small steps still move the bubble.
        // The first step applies the whole distance since the down event, so no motion is lost:
        // with a slop of 8 and a 10 px drag to the right, posX grows by 10.
        if (moved || Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
          moved = true;
          posX = (int) (deltaX + posX);
          posY = (int) (deltaY + posY);
          clampPosition();
          windowHelper.updateView(this, posX, posY);
          // The anchor moves to the current point, so each later delta is only the motion since
          // the previous event.
          downRawX = rawX;
          downRawY = rawY;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (moved) {
          snapToEdge();
        }
        long upTime = System.currentTimeMillis();
        // A tap counts only when there was no drag and under 500 ms passed between down and
        // release. The listener gets posY so the opened panel lines up with the bubble.
        if (!moved && (upTime - downTime) < 500 && openClickListener != null) {
          openClickListener.onOpenClick(posY);
        }
        break;
      default:
        break;
    }
    return super.onTouchEvent(event);
  }

  /**
   * Keeps the whole bubble on screen, below the status bar and with the same margin at the bottom.
   * For example, with a 1920 px screen, a 72 px status bar and a 120 px bubble, posY stays within
   * 72 to 1728, and posX stays within 0 to screenWidth minus bubbleSize.
   */
  private void clampPosition() {
    if (posY < minY) {
      posY = minY;
    } else if (posY > MainActivity.screenHeight - minY - bubbleSize) {
      posY = MainActivity.screenHeight - minY - bubbleSize;
    }
    if (posX < 0) {
      posX = 0;
    } else if (posX > MainActivity.screenWidth - bubbleSize) {
      posX = MainActivity.screenWidth - bubbleSize;
    }
  }

  public void show() {
    this.show(-1);
  }

  public void show(int yPos) {
    if (!shown) {
      // A value of -1 keeps the current position; any other Y also puts the bubble back on the
      // right edge.
      if (yPos != -1) {
        posY = yPos;
        posX = MainActivity.screenWidth - bubbleSize;
      }
      this.windowHelper.addView(this, posX, posY);
      shown = true;
    }
  }

  /**
   * The animator is built once and reused, so alpha always restarts from 0. A hide still running is
   * cancelled first (its listener takes the bubble out), so it cannot remove the bubble shown here.
   */
  public void fadeIn(int yPos) {
    if (hideAnimator != null) {
      hideAnimator.cancel();
    }
    show(yPos);
    if (showAnimator == null) {
      showAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0F, 1.0F);
      showAnimator.setDuration(150L);
    }
    showAnimator.start();
  }

  public void removeFromWindow() {
    if (shown) {
      this.windowHelper.removeView(this);
      shown = false;
    }
  }

  public void fadeOut() {
    // The animator is built once. Its listener takes the bubble out of the window both when the
    // fade ends and when it is cancelled, so cancelling also removes the bubble.
    if (hideAnimator == null) {
      hideAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
      hideAnimator.setDuration(150L);
      hideAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          removeFromWindow();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          removeFromWindow();
        }
      });
    }
    hideAnimator.start();
  }

  public void snapToEdge() {
    // The bubble always slides to the right edge over 250 ms, whichever side it was dropped on.
    // Each release makes a new animator that cancelAnimations does not hold, so the shown check is
    // what stops it from moving a removed window.
    ValueAnimator animator = ValueAnimator.ofInt(posX, MainActivity.screenWidth - bubbleSize);
    animator.setDuration(250);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        if (shown) {
          posX = (Integer) (animation.getAnimatedValue());
          windowHelper.updateView(FloatBubbleView.this, posX, posY);
        }
      }
    });
    animator.start();
  }

  public void savePosition() {
    // The manager writes these on toggle-off and on close. loadPosition reads them when the next
    // bubble is built.
    PrefsStore.getGlobal().putInt("bubble_x_in_screen", posX);
    PrefsStore.getGlobal().putInt("bubble_y_in_screen", posY);
  }

  public int[] loadPosition() {
    return new int[]{
        PrefsStore.getGlobal().getIntOrMinusOne("bubble_x_in_screen"),
        PrefsStore.getGlobal().getIntOrMinusOne("bubble_y_in_screen")};
  }

  public void cancelAnimations() {
    // Dropping the animators makes the next fadeIn or fadeOut build fresh ones. Cancelling
    // hideAnimator fires its listener, which calls removeFromWindow; that call does nothing if the
    // bubble is already out.
    if (showAnimator != null) {
      showAnimator.cancel();
      showAnimator = null;
    }
    if (hideAnimator != null) {
      hideAnimator.cancel();
      hideAnimator = null;
    }
  }

  public void setOnOpenClickListener(OnOpenClickListener openClickListener) {
    this.openClickListener = openClickListener;
  }

  public interface OnOpenClickListener {
    void onOpenClick(int y);
  }
}
