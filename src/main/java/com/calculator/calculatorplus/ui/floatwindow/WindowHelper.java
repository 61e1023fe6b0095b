/*
 * Wraps the system WindowManager for one floating view, keeping a single LayoutParams whose x and
 * y each add and update overwrite. The constructor picks a window type by Android version, makes
 * the window unfocusable and lets touches outside it pass through. The four-argument form fixes
 * the size to the calculator card. Add and remove check the view's parent so repeated calls do
 * nothing, and all three window calls print and drop WindowManager errors.
 */
package com.calculator.calculatorplus.ui.floatwindow;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.calculator.calculatorplus.ui.main.MainActivity;

public class WindowHelper {
  private WindowManager windowManager;
  private WindowManager.LayoutParams params = new WindowManager.LayoutParams();

  public WindowHelper(int x, int y, Context context) {
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Versions 19 through 24, inclusive, get TYPE_TOAST; 25 and those below 19 use TYPE_PHONE.
      // From 26 (8.0) on, other apps' windows must be TYPE_APPLICATION_OVERLAY.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) { // 7.0
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
      } else {
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
      }
    } else {
      params.type = WindowManager.LayoutParams.TYPE_PHONE;
    }

    params.format = PixelFormat.RGBA_8888;
    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    // Not focusable keeps key input with the app underneath. Not touch modal lets touches outside
    // the window reach other windows. No limits lets the window sit partly off screen, as
    // FloatWindowView's negative X needs.
    params.flags =
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    // Top-start gravity makes x and y offsets from the screen's top left corner.
    params.gravity = Gravity.START | Gravity.TOP;
    params.x = x;
    params.y = y;
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
  }

  public WindowHelper(int x, int y, Context context, boolean notSwitchScreen) {
    this(x, y, context);
    // Width and height are fixed to the card size instead of wrapping the content.
    params.width = MainActivity.cardWidth;
    params.height = MainActivity.contentHeight;
  }

  public boolean isAttached() {
    // This is true whenever a WindowManager was obtained. Whether a given view is in the window is
    // judged separately, by its parent, in addView and removeView.
    return windowManager != null;
  }

  public void addView(View view, int x, int y) {
    // If already added, do not add again
    if (isAttached() && view.getParent() == null) {
      try {
        params.x = x;
        params.y = y;
        windowManager.addView(view, params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void removeView(View view) {
    // If already removed, do not remove again
    if (isAttached() && view.getParent() != null) {
      try {
        windowManager.removeView(view);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void updateView(View view, int x, int y) {
    try {
      params.x = x;
      params.y = y;
      // There is no attachment check here. Updating a view that was never added throws, and the
      // catch absorbs the error.
      windowManager.updateViewLayout(view, params);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
