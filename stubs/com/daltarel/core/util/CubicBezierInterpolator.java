// Stand-in for the ad SDK's cubic Bézier interpolator (com.daltarel.core.util), which cannot be had here: the
// platform's PathInterpolator draws the same curve from its two control points.
package com.daltarel.core.util;

import android.view.animation.PathInterpolator;

public class CubicBezierInterpolator extends PathInterpolator {

    public CubicBezierInterpolator(double x1, double y1, double x2, double y2) {
        super((float) x1, (float) y1, (float) x2, (float) y2);
    }
}
