/*
 * Draws the photo button and, in state 1, a ring that closes step by step, followed by a tick that
 * strokes in as an animation advances. setState chooses between the background drawable (state 0)
 * and the drawn ring, and resets the ring. startAnimation runs a 1.2-second animation from 0 to 1;
 * its updates redraw the view and its end posts ShowScanResultEvent on the default EventBus.
 * onSizeChanged must run before state 1 is drawn, because it builds the ring bounds and the tick
 * path.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.event.ShowScanResultEvent;
import com.ox.component.utils.DensityUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 带进度条的按钮
 * 用途：拍照
 */

public class ProgressButton extends View {
  /**
   * Extra sweep beyond a half circle; it grows by 8 degrees on each state-1 redraw until it
   * reaches 360.
   */
  private int sweepAngle = 0;
  // 用于画圆圈的笔
  private Paint paint;
  // 画进度
  private Paint progressPaint;
  private ValueAnimator animator;
  private int width;
  private int height;
  // 笔的宽度
  private int strokeWidth;
  private RectF bounds;
  // 状态的标识
  private int state;
  private int tick = 0;
  // 动画进度
  private float progress;

  private Path path;
  private PathMeasure pathMeasure;
  // 对勾路径的长度
  private float pathLength;

  public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    strokeWidth = DensityUtils.dpToPx(5);
    initPaint();
  }

  public ProgressButton(Context context) {
    this(context, null);
  }

  public ProgressButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * 初始化div_border的笔
   */
  private void initPaint() {
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(getResources().getColor(R.color.bg_scan_button));
    paint.setStrokeWidth(strokeWidth);
    paint.setStyle(Paint.Style.STROKE);

    // 初始化画进度的笔，外层div_border比内层大
    progressPaint = new Paint();
    progressPaint.setAntiAlias(true);
    progressPaint.setColor(getResources().getColor(R.color.bg_scan_button));
    progressPaint.setStrokeWidth(DensityUtils.dpToPx(4));
    progressPaint.setStyle(Paint.Style.STROKE);

    initAnimator();

    path = new Path();
    pathMeasure = new PathMeasure();
  }

  private void initAnimator() {
    animator = ValueAnimator.ofFloat(0f, 1f);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        // Fraction of the tick to draw; each update also triggers the redraw that advances the
        // ring.
        progress = (float) animation.getAnimatedValue();
        invalidate();
      }
    });
    animator.setDuration(1200);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        EventBus.getDefault().post(new ShowScanResultEvent());
      }
    });
  }

  public void startAnimation() {
    animator.start();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Ring bounds are inset by the stroke width, so the stroke stays inside the view.
    this.width = w;
    this.height = h;

    // div_border的大小
    bounds = new RectF(
            strokeWidth,
            strokeWidth,
            width - strokeWidth,
            height - strokeWidth);
    buildCheckPath();
  }

  /**
   * 创建对勾
   */
  private void buildCheckPath() {
    Path checkPath = new Path();
    // The y coordinates also scale by width, so the tick is placed for a square view; pathLength
    // is the value that progress scales.
    checkPath.moveTo((float) (width * 0.3), (float) (width * 0.5));
    checkPath.lineTo((float) (width * 0.43), (float) (width * 0.66));
    checkPath.lineTo((float) (width * 0.75), (float) (width * 0.4));
    pathMeasure.setPath(checkPath, false);
    pathLength = pathMeasure.getLength();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // 依据状态画图形
    switch (state) {
      case 0:
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_take_photo));
        break;
      case 1:
        if (sweepAngle < 360) {
          // 继续画div_border
          canvas.drawArc(bounds, 180, sweepAngle + 180, false, paint);
          sweepAngle += 8;
        } else {
          canvas.drawArc(bounds, 180, sweepAngle + 180, false, paint);
          // 画进度
          path.reset();
          path.lineTo(0, 0);
          // The tick appears only after the ring closes and shows its first progress × pathLength;
          // for example, progress 0.5 draws half the tick.
          float stop = pathLength * progress;
          pathMeasure.getSegment(0, stop, path, true);
          canvas.drawPath(path, progressPaint);
        }
        break;
    }
  }

  public void setState(int state) {
    if (state == 0) {
      setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_take_photo));
    } else {
      // With the background removed for non-zero states, only what onDraw paints is visible.
      setBackgroundDrawable(null);
    }
    this.state = state;
    resetProgress();
    invalidate();
  }

  public int getState() {
    return state;
  }

  /**
   * Restarts the ring but leaves progress alone, so a running animation keeps its tick position.
   */
  private void resetProgress() {
    tick = 0;
    sweepAngle = 0;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (animator != null && animator.isRunning()) {
      // Cancelling still triggers onAnimationEnd, so ShowScanResultEvent is posted on detach
      // too.
      animator.cancel();
    }
  }
}
