/*
 * Shows a notice whose title and text switch between the now and tomorrow string resources
 * according to the EXTRA_IS_FIRST flag that start puts in the intent; its tv_get_it button just
 * finishes the activity.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calculator.calculatorplus.R;

public class PhotoScanLimitTipsActivity extends Activity implements View.OnClickListener {

    public static void start(Context context, boolean isFirst) {
        Intent intent = new Intent(context, PhotoScanLimitTipsActivity.class);
        intent.putExtra("EXTRA_IS_FIRST", isFirst);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_photo_scan_limit_tips);

        // The window is resized to the display's full width and height after the layout is set, so
        // the notice fills the screen.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = display.getWidth();
        params.height = display.getHeight();
        getWindow().setAttributes(params);

        findViewById(R.id.tv_get_it).setOnClickListener(this);
        // A missing extra reads as false, which picks the tomorrow texts.
        boolean isFirst = getIntent().getBooleanExtra("EXTRA_IS_FIRST", false);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(isFirst ? R.string.limit_tips_title_now : R.string.limit_tips_title_tomorrow));
        TextView tvTips = findViewById(R.id.tv_tips);
        tvTips.setText(getString(isFirst ? R.string.limit_tips_now : R.string.limit_tips_tomorrow));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_get_it) {
            finish();
        }
    }
}
