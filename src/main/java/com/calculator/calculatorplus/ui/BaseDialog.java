/*
 * A Dialog base class that uses the dialog_style theme unless another is given, and offers
 * subclasses two hooks: init runs inside the constructor, and onCreate(Context) runs when the
 * dialog is first created. Subclasses must set titleView and messageView; until they do, the title
 * and message setters have no effect. show() lets the dialog appear from a context that is not an
 * Activity, and it swallows show failures.
 */
package com.calculator.calculatorplus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.calculator.calculatorplus.R;

public class BaseDialog extends Dialog {
    protected TextView titleView;
    protected TextView messageView;
    protected View contentView;
    protected View rootView;
    private boolean blockKeys = false;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        // init runs before the subclass's field initializers. A value it stores in a subclass
        // field that has an initializer is therefore overwritten once this constructor returns.
        init(context);
    }

    public BaseDialog(Context context) {
        this(context, R.style.dialog_style);
    }

    @Override
    public void show() {
        Context ctx = this.getContext();
        // getContext() yields the themed context. Unwrapping it once gives the context underneath,
        // and that context decides whether a system window type is needed.
        if (ctx instanceof ContextThemeWrapper) {
            ctx = ((ContextThemeWrapper)ctx).getBaseContext();
        }
        // Without an Activity the dialog has no activity window to attach to, so its window is
        // given the system alert type.
        if (!(ctx instanceof Activity)) {
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(Context context) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate(getContext());
    }

    /**
     * Runs once, from Dialog.onCreate during the first show(); subclasses that build their views late do it here.
     */
    public void onCreate(Context context) {
    }

    public void addWindowFlags(int flags) {
        getWindow().addFlags(flags);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.contentView = view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.contentView = view;
    }

    @Override
    public void setTitle(int res) {
        // Only positive resource ids are applied. A zero id or a missing titleView leaves the
        // title as it was, and this method never hides the title.
        if (this.titleView != null && res > 0) {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(res);
        }

    }

    public void setTitleText(String title) {
        if (this.titleView != null && !TextUtils.isEmpty(title)) {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(title);
        }
    }

    public void setMessage(String message) {
        // Unlike the title setters, this does not change the message view's visibility.
        if (this.messageView != null && !TextUtils.isEmpty(message)) {
            this.messageView.setText(message);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While blockKeys is set, every key, back included, is reported as unhandled and never
        // reaches the dialog.
        return this.blockKeys ? false : super.dispatchKeyEvent(event);
    }
}
