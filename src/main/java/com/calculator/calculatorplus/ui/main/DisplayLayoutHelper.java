/*
 * Holds references to the display views and a few state flags, and turns a covered amount from 0
 * to 1 into the display's alpha. Progress arrives through onDragProgress, while applyState sets
 * the end state after a drag or a page change. Every view field may be null and each method skips
 * the views not yet set, so the setters may be called in any order.
 */
package com.calculator.calculatorplus.ui.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Fades the calculator display out as the history page is dragged down over it, and back in as
 * it goes up, while the history list fades in the other way.
 */
public class DisplayLayoutHelper {

    private ViewGroup displayLayout;
    private EditText inputView;
    private EditText resultView;
    private boolean sidebarVisible;
    private boolean historyVisible;
    /**
     * Height of the history frame in pixels; while it is 0, onDragProgress leaves the list's alpha
     * alone.
     */
    private int dragHeight;

    /**
     * Where the page stands when it starts: the history already shown counts as fully covering
     * the display, unless the sidebar is over it.
     */
    public void setState(boolean sidebarVisible, boolean historyVisible, boolean isEmpty) {
        this.sidebarVisible = sidebarVisible;
        this.historyVisible = historyVisible;
    }

    public void setDragHeight(int dragHeight) {
        this.dragHeight = dragHeight;
    }

    public ViewGroup getDisplayLayout() {
        return displayLayout;
    }

    public void setDisplayLayout(ViewGroup displayLayout) {
        this.displayLayout = displayLayout;
    }

    public void setInputView(EditText inputView) {
        this.inputView = inputView;
    }

    public void setResultView(EditText resultView) {
        this.resultView = resultView;
    }

    /**
     * The title bar stays as it is: the history page opens below it.
     */
    public void setTitleBar(View titleBar) {
    }

    /**
     * isFinal: the history has settled open; showTemp: the current expression is shown as the
     * history's last row, so the display's own fields are hidden; isEmpty: there is no current
     * expression.
     */
    public void applyState(boolean isFinal, boolean showTemp, boolean isEmpty) {
        boolean hideFields = showTemp && !isEmpty;
        if (inputView != null) {
            inputView.setVisibility(hideFields ? View.INVISIBLE : View.VISIBLE);
        }
        if (resultView != null) {
            resultView.setVisibility(hideFields ? View.INVISIBLE : View.VISIBLE);
        }
        // Covered, which gives alpha 0, when settled open or when history was shown at start
        // without the sidebar over it; otherwise the display returns to full alpha.
        setCovered(isFinal || (historyVisible && !sidebarVisible) ? 1f : 0f);
    }

    /**
     * slidePercent is how far the history is open; top is its top edge, so top + dragHeight is its
     * bottom edge, which the list's newest rows follow.
     */
    public void onDragProgress(float slidePercent, RecyclerView list, int left, int top) {
        // The display's alpha is 1 minus slidePercent, e.g. 0.25 open leaves it at 0.75.
        setCovered(slidePercent);
        if (list != null && dragHeight > 0) {
            // Example with dragHeight 1000: top -600 gives alpha 0.4; top -1000 or less gives 0,
            // and top 0 or more gives 1.
            list.setAlpha(Math.min(1f, Math.max(0f, (top + dragHeight) / (float) dragHeight)));
        }
    }

    private void setCovered(float covered) {
        if (displayLayout != null) {
            displayLayout.setAlpha(1f - covered);
        }
    }
}
