/*
 * Popup that lets the user pick a dot or a comma as the decimal mark. The constructor reads the
 * stored style from AppSettings and checks the matching row. Tapping the other row stores the new
 * mark, refreshes TextUtil's separators, posts DecimalMarkChangedEvent, notifies the optional
 * listener and dismisses the popup. The host positions it with showAboveAnchor and can register a
 * listener through setListener.
 */
package com.calculator.calculatorplus.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.event.DecimalMarkChangedEvent;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.util.text.TextUtil;
import com.ox.component.utils.DensityUtils;

import org.greenrobot.eventbus.EventBus;

public class DecimalMarkPopup extends PopupWindow implements View.OnClickListener {

    private View dotIndicator, commaIndicator;
    private RadioButton dotRadio, commaRadio;

    /**
     * Mirrors the stored setting so onClick can tell whether a tap changes anything.
     */
    private String currentMark;
    private DecimalMarkPopup.OnMarkSelectedListener listener;

    public DecimalMarkPopup(Context context) {
        super(context);
        View contentView = View.inflate(context, R.layout.window_decimal_mark, null);
        setContentView(contentView);
        // The 190×124 dp size is what the offsets in showAboveAnchor are measured against.
        setWidth(DensityUtils.dpToPx(190));
        setHeight(DensityUtils.dpToPx(124));
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        // Focusable plus outside-touchable lets a tap outside close the popup; the transparent
        // background drawable set above keeps the rounded layout's corners clear.
        setOutsideTouchable(true);
        setAnimationStyle(R.style.decimal_popup_window_anim);
        initViews(contentView);
        currentMark = AppSettings.getDecimalStyle();
        // Any stored value other than DOT_SYMBOL, including null, shows the comma as selected.
        updateSelection(TextUtil.DOT_SYMBOL.equals(currentMark));
    }

    private void initViews(View contentView){
        dotIndicator = contentView.findViewById(R.id.tv_dot);
        dotRadio = contentView.findViewById(R.id.rb_dot);
        commaIndicator = contentView.findViewById(R.id.tv_comma);
        commaRadio = contentView.findViewById(R.id.rb_comma);
        contentView.findViewById(R.id.rrl_dot).setOnClickListener(this);
        contentView.findViewById(R.id.rrl_comma).setOnClickListener(this);
    }

    /**
     * The indicator's selected state and the radio's checked state are always set together, and
     * exactly one option is marked each time.
     */
    private void updateSelection(boolean isDot){
        dotIndicator.setSelected(isDot);
        commaIndicator.setSelected(!isDot);
        dotRadio.setChecked(isDot);
        commaRadio.setChecked(!isDot);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rrl_dot:
                // Tapping the mark that is already chosen does nothing: nothing is saved, no event
                // is posted, and the popup stays open.
                if (!TextUtil.DOT_SYMBOL.equals(currentMark)) {
                    currentMark = TextUtil.DOT_SYMBOL;
                    updateSelection(true);
                    // The setting is stored first, then separators are refreshed, then the event
                    // is posted. Subscribers therefore run after both earlier steps, and the
                    // listener runs after the event.
                    AppSettings.setDecimalStyle(TextUtil.DOT_SYMBOL);
                    TextUtil.refreshSeparators();
                    EventBus.getDefault().post(new DecimalMarkChangedEvent());
                    if (listener != null) {
                        listener.onMarkSelected(TextUtil.DOT_SYMBOL);
                    }
                    dismiss();
                }
                break;
            case R.id.rrl_comma:
                if (!TextUtil.COMMA_SYMBOL.equals(currentMark)) {
                    currentMark = TextUtil.COMMA_SYMBOL;
                    updateSelection(false);
                    AppSettings.setDecimalStyle(TextUtil.COMMA_SYMBOL);
                    TextUtil.refreshSeparators();
                    EventBus.getDefault().post(new DecimalMarkChangedEvent());
                    if (listener != null) {
                        listener.onMarkSelected(TextUtil.COMMA_SYMBOL);
                    }
                    dismiss();
                }
                break;
        }
    }

    /**
     * Uses screen coordinates with NO_GRAVITY. The left edge sits 183 dp left of the anchor's
     * right edge, and the top sits 116 dp above the anchor's bottom. With the popup's 190×124 dp
     * size, its right edge lands 7 dp past the anchor's right edge and its bottom 8 dp below the
     * anchor's bottom.
     */
    public void showAboveAnchor(View anchor) {
        int[] location =new int[2];
        anchor.getLocationOnScreen(location);
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() - DensityUtils.dpToPx(183f),
                location[1] - DensityUtils.dpToPx(116f) + anchor.getHeight());
    }

    /**
     * Passing null removes the listener. onClick checks for null before calling it.
     */
    public void setListener(DecimalMarkPopup.OnMarkSelectedListener listener){
        this.listener = listener;
    }

    public interface OnMarkSelectedListener {
        void onMarkSelected(String result);
    }
}
