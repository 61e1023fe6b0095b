// Stand-in for the ad SDK's recommended-ad view (com.dalmetec.ui.view), which cannot be had here: no ad is ever
// available, so it stays empty.
package com.dalmetec.ui.view;

import android.app.Activity;
import android.widget.FrameLayout;

public class RecommendAdView extends FrameLayout {

    private Activity activity;

    public RecommendAdView(Activity activity, int configId) {
        super(activity);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void destroy() {
        activity = null;
        removeAllViews();
    }
}
