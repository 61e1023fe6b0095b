/*
 * Shows a modal guidance popup for the photo scan screen, dims the host activity while it is up,
 * and closes when its confirm button is tapped. The host calls toggle to show or hide it; every
 * path that closes it goes through the overridden dismiss, which restores the activity's full
 * opacity. Screen orientation is read once, in the constructor, and decides where toggle places
 * the popup.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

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
import com.ox.component.utils.DensityUtils;

public class GuidancePopupWindow extends PopupWindow {

    private Activity activity;
    private Button confirmButton;
    private boolean landscape;

    public GuidancePopupWindow(Context context) {
        // The cast requires an Activity context; any other Context throws ClassCastException here.
        // The activity is kept so setBackgroundAlpha can reach its window.
        activity = (Activity) context;
        // Orientation is captured only once, so rotating while this object lives does not change
        // the placement toggle picks.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
        View contentView = LayoutInflater.from(context).inflate(R.layout.window_photo_scan_guidance, null);
        confirmButton = contentView.findViewById(R.id.btn_confirm);
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(false);
        update();
        setAnimationStyle(R.style.popwin_anim_style);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Forward touches to the content and swallow them while the window is modal.
        setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (!isOutsideTouchable()) {
                    View view = getContentView();
                    if (view != null) {
                        view.dispatchTouchEvent(event);
                    }
                }
                // Returns true, consuming the touch, because the constructor sets focusable and
                // not outside-touchable; turning either setting around would let touches through
                // to the popup window's default handling.
                return isFocusable() && !isOutsideTouchable();
            }
        });
    }

    /**
     * Opens the popup if it is hidden and closes it if it is showing, so calling it twice in a row
     * brings the screen back to where it started.
     */
    public void toggle(View parent) {
        if (!isShowing()) {
            // Dimmed on each show, since dismiss restores full opacity.
            setBackgroundAlpha(0.5f);
            if (!landscape) {
                // In portrait the popup is centered horizontally, and the y offset of 30dp is
                // measured from the top of the parent's window.
                showAtLocation(parent, Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(30f));
            } else {
                showAtLocation(parent, Gravity.CENTER, 0, 0);
            }
        } else {
            dismiss();
        }
    }

    /**
     * Every close, whether from the confirm button or from toggle, runs through here, so the
     * dimming is always undone.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        setBackgroundAlpha(1f);
    }

    /**
     * Changes the alpha of the whole activity window, not of the popup. For example, 0.5 makes the
     * activity underneath half transparent and 1 restores it.
     */
    public void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

}
