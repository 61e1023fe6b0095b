/*
 * Runs a small state machine per gesture: ACTION_DOWN decides whether this gesture may drag at
 * all, ACTION_MOVE starts the drag once it passes the touch slop in an allowed direction and then
 * maps finger travel to the open fraction, and ACTION_UP or CANCEL hands off to settle, which
 * animates to 0 or 1. Every change of position goes through setFraction, which clamps, moves the
 * frame and reports progress; the end of every animation goes through settled, which fixes opened
 * and sends the finish and close calls. Only the topmost child is moved.
 */
package com.calculator.calculatorplus.ui.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the history frame, its topmost child, over the calculator. A downward drag where the view
 * adapter allows it pulls the frame down from above the screen (Callback.onOpen is called as it
 * starts, so the history page comes in under the finger); a drag back up closes it. On release the
 * frame settles open or closed, and a drag that ends closed calls onClose on the close callback.
 * The frame is moved by translation; its open fraction runs from 0 (hidden above) to 1.
 */
public class DragLayout extends FrameLayout {

    /**
     * Duration of a full move from 0 to 1; shorter moves are scaled, e.g. 0.4 of the way takes 100
     * ms.
     */
    private static final long SETTLE_DURATION = 250L;

    /**
     * Kept in add order; only the first listener supplies the open frame's top offset.
     */
    private final List<DragListener> dragListeners = new ArrayList<>();
    /**
     * Minimum finger travel in pixels before a move can count as a drag, scaled by the platform
     * for the screen density.
     */
    private final int touchSlop;
    private Callback callback;
    private Callback closeCallback;
    private ViewAdapter viewAdapter;
    private boolean enableDrag = true;
    /**
     * Set as soon as a drag from closed or an animation starts, corrected in settled, and saved
     * across configuration changes.
     */
    private boolean opened;
    /**
     * True from the move that passes the slop until the finger lifts; while true this layout
     * intercepts and consumes the gesture.
     */
    private boolean dragging;
    /**
     * Decided once on ACTION_DOWN and cleared on up or cancel; it keeps onTouchEvent claiming the
     * gesture so later moves still reach handleTouch.
     */
    private boolean gestureCanDrag;
    /**
     * Set from the start to the end of a settle or an enter or exit animation; no new drag can
     * begin while it is set.
     */
    private ValueAnimator runningAnimator;
    /**
     * Current open amount, kept within 0 to 1 by setFraction.
     */
    private float fraction;
    /**
     * The fraction when the drag began, 0 for a pull from closed; settle picks its rule by it.
     */
    private float downFraction;
    private int downX;
    private int downY;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Gets onClose when a drag closes the frame; without one, the callback gets it.
     */
    public void setCloseCallback(Callback closeCallback) {
        this.closeCallback = closeCallback;
    }

    public void setViewAdapter(ViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public void setEnableDrag(boolean enableDrag) {
        this.enableDrag = enableDrag;
    }

    public void addDragListener(DragListener listener) {
        // Adding a listener twice has no effect, so each one is told once per event.
        if (!dragListeners.contains(listener)) {
            dragListeners.add(listener);
        }
    }

    public void removeDragListener(DragListener listener) {
        dragListeners.remove(listener);
    }

    /**
     * True while the frame is open or opening.
     */
    public boolean isOpened() {
        return opened;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Whether the point, in this layout's coordinates, lies in the view's laid-out bounds (where it
     * sits when open, wherever it is drawn now).
     */
    public boolean isViewUnder(View view, int x, int y) {
        return view != null && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * Moves the frame to open (enter) or closed from where it is, for the history page's enter and
     * exit. While a drag or a settle places the frame, the animator does nothing.
     */
    public Animator createAnimator(boolean enter) {
        if (dragging || runningAnimator != null) {
            return ValueAnimator.ofFloat(0f, 1f).setDuration(0);
        }
        // fromDrag is false here, so closing this way never calls onClose.
        return buildAnimator(enter, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns true once a drag has started, which takes the rest of the gesture away from the
        // children and sends it to onTouchEvent.
        return handleTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(event);
        // Claiming ACTION_DOWN when a drag is possible keeps the gesture coming here if no child
        // took it; otherwise the touch passes on.
        return gestureCanDrag || dragging;
    }

    private boolean handleTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // A drag may begin only at rest, fully closed or fully open, never while animating
                // or partway; with no frame or no adapter nothing drags.
                gestureCanDrag = enableDrag && viewAdapter != null && runningAnimator == null
                        && getFrame() != null && (fraction == 0f || fraction == 1f)
                        && viewAdapter.canDrag(getFrame(), x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Travel is measured in frame heights: with a 1200 px frame pulled from
                    // closed, 300 px down from the drag's start gives 0.25; Math.max avoids
                    // dividing by zero before layout.
                    setFraction(downFraction + (y - downY) / (float) Math.max(1, getFrame().getHeight()));
                } else if (gestureCanDrag && shouldStartDrag(x, y)) {
                    startDrag(y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared so the next gesture starts fresh; a tap that never became a drag ends
                // here with no settle.
                gestureCanDrag = false;
                if (dragging) {
                    dragging = false;
                    settle();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    private boolean shouldStartDrag(int x, int y) {
        int dx = x - downX;
        int dy = y - downY;
        // The move must pass the slop and be more vertical than horizontal, e.g. dx 30 and dy 20
        // is refused, so sideways swipes reach the children.
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        if (fraction == 0f) {
            // From closed only a downward pull starts a drag, with no listener consulted.
            return dy > 0;
        }
        // From open a downward move never drags, and an upward one needs every listener's consent;
        // a single refusal leaves the gesture to the children.
        if (dy > 0) {
            return false;
        }
        for (DragListener listener : dragListeners) {
            if (!listener.shouldInterceptDrag(getFrame(), x, y)) {
                return false;
            }
        }
        return true;
    }

    private void startDrag(int y) {
        dragging = true;
        // Re-basing the start here keeps the frame from jumping by the slop distance already
        // travelled.
        downY = y;
        downFraction = fraction;
        if (getParent() != null) {
            // Stops ancestors, such as a scrolling parent, from taking over the rest of this
            // gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Iterates over a copy so a listener may add or remove listeners during the call.
        for (DragListener listener : new ArrayList<>(dragListeners)) {
            listener.onDragStarted();
        }
        // Only a pull from closed calls onOpen; opened turns true before the frame moves, so
        // isOpened is already true while opening.
        if (fraction == 0f) {
            opened = true;
            if (callback != null) {
                callback.onOpen();
            }
        }
    }

    /**
     * A pull from closed opens once the frame's bottom edge is past the middle of the calculator
     * display; a push from open closes once it has travelled a third of the frame's height.
     */
    private void settle() {
        int height = getFrame().getHeight();
        boolean open;
        if (downFraction == 0f) {
            int displayBottom = viewAdapter.getDisplayBottom();
            // Example: displayBottom 800 gives a threshold of 400 px, so the frame opens once
            // fraction times height reaches 400; with displayBottom 0 and a 1200 px frame the
            // threshold is 1200 × 2/3 ÷ 2 = 400.
            float threshold = (displayBottom > 0 ? displayBottom : height * 2 / 3f) / 2f;
            open = fraction * height >= threshold;
        } else {
            // From open, e.g. 0.7 stays open and 0.6 closes, since the frame has then travelled
            // more than a third of its height.
            open = fraction > 2 / 3f;
        }
        buildAnimator(open, true).start();
    }

    private ValueAnimator buildAnimator(final boolean open, final boolean fromDrag) {
        float target = open ? 1f : 0f;
        final ValueAnimator animator = ValueAnimator.ofFloat(fraction, target);
        // Duration scales with the distance left; already at the target it is 0 ms and the end
        // listener still runs.
        animator.setDuration((long) (SETTLE_DURATION * Math.abs(target - fraction)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFraction((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Set on start rather than when built, so an animator from createAnimator that has
                // not started yet does not block touches; opened takes the target value at once.
                runningAnimator = animator;
                opened = open;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimator = null;
                // Snaps to the exact end value in case the last update fell short, for example
                // when the animator was cancelled.
                setFraction(open ? 1f : 0f);
                settled(open, fromDrag);
            }
        });
        return animator;
    }

    private void settled(boolean open, boolean fromDrag) {
        opened = open;
        for (DragListener listener : new ArrayList<>(dragListeners)) {
            listener.onDragFinished(open);
        }
        if (callback != null) {
            callback.onDragStateChanged(open);
        }
        // closeCallback, when set, replaces callback only for onClose; onOpen and the other calls
        // still go to callback.
        Callback onClose = closeCallback != null ? closeCallback : callback;
        // Only a user drag that settles closed calls onClose; enter and exit animations and a
        // settle to open do not.
        if (fromDrag && !open && onClose != null) {
            onClose.onClose();
        }
    }

    private void setFraction(float value) {
        // Clamped so that a drag past either end holds the frame fully open or fully closed.
        fraction = Math.max(0f, Math.min(1f, value));
        View frame = getFrame();
        if (frame == null) {
            return;
        }
        applyFraction(frame);
        // The top as drawn, the layout top plus translation, which listeners need in order to
        // follow the moving frame.
        int top = frame.getTop() + (int) frame.getTranslationY();
        for (DragListener listener : new ArrayList<>(dragListeners)) {
            listener.onDragProgress(fraction, frame.getLeft(), top);
        }
        if (callback != null) {
            // The callback gets the drag's start point, not the current finger position; downY is
            // where the drag began.
            callback.onDrag(fraction, downX, downY);
        }
    }

    private void applyFraction(View frame) {
        int topOffset = dragListeners.isEmpty() ? 0 : dragListeners.get(0).getTopOffset();
        // Example with height 1000 and topOffset 50: fraction 0 gives -1000, fully above; 1 gives
        // +50; 0.5 gives -500 + 25 = -475.
        frame.setTranslationY((fraction - 1f) * frame.getHeight() + fraction * topOffset);
        // Invisible at 0, so the hidden frame neither draws nor receives touches.
        frame.setVisibility(fraction > 0f ? VISIBLE : INVISIBLE);
    }

    private View getFrame() {
        // The last child is drawn on top, so the frame must be added last.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getFrame() != null) {
            // Reapplied after each layout because the translation depends on the frame's height,
            // known only after layout, and because a restore sets only the fraction.
            applyFraction(getFrame());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // Only opened is saved, so a frame caught partway comes back fully open or fully closed.
        state.putBoolean("opened", opened);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState above.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        opened = bundle.getBoolean("opened");
        // The frame moves to the restored fraction on the next layout, which requestLayout
        // triggers.
        fraction = opened ? 1f : 0f;
        requestLayout();
    }

    /**
     * Told when the history is opened, closed and dragged.
     */
    public interface Callback {
        void onClose();

        void onOpen();

        void onDragStateChanged(boolean open);

        /**
         * percent is the clamped open fraction; startX and startY are the drag's start point.
         */
        void onDrag(float percent, int startX, int startY);
    }

    /**
     * Decides where a drag may start; x and y are in the drag layout's coordinates.
     */
    public interface ViewAdapter {
        boolean canDrag(View view, int x, int y);

        /**
         * The bottom of the calculator display on screen, or 0 when unknown.
         */
        int getDisplayBottom();
    }

    /**
     * Follows the frame: progress is its open fraction and its left and top as drawn.
     */
    public interface DragListener {
        void onDragStarted();

        /**
         * visible is true when the frame settled open.
         */
        void onDragFinished(boolean visible);

        void onDragProgress(float slidePercent, int left, int top);

        /**
         * Whether an upward drag from open may close the frame (e.g. only when a list is at its end).
         */
        boolean shouldInterceptDrag(View child, int x, int y);

        /**
         * How far below the layout's top the open frame rests.
         */
        int getTopOffset();
    }
}
