/*
 * Tells the user that no update is available: init inflates the layout, keeps the message view and
 * closes the dialog when OK is pressed.
 */
package com.calculator.calculatorplus.util.update.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.ui.BaseDialog;

public class UpdateUnavailableDialog extends BaseDialog {

    private TextView contentText;
    private TextView okButton;

    public UpdateUnavailableDialog(Context context) {
        super(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        setContentView(R.layout.update_unavaliable_laout);
        contentView = findViewById(R.id.updata_unavalible_root);
        contentText = findViewById(R.id.update_content);
        okButton = findViewById(R.id.update_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Writes into the view that init looks up, so init must have run first; resId is a string
     * resource id.
     */
    public void setContentText(int resId) {
        contentText.setText(resId);
    }
}
