/*
 * A lazily created singleton that owns the bubble and the calculator panel and switches between
 * them. A bubble tap fades the bubble out and opens the panel at the bubble's Y. Minimizing the
 * panel fades the bubble back in at the panel's Y, and closing it turns the feature off. The
 * on/off switch lives in global preferences, and init must supply the context before any view is
 * built.
 */
package com.calculator.calculatorplus.ui.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.prefs.PrefsStore;

public class FloatWindowManager implements
    FloatBubbleView.OnOpenClickListener,
    FloatWindowView.FloatWindowListener {
  private static FloatWindowManager instance;
  private Context context;
  private FloatBubbleView bubbleView;
  private FloatWindowView windowView;


  private FloatWindowManager() {
  }

  public static FloatWindowManager getInstance() {
    if (instance == null) {
      synchronized (FloatWindowManager.class) {
        if (instance == null) {
          instance = new FloatWindowManager();
        }
      }
    }
    return instance;
  }

  public void init(Context context) {
    this.context = context;
    // On start, the bubble is shown only if the switch was left on.
    if (isEnabled()) {
      showBubble();
    }
  }

  public void toggle() {
    boolean enabled = isEnabled();
    if (!enabled) {
      showBubble();
    } else {
      // The position is saved before destroy drops the bubble, so the next bubble starts where
      // this one was.
      getBubbleView().savePosition();
      destroy();
    }
    setEnabled(!enabled);
  }

  public void showBubble() {
    FloatBubbleView view = getBubbleView();
    if (view != null) {
      view.show();
    }
  }

  public FloatBubbleView getBubbleView() {
    if (bubbleView == null) {
      bubbleView = new FloatBubbleView(context);
      bubbleView.setOnOpenClickListener(this);
    }
    return bubbleView;
  }

  public FloatWindowView getWindowView() {
    if (windowView == null) {
      // The layout's root must be a FloatWindowView, or this cast fails.
      windowView = (FloatWindowView)
          LayoutInflater.from(context).inflate(R.layout.view_float_window, null);
      windowView.setFloatWindowListener(this);
    }
    return windowView;
  }

  @Override
  public void onOpenClick(int y) {
    FloatWindowView view = getWindowView();
    if (view != null) {
      // The bubble fades out while the panel scales in at the same Y.
      getBubbleView().fadeOut();
      view.showAnimated(y);
    }
  }

  @Override
  public void onClose(int y) {
    setEnabled(false);
    getBubbleView().savePosition();
    destroy();
  }

  @Override
  public void onMinimize(int y) {
    getBubbleView().fadeIn(y);
  }

  /**
   * Both references are dropped, so the next show builds new views, and the new bubble reloads its
   * saved position.
   */
  public void destroy() {
    if (bubbleView != null) {
      bubbleView.removeFromWindow();
      bubbleView.cancelAnimations();
      bubbleView = null;
    }
    if (windowView != null) {
      windowView.hide();
      windowView = null;
    }
  }

  public static boolean isEnabled() {
    return PrefsStore.getGlobal().getBoolean("float_window_switch", false);
  }

  public static void setEnabled(boolean enable) {
    PrefsStore.getGlobal().putBoolean("float_window_switch", enable);
  }
}
