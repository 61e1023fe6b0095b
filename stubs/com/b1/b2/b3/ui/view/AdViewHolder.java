// Stand-in for the ad SDK's ad view holder (com.b1.b2.b3.ui.view), which cannot be had here: it inflates the given ad
// layout into a native ad view; with no ad ever loaded there is nothing to bind into it.
package com.b1.b2.b3.ui.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ox.component.AppContext;

public class AdViewHolder {

    private final int layoutId;
    private BaseNativeAdView adView;

    private AdViewHolder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static AdViewHolder create(int layoutId, ViewGroup parent) {
        return new AdViewHolder(layoutId);
    }

    public void bind(Intent adIntent) {
    }

    public View createView(boolean showIcon, boolean showMedia) {
        if (adView == null) {
            adView = new BaseNativeAdView(AppContext.getContext());
            LayoutInflater.from(adView.getContext()).inflate(layoutId, adView, true);
        }
        return adView;
    }

    public BaseNativeAdView getAdView() {
        return adView;
    }
}
