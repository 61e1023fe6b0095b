// Stand-in for the in-house base library's ripple text view (com.ox.component.ui.widget.ripple), which is not served:
// a TextView whose mask drawable is its background, with a ripple bounded by it when pressed.
package com.ox.component.ui.widget.ripple;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class RippleTextView extends TextView {

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMask(int drawableRes) {
        Drawable content = getResources().getDrawable(drawableRes, getContext().getTheme());
        Drawable mask = getResources().getDrawable(drawableRes, getContext().getTheme());
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x40000000), content, mask));
    }
}
