/*
 * Shows a centred unlock popup with pay and cancel buttons over a dimmed activity window. toggle
 * shows or hides it, and every dismiss, including those from both buttons, restores the window's
 * opacity. Choosing pay dismisses the popup and then posts PayForScanEvent on the default
 * EventBus.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.event.PayForScanEvent;

import org.greenrobot.eventbus.EventBus;

public class UnlockPopup extends PopupWindow implements View.OnClickListener {

  private Activity activity;

  public UnlockPopup(Context context) {
    // The context must be an Activity, because setBackgroundAlpha dims its window.
    activity = (Activity) context;
    View view = LayoutInflater.from(context).inflate(R.layout.window_photo_scan_unlock, null);

    view.findViewById(R.id.tv_pay_it).setOnClickListener(this);
    view.findViewById(R.id.tv_cancel).setOnClickListener(this);

    setContentView(view);

    setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

    setFocusable(true);
    setOutsideTouchable(false);
    update();

    setAnimationStyle(R.style.popwin_anim_style);

    // With outside touches disabled, each touch is forwarded to the content view and then reported
    // handled while the popup is focusable, bypassing the popup's own touch handling.
    setTouchInterceptor(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (!isOutsideTouchable()) {
          View decorView = getContentView();
          if (decorView != null) {
            decorView.dispatchTouchEvent(event);
          }
        }
        return isFocusable() && !isOutsideTouchable();
      }
    });
  }

  public void toggle(View v) {
    if (!isShowing()) {
      // The host window is dimmed on each show. Every dismiss restores full opacity.
      setBackgroundAlpha(0.5f);
      showAtLocation(v, Gravity.CENTER, 0, 0);
    } else {
      dismiss();
    }
  }

  @Override
  public void dismiss() {
    super.dismiss();
    setBackgroundAlpha(1.0f);
  }

  public void setBackgroundAlpha(float bgAlpha) {
    // Sets the host window's alpha: 0.5 while the popup is shown, 1.0 after dismiss.
    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    lp.alpha = bgAlpha;
    activity.getWindow().setAttributes(lp);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.tv_pay_it) {
      dismiss();
      EventBus.getDefault().post(new PayForScanEvent());
    } else if (v.getId() == R.id.tv_cancel) {
      dismiss();
    }
  }
}
