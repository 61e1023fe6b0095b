/*
 * Shows an available app update with update-now and later buttons, and reports display, download
 * and cancel events to StatsLogger. The constructor applies the forced-update rules from the
 * UpdateInfo, and init, an override of BaseDialog's setup, inflates the layout, looks up the views
 * and wires the click and cancel handlers. Both set or read the laterButton and divider fields, so
 * the forced-update hiding takes effect only if those views were already found when the
 * constructor body runs.
 */
package com.calculator.calculatorplus.util.update.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.ui.BaseDialog;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.update.UpdateUtil;
import com.calculator.calculatorplus.util.update.UpdateUtil.UpdateInfo;

public class UpdateAvailableDialog extends BaseDialog {

    UpdateInfo updateInfo;
    TextView laterButton;
    View divider;

    public UpdateAvailableDialog(Context context, UpdateInfo updateInfo) {
        super(context);
        // With null info nothing is stored, and the dialog keeps BaseDialog's default cancel
        // behaviour.
        if (updateInfo == null) {
            return;
        }
        this.updateInfo = updateInfo;
        boolean isForcibly = updateInfo.isForcibly();
        // For a forced update, touching outside never cancels and the back key is taken over
        // below; held-key repeats return false and fall through to default handling.
        if (isForcibly) {
            setCancelable(isForcibly);
            setCanceledOnTouchOutside(!isForcibly);

            if (laterButton != null) {
                laterButton.setVisibility(View.GONE);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getRepeatCount() == 0) {
                        // back key sends the app to the background instead of closing the dialog
                        result = true;
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            activity.moveTaskToBack(true);
                        }
                    }
                    return result;
                }
            });
        }
    }

    @Override
    public void show() {
        super.show();
        StatsLogger.logFunctionEvent("app_update", "action", "display");
    }

    @Override
    public void init(Context context) {
        super.init(context);
        setContentView(R.layout.update_avaliable_layout);
        contentView = findViewById(R.id.update_avalible_root);
        TextView updateNowButton = findViewById(R.id.update_now);
        laterButton = findViewById(R.id.update_later);
        divider = findViewById(R.id.divider);
        messageView = findViewById(R.id.message);
        titleView = findViewById(R.id.title);
        updateNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss, unlike cancel, does not fire the cancel listener, so a download is not
                // also logged as a cancel.
                UpdateUtil.startUpdate(updateInfo, getContext());
                StatsLogger.logFunctionEvent("app_update", "action", "download");
                dismiss();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel runs the OnCancelListener set below, which logs the cancel event.
                cancel();
            }
        });
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                StatsLogger.logFunctionEvent("app_update", "action", "cancle");
            }
        });
    }

}
