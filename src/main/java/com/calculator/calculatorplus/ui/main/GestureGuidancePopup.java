/*
 * Shows the gesture guidance layout as a focusable, wrap-content popup over an Activity, placed
 * according to the orientation read at construction. show toggles the popup, opening it when
 * hidden and dismissing it when already showing. Dismissal, from the confirm button or from show,
 * goes through the overridden dismiss, which also undoes the window dimming.
 */
package com.calculator.calculatorplus.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.event.ClearGestureGuidanceEvent;
import com.ox.component.utils.DensityUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * While shown, the activity window is dimmed to alpha 0.5. Every dismiss restores alpha 1 and
 * posts ClearGestureGuidanceEvent.
 */
public class GestureGuidancePopup extends PopupWindow {


    private Activity activity;
    private Button confirmButton;
    private boolean landscape = false;

    public GestureGuidancePopup(Context context) {

        // The context must be an Activity, since setWindowAlpha changes that Activity's window;
        // any other Context throws ClassCastException here.
        activity = (Activity) context;

        // Orientation is read once, so a popup kept across a rotation keeps its first placement.
        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
        View popupView = LayoutInflater.from(context).inflate(R.layout.window_gesture_guidance, null);
        confirmButton = popupView.findViewById(R.id.btn_confirm);
        this.setContentView(popupView);

        //set width and height popup window
        this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        //set popup window can get focus
        this.setFocusable(true);
        this.setOutsideTouchable(false);
        this.update();
        this.setAnimationStyle(R.style.popwin_anim_style);
        confirmButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );
        // With outside touch off, each touch is handed to the content view and the listener
        // returns true, consuming it, so a tap outside the content does not dismiss the popup.
        this.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isOutsideTouchable()) {
                    View contentView = getContentView();
                    if (contentView != null) {
                        contentView.dispatchTouchEvent(event);
                    }
                }
                return isFocusable() && !isOutsideTouchable();
            }
        });
    }

    public void show(View anchor) {
        if (!this.isShowing()) {
            // Dimmed on each showing, since dismiss restores full opacity.
            setWindowAlpha(0.5f);
            if (!landscape) {
                // Portrait: centred horizontally and lifted 20 dp; landscape: pinned to the right
                // edge, 66 dp in.
                showAtLocation(anchor, Gravity.CENTER_HORIZONTAL, 0,
                        -DensityUtils.dpToPx(20f));
            } else {
                showAtLocation(anchor, Gravity.RIGHT, DensityUtils.dpToPx(66f),
                        0);
            }
        } else {
            this.dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        setWindowAlpha(1f);
        EventBus.getDefault().post(new ClearGestureGuidanceEvent());
    }

    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}
