/*
 * Connects the purchase screen's views to an SVipPurchaseActivity. bind looks up each required
 * view in the source through the Finder, casts it into the matching target field, and attaches
 * debounced click listeners that all forward to the target's single onClick. unbind clears only
 * the view fields, so the four click listeners stay attached to their views. The activity can use
 * these fields only between bind and unbind.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calculator.calculatorplus.R;

/**
 * Generic over T, so one binder serves SVipPurchaseActivity and any subclass of it. The fields it
 * writes to must not be private, because this class assigns them directly.
 */
public class SVipPurchaseActivity$$ViewBinder<T extends SVipPurchaseActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is missing from source. The quoted description names
        // the field, so the failure message points to the field that has no view.
        view = finder.findRequiredView(source, R.id.banner, "field 'mBanner'");
        target.mBanner = finder.castView(view, R.id.banner, "field 'mBanner'");
        view = finder.findRequiredView(source, R.id.tv_life_time, "field 'mLifeTimeText'");
        target.mLifeTimeText = finder.castView(view, R.id.tv_life_time, "field 'mLifeTimeText'");
        view = finder.findRequiredView(source, R.id.tv_life_time_price, "field 'mLifeTimePriceText'");
        target.mLifeTimePriceText = finder.castView(view, R.id.tv_life_time_price, "field 'mLifeTimePriceText'");
        view = finder.findRequiredView(source, R.id.tv_yearly, "field 'mYearlyText'");
        target.mYearlyText = finder.castView(view, R.id.tv_yearly, "field 'mYearlyText'");
        view = finder.findRequiredView(source, R.id.tv_yearly_price, "field 'mYearlyPriceText'");
        target.mYearlyPriceText = finder.castView(view, R.id.tv_yearly_price, "field 'mYearlyPriceText'");
        view = finder.findRequiredView(source, R.id.tv_monthly, "field 'mMonthlyText'");
        target.mMonthlyText = finder.castView(view, R.id.tv_monthly, "field 'mMonthlyText'");
        view = finder.findRequiredView(source, R.id.tv_monthly_price, "field 'mMonthlyPriceText'");
        target.mMonthlyPriceText = finder.castView(view, R.id.tv_monthly_price, "field 'mMonthlyPriceText'");
        view = finder.findRequiredView(source, R.id.tv_subscribe_tips, "field 'mSubscribeTipsText'");
        target.mSubscribeTipsText = finder.castView(view, R.id.tv_subscribe_tips, "field 'mSubscribeTipsText'");
        view = finder.findRequiredView(source, R.id.lly_limited_time_offer, "field 'mLimitedTimeOfferLayout'");
        target.mLimitedTimeOfferLayout = finder.castView(view, R.id.lly_limited_time_offer, "field 'mLimitedTimeOfferLayout'");
        view = finder.findRequiredView(source, R.id.tv_count_down, "field 'mCountDownText'");
        target.mCountDownText = finder.castView(view, R.id.tv_count_down, "field 'mCountDownText'");
        // The four clickable areas are looked up only to attach listeners. No field holds them, so
        // unbind has nothing to clear for them.
        view = finder.findRequiredView(source, R.id.lly_life_time, "method 'onClick'");
        // The debouncing listener suppresses taps that come too close together. A quick double tap
        // on a purchase row therefore reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.lly_yearly, "method 'onClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.lly_monthly, "method 'onClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = finder.findRequiredView(source, R.id.img_close, "method 'onClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Setting the fields to null drops the activity's references to its view tree. Any later
        // use of these fields in the activity sees null.
        target.mBanner = null;
        target.mLifeTimeText = null;
        target.mLifeTimePriceText = null;
        target.mYearlyText = null;
        target.mYearlyPriceText = null;
        target.mMonthlyText = null;
        target.mMonthlyPriceText = null;
        target.mSubscribeTipsText = null;
        target.mLimitedTimeOfferLayout = null;
        target.mCountDownText = null;
    }
}
