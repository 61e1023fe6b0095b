/*
 * Settings screen that shows an About page with a toolbar whose navigation button finishes the
 * activity, plus two rows that open external pages. onCreate runs setupContent, which inflates and
 * binds the views, then showVersion. That order matters because showVersion writes to versionText,
 * which initViews assigns. The tap handlers also open debug tooling when the app or config reports
 * a debug build.
 */
package com.calculator.calculatorplus.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.app.XActivity;
import com.calculator.calculatorplus.util.AppUtil;
import com.ox.component.utils.DebugUtil;
import com.daltarel.core.AppConfig;
import com.daltarel.core.ads.debug.AdDebugger;
import com.calculator.calculatorplus.prefs.PrefsStore;

public class AboutActivity extends XActivity {

    TextView versionText;

    public static Intent newIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContent(savedInstanceState);
        showVersion(savedInstanceState);
    }

    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        // Removing the window background leaves the inflated layout to paint the whole screen.
        getWindow().setBackgroundDrawable(null);
        initViews(savedInstanceState);
    }

    public void initViews(Bundle savedInstanceState) {
        setTitle(R.string.about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.history_title));

        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was just called
        // with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.about_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAd();
            }
        });

        findViewById(R.id.about_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacy();
            }
        });

        versionText = findViewById(R.id.about_version);
    }

    protected void showVersion(Bundle savedInstanceState) {
        versionText.setText(String.valueOf(""));
    }

    void openAd(){
        AppUtil.openUrl(this,"");
        // The ad debugger opens if either the utility's debug flag or the app config's debug flag
        // is set.
        if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
            AdDebugger.show();
        }
    }

    void openPrivacy(){
        AppUtil.openUrl(this,"");
        if (AppConfig.getInstance().isDebug()) {
            // Only in a debug config, this reads a value as whole minutes and stores it in global
            // preferences as milliseconds.
            String iStr = AppConfig.getInstance().getString("");
            long interval = 0;
            try {
                // A value that is not an integer leaves interval at 0, so 0 is stored.
                interval = Integer.parseInt(iStr);
            } catch (Exception e) {

            }
            // Minutes to milliseconds.
            interval = interval * 60 * 1000;
            PrefsStore.getGlobal().putLong("", interval);
        }
    }
}
