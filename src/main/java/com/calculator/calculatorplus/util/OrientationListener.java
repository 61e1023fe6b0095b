/*
 * Follows the sensor angle, reported in degrees, and requests one of four fixed screen
 * orientations on the activity given at construction when the angle lies near one of them.
 */
package com.calculator.calculatorplus.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * 根据传感器改变界面的方向
 */
public class OrientationListener extends OrientationEventListener {

    private Activity activity;

    public OrientationListener(Activity context) {
        super(context);
        this.activity = context;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN is reported when the angle cannot be told, and nothing changes then.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // From 10 to 350, only the windows strictly inside 80–100, 170–190 and 260–280 change
        // anything: 85 gives reverse landscape, while 120 or exactly 80 leaves the current
        // request. Angles of 5 or 355 fall to portrait.
        if (orientation <= 350 && orientation >= 10) {
            if (orientation > 80 && orientation < 100) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                if (orientation > 170 && orientation < 190) {
                    activity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    if (orientation > 260 && orientation < 280) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            }
        } else {
            // Near upright: back to portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
