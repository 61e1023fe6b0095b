/*
 * Turns an ImageView into a crop box that the user resizes by dragging its corners while it stays
 * centred in a FrameLayout. On touch-down the view's current edges and the raw pointer position
 * are stored and the touched region is classified. Each move turns the pointer change into
 * mirrored shifts of opposite edges, clamps them, and applies the result as new centred layout
 * params. After every touch event the linked CameraPreview is invalidated, so its mask follows the
 * box.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ox.component.utils.DensityUtils;

/**
 * 处理可拖动大小的效果图的触摸事件
 * 用途：拖动图片边框扫一扫
 */

public class DragScaleView extends ImageView implements View.OnTouchListener {
  protected int lastRawX;
  protected int lastRawY;

  /**
   * Inset on every side between the view bounds and the crop area; the crop size and the 200-pixel
   * minimum both exclude it.
   */
  private int margin = 20;

  //屏幕宽高
  protected int screenWidth;
  protected int screenHeight;

  /**
   * 点击时处于裁剪框的哪个区域
   */
  private int touchRegion;

  /*
   * 最大宽度和高度
   * 默认按照屏幕比例计算
   */
  private float maxWidth;
  private float maxHeight;

  /*
   * 拖动时裁剪框的四条边
   */
  private int left;
  private int right;
  private int top;
  private int bottom;

  private CameraPreview preview;

  public DragScaleView(Context context) {
    super(context);
    this.setOnTouchListener(this);
    initSize();
  }

  public DragScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOnTouchListener(this);
    initSize();
  }

  public DragScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.setOnTouchListener(this);
    initSize();
  }

  /*
   * 初始化
   */
  protected void initSize() {
    screenWidth = this.getResources().getDisplayMetrics().widthPixels;
    screenHeight = this.getResources().getDisplayMetrics().heightPixels;
    // Default growth limits are 85% of screen width and 50% of screen height, e.g. 918 px on a
    // screen 1080 px wide; setMaxWidth and setMaxHeight override them.
    maxWidth = screenWidth * 0.85f;
    maxHeight = screenHeight * 0.5f;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  /*
   * 触摸事件处理
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int action = event.getAction();

    if (action == MotionEvent.ACTION_DOWN) {
      left = v.getLeft();
      right = v.getRight();
      top = v.getTop();
      bottom = v.getBottom();
      lastRawY = (int) event.getRawY();
      lastRawX = (int) event.getRawX();

      // The region uses coordinates local to the box and fixes which edges move for the rest of
      // the gesture.
      touchRegion = getTouchRegion(v, (int) event.getX(), (int) event.getY());
    }

    handleDrag(v, event, action);
    if (preview != null) {
      preview.invalidate();
    }
    this.invalidate();

    return false;
  }

  protected void handleDrag(View v, MotionEvent event, int action) {
    switch (action) {
      case MotionEvent.ACTION_UP:
        touchRegion = 0;
        break;
      case MotionEvent.ACTION_MOVE:
        // Deltas use raw screen coordinates and are measured from the previous event, since
        // lastRawX/Y are refreshed after each move.
        int deltaX = (int) event.getRawX() - lastRawX;
        int deltaY = (int) event.getRawY() - lastRawY;
        switch (touchRegion) {
          // Only the corners resize: 17 top-left, 18 top-right, 19 bottom-left, 20 bottom-right.
          // Opposite edges move by opposite amounts, so the centred box changes evenly; dragging
          // the top-left corner 10 px right moves left by +10 and right by -10, narrowing a 600-px
          // box to 580.
          case 17:
            moveLeft(v, deltaX);
            moveRight(v, -deltaX);
            moveTop(v, deltaY);
            moveBottom(v, -deltaY);
            break;
          case 18:
            moveLeft(v, -deltaX);
            moveRight(v, deltaX);
            moveTop(v, deltaY);
            moveBottom(v, -deltaY);
            break;
          case 19:
            moveLeft(v, deltaX);
            moveRight(v, -deltaX);
            moveTop(v, -deltaY);
            moveBottom(v, deltaY);
            break;
          case 20:
            moveLeft(v, -deltaX);
            moveRight(v, deltaX);
            moveTop(v, -deltaY);
            moveBottom(v, deltaY);
            break;
        }

        // Every region except the centre rewrites the layout params, even when no edge moved;
        // centre gravity places the box, so only its width and height take effect.
        if (touchRegion != 25) {
          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(right - left, bottom - top);
          params.gravity = Gravity.CENTER;
          v.setLayoutParams(params);
        }

        lastRawX = (int) event.getRawX();
        lastRawY = (int) event.getRawY();
        break;
    }
  }

  /*
   * 移动上边界，下同
   */
  private void moveTop(View v, int delY) {
    //如果达到最大高度则不再继续放大
    if (delY < 0 && this.getHeight() >= maxHeight) {
      return;
    }
    // Growth is refused once the laid-out height reaches maxHeight, while shrinking always goes
    // through. Top is then kept at or below -margin, and at least 240 px (200 plus both margins)
    // above bottom.
    top += delY;
    if (top < -margin) top = -margin;
    if (bottom - top - 2 * margin < 200) top = bottom - 2 * margin - 200;
  }

  private void moveBottom(View v, int delY) {
    if (delY > 0 && this.getHeight() >= maxHeight) {
      return;
    }
    bottom += delY;
    if (bottom > screenHeight + margin) bottom = screenHeight + margin;
    if (bottom - top - 2 * margin < 200) bottom = top + 200 + 2 * margin;
  }

  private void moveRight(View v, int delX) {
    if (delX > 0 && this.getWidth() >= maxWidth) {
      return;
    }
    // Right follows the same rule: it stops at screenWidth + margin and stays at least 240 px
    // right of left.
    right += delX;
    if (right > screenWidth + margin) right = screenWidth + margin;
    if (right - left - 2 * margin < 200) right = left + 2 * margin + 200;
  }

  private void moveLeft(View v, int delX) {
    if (delX < 0 && this.getWidth() >= maxWidth) {
      return;
    }
    left += delX;
    if (left < -margin) left = -margin;
    if (right - left - 2 * margin < 200) left = right - 2 * margin - 200;
  }

  /**
   * 获取按下点在裁剪框的哪个位置
   * 以50dp为界
   *
   * @return 所在位置常量
   */
  protected int getTouchRegion(View v, int x, int y) {
    int left = v.getLeft();
    int right = v.getRight();
    int bottom = v.getBottom();
    int top = v.getTop();

    // Checked in order, so a corner wins over an edge; each zone reaches 50dp in from the box's
    // sides.
    if (x < DensityUtils.dpToPx(50) && y < DensityUtils.dpToPx(50)) {
      return 17;
    } else if (y < DensityUtils.dpToPx(50) && (right - left - x) < DensityUtils.dpToPx(50)) {
      return 18;
    } else if (x < DensityUtils.dpToPx(50) && (bottom - top - y) < DensityUtils.dpToPx(50)) {
      return 19;
    } else if ((right - left - x) < DensityUtils.dpToPx(50) && (bottom - top - y) < DensityUtils.dpToPx(50)) {
      return 20;
    } else if (x < DensityUtils.dpToPx(50)) {
      return 22;
    } else if (y < DensityUtils.dpToPx(50)) {
      return 21;
    } else if ((right - left - x) < DensityUtils.dpToPx(50)) {
      return 24;
    } else if ((bottom - top - y) < DensityUtils.dpToPx(50)) {
      return 23;
    } else {
      return 25;
    }
  }

  /**
   * Box width minus the margin on both sides; for example, 640 gives 600.
   */
  public int getCutWidth() {
    return this.getWidth() - 2 * margin;
  }

  public int getCutHeight() {
    return this.getHeight() - 2 * margin;
  }

  public void setPreview(CameraPreview preview) {
    this.preview = preview;
  }

  public void setMaxWidth(float width) {
    this.maxWidth = width;
  }

  public void setMaxHeight(float height) {
    this.maxHeight = height;
  }
}
