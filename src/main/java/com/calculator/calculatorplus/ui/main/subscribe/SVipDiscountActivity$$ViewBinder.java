/*
 * Connects the discount activity's layout to its field and handler. It looks up the countdown text
 * view into mCountDownView. It routes clicks on both the purchase button and the close image to
 * the same onViewClick method, through debouncing listeners that drop rapid repeated clicks.
 * Unbinding clears only the text view field; the click listeners stay on the views.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calculator.calculatorplus.R;

public class SVipDiscountActivity$$ViewBinder<T extends com.calculator.calculatorplus.ui.main.subscribe.SVipDiscountActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.tv_count_down, "field 'mCountDownView'");
        target.mCountDownView = finder.castView(view, R.id.tv_count_down, "field 'mCountDownView'");
        view = finder.findRequiredView(source, R.id.btn_purchase, "method 'onViewClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.onViewClick(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.img_close, "method 'onViewClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.onViewClick(clickedView);
            }
        });
    }

    @Override public void unbind(T target) {
        target.mCountDownView = null;
    }
}
