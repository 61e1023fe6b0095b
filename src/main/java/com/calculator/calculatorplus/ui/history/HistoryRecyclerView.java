/*
 * A RecyclerView that paints two backgrounds beneath its rows. The history background covers the
 * whole view; the window background fills a strip at the bottom, bottomInset tall and inset by the
 * left display margin on both sides. setFadeProgress sets the alpha of both, fading them out as
 * progress goes from 0 to 1, and setInsets sets the strip height.
 */
package com.calculator.calculatorplus.ui.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.calculator.calculatorplus.R;

public class HistoryRecyclerView extends RecyclerView
{
  /**
   * Starts at 0, so both backgrounds stay invisible until setFadeProgress is called.
   */
  private int fadeAlpha;
  private Paint paint;
  private int marginLeft;

  private Drawable historyBackground;
  private Drawable windowBackground;

  private int bottomInset;
  private int topInset;
  private int itemBackgroundColor;

  public HistoryRecyclerView(Context context)
  {
    super(context);
    initResources();
  }

  public HistoryRecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initResources();
  }

  public HistoryRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initResources();
  }

  private void initResources()
  {
    itemBackgroundColor = getResources().getColor(R.color.history_background_color_item);
    paint = new Paint();
    paint.setColor(itemBackgroundColor);
    windowBackground = getResources().getDrawable(R.drawable.window_bg);
    marginLeft = getResources().getDimensionPixelOffset(R.dimen.display_margin_left);
    historyBackground = getResources().getDrawable(R.drawable.calculator_history_bg);
  }

  public void setInsets(int bottomInset, int topInset)
  {
    this.bottomInset = bottomInset;
    this.topInset = topInset;
  }

  public void setFadeProgress(float x)
  {
    // Example: x = 0 gives 255 (opaque), 0.5 gives 127 and 1 gives 0; values outside 0..1 are not
    // clamped.
    fadeAlpha = (int) ((1 - x) * 255);
    paint.setAlpha(fadeAlpha);
    super.invalidate();
  }

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    canvas.save();
    // Bounds are reset on every frame, so the background follows size changes.
    historyBackground.setBounds(0, 0, getWidth(), getHeight());
    historyBackground.setAlpha(fadeAlpha);
    historyBackground.draw(canvas);

    // Example: width 1080, height 1600, margin 40 and bottomInset 100 place the strip from (40,
    // 1500) to (1040, 1600).
    windowBackground.setBounds(marginLeft, getHeight() - bottomInset,
            getWidth() - marginLeft, getHeight());
    windowBackground.setAlpha(fadeAlpha);
    windowBackground.draw(canvas);

    canvas.restore();
    // Children are drawn after the backgrounds, on top of them.
    super.dispatchDraw(canvas);
  }

}
