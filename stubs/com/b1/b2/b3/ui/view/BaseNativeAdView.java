// Stand-in for the ad SDK's native ad view (com.b1.b2.b3.ui.view), which cannot be had here: it holds no third-party
// ad, since none is ever loaded.
package com.b1.b2.b3.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseNativeAdView extends FrameLayout {

    public BaseNativeAdView(Context context) {
        super(context);
    }

    public Object getThirdPartyAd() {
        return null;
    }
}
