/*
 * Drives swipe handling for the history list through ItemTouchHelper. getMovementFlags allows left
 * and right swipes only for rows whose position falls inside HistoryStore's list. onSwiped passes
 * the position to the listener, and onChildDraw fades a row as it slides. It relies on
 * HistoryStore having been created earlier with a context, since it calls getInstance(null).
 */
package com.calculator.calculatorplus.ui.history;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Allows horizontal swipe-to-dismiss on every saved line, and never reorders rows.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
  private OnItemSwipedListener listener;

  public SwipeCallback(OnItemSwipedListener listener) {
    this.listener = listener;
  }



  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    final int position = viewHolder.getAdapterPosition();
    // a row past the store's lines (current expression, empty view) cannot be swiped away
    int swipeFlags = position >= HistoryStore.getInstance(null).getEntries().size() ?
            0 : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    // Drag flags are 0, so long-press dragging never moves a row even though it is enabled.
    // Example: with 5 saved entries plus the current row, positions 0 to 4 may swipe and position
    // 5 cannot.
    return makeMovementFlags(0, swipeFlags);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                        RecyclerView.ViewHolder target) {
    return false;
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return true;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return true;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    if (listener != null) {
      // The position is read at swipe time, so it reflects removals made since the row was bound.
      listener.onItemSwiped(viewHolder.getAdapterPosition());
    }
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
    // Example: a 1000 px-wide row swiped 250 px gives dist 0.25 and alpha 0.75.
    final float dist = Math.abs(dX) / viewHolder.itemView.getWidth();
    final float alpha = 1.0f - dist;
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      viewHolder.itemView.setAlpha(alpha);
    }
    // Once the row has travelled its full width or more, alpha goes back to 1, so the same view is
    // not left transparent when reused.
    if (alpha <= 0) {
      viewHolder.itemView.setAlpha(1.0f);
    }
    // The default drawing still applies the translation by dX and dY.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }
}
