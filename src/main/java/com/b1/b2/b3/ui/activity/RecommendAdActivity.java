/*
 * Shows a full-screen ad view built from a config id taken from the launching intent. The most
 * recently created activity is kept in a static field, so other code can ask whether it is showing
 * or close it. It finishes itself when the user leaves it, for example by pressing Home. onDestroy
 * clears the static field and releases the view.
 */
package com.b1.b2.b3.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalmetec.ui.view.RecommendAdView;

/**
 * ad activity
 * <p/>
 */
public class RecommendAdActivity extends AppCompatActivity {

    private RecommendAdView adView;
    private static RecommendAdActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdView();
        instance = this;
    }

    private void initAdView() {
        // A missing extra yields config id 0.
        int configId = getIntent().getIntExtra("extra_config_id", 0);
        adView = new RecommendAdView(this, configId);
        adView.setActivity(this);
        setContentView(adView);
    }

    /**
     * Returns true only when it actually called finish; false if there is no instance or it is
     * already finishing.
     */
    public static boolean finishIfShowing() {
        boolean result = false;
        if (instance != null && !instance.isFinishing()) {
            instance.finish();
            result = true;
        }
        return result;
    }

    public static boolean isShowing() {
        boolean result = false;
        if (instance != null && !instance.isFinishing()) {
            result = true;
        }

        return result;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field here means isShowing and finishIfShowing never act on a destroyed
        // activity.
        instance = null;
        if(adView != null){
            adView.destroy();
        }
    }
}
