/*
 * ScrollView for dialog content whose measured height is capped at half the screen, so longer
 * content scrolls.
 */
package com.calculator.calculatorplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.calculator.calculatorplus.util.ScreenUtil;

public class DialogScrollView extends ScrollView {

	public DialogScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// AT_MOST replaces the parent's height spec, e.g. 1920 caps it at 960, while shorter
			// content keeps its own height.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(ScreenUtil.screenHeight / 2, MeasureSpec.AT_MOST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
