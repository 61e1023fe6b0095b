/*
 * Builds the dialog from its layout in the constructor and routes both buttons to one click
 * handler, which tells them apart by view id.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.event.DiscountPageCloseEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks whether to leave the discount page. Leaving posts DiscountPageCloseEvent, which closes the
 * page; staying only dismisses the dialog.
 */
public class CloseDialog extends Dialog implements View.OnClickListener {

    public CloseDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_close_discount);
        findViewById(R.id.btn_leave).setOnClickListener(this);
        findViewById(R.id.btn_stay).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes first and happens on every click, so the dialog never stays open after
        // either button.
        dismiss();
        if (v.getId() == R.id.btn_leave) {
            EventBus.getDefault().post(new DiscountPageCloseEvent());
        }
    }
}
