/*
 * Both the intercept path and the touch path go through canSwipe, which classifies a gesture once,
 * on ACTION_DOWN, and applies that verdict to all of the gesture's later events. Returning false
 * lets the events go on to other views.
 */
package com.calculator.calculatorplus.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off (pages then change only through setCurrentItem),
 * and which can leave the gestures that start at its left or right edge to its parent, e.g. a
 * DrawerLayout.
 */
public class SwipeViewPager extends ViewPager {

    private boolean scrollEnabled = true;
    private boolean edgesDragEnabled = true;
    private boolean edgeGesture;
    private final int edgeSize;

    public SwipeViewPager(Context context) {
        this(context, null);
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 20 dp in pixels, for example 55 px at density 2.75.
        edgeSize = (int) (20 * getResources().getDisplayMetrics().density);
    }

    public void setEnableScroll(boolean enable) {
        scrollEnabled = enable;
    }

    public void setEdgesDragEnable(boolean enable) {
        edgesDragEnabled = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canSwipe(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSwipe(event) && super.onTouchEvent(event);
    }

    private boolean canSwipe(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The edge test is stored so a drag that starts at an edge stays excluded after it
            // moves inward; on a 1080 px pager with edgeSize 55, a down at x < 55 or x > 1025 is
            // an edge gesture.
            edgeGesture = event.getX() < edgeSize || event.getX() > getWidth() - edgeSize;
        }
        return scrollEnabled && (edgesDragEnabled || !edgeGesture);
    }
}
