/*
 * Wraps the two update dialogs for one Context. The last update-available dialog is kept so
 * isShowing can report on it; the no-update dialog is built fresh on each call and not kept.
 */
package com.calculator.calculatorplus.util.update;

import android.content.Context;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.util.update.dialog.UpdateAvailableDialog;
import com.calculator.calculatorplus.util.update.dialog.UpdateUnavailableDialog;

public class UpdateDialog {

    private Context context;
    private UpdateAvailableDialog dialog;

    private UpdateUtil.UpdateInfo info;

    public UpdateDialog(Context context) {
        this.context = context;
    }

    public void showUpdateDialog(String title, String content, UpdateUtil.UpdateInfo updateInfo) {
        // With no context or no info nothing is shown, and any earlier dialog remains the one
        // isShowing reports on.
        if (context == null || updateInfo == null) {
            return;
        }
        info = updateInfo;

        dialog = new UpdateAvailableDialog(context, info);
        dialog.setMessage(content);
        dialog.setTitleText(title);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void showDialog() {
        final UpdateUnavailableDialog dialog = new UpdateUnavailableDialog(context);
        dialog.show();
    }

    public void showNoNetworkDialog() {
        final UpdateUnavailableDialog dialog = new UpdateUnavailableDialog(context);
        // The same dialog as showDialog, with its text replaced by the no-network string.
        dialog.setContentText(R.string.no_network);
        dialog.show();
    }

}
