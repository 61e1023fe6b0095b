/*
 * Shows a small copy/paste popup under a calculator display TextView and moves text between that
 * view and the system clipboard. The constructor wires the display's touch, click and long-click
 * listeners and then builds the popup. A tap or long press on the display opens the popup, unless
 * the display shows the error string. Touch down tints the display with the accent color, and
 * touch up or cancel restores the saved color. Copy writes the display text as plain text; paste
 * reads the first clip item, checks it with isNumeric and hands accepted text to the
 * PasteListener.
 */
package com.calculator.calculatorplus.ui.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.text.TextUtil;

import java.util.regex.Pattern;

public class CopyPastePopup implements View.OnClickListener, View.OnLongClickListener {

    private ViewGroup popupView;
    private PopupWindow popupWindow;
    private TextView textView;
    /**
     * Text color captured on touch down so the accent tint can be undone on touch up or cancel.
     */
    private int savedColor;
    private Context context;
    /**
     * Error string loaded in createPopup; while the display shows exactly this text, showPopup
     * does not open the popup.
     */
    private String errorText;

    /**
     * Receives pasted text that passed isNumeric; when null, valid pastes are dropped without any
     * message.
     */
    private PasteListener listener;
    /**
     * Patterns are checked against lowercased input in standard notation, without group
     * separators. The exponent part has digits with an optional sign, and a bare trailing "e" is
     * also accepted.
     */
    private Pattern integerPattern = Pattern.compile("^[-+]?[0-9]+e?$");
    /**
     * Integer mantissa with a signed exponent, e.g. "-3e5".
     */
    private Pattern exponentPattern = Pattern.compile("^[-+]?[0-9]+e([-+]?[0-9]+)$");
    private Pattern decimalPattern = Pattern.compile("^[-+]?[0-9]+(\\.[0-9]+)e?$");
    /**
     * Decimal mantissa with an exponent, e.g. "3.3e-6" once lowercased.
     */
    private Pattern scientificPattern = Pattern.compile("^[-+]?[0-9]+(\\.[0-9]+)e([-+]?[0-9]+)$");

    public CopyPastePopup(TextView textView, Context context, PasteListener pasteListener) {
        this.context = context;
        this.listener = pasteListener;
        bindTextView(textView);
        createPopup();
    }

    private void createPopup() {
        // Inflated with a null parent because the PopupWindow supplies its own container and fixed
        // size.
        popupView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.popup_copy, null);
        popupView.findViewById(R.id.copy).setOnClickListener(this);
        popupView.findViewById(R.id.paste).setOnClickListener(this);

        popupWindow = new PopupWindow(popupView,
                context.getResources().getDimensionPixelSize(R.dimen.copy_window_width),
                context.getResources().getDimensionPixelSize(R.dimen.copy_window_height));
        popupWindow.setAnimationStyle(R.style.popup_window_anim);
        // A non-null background, together with focusable and outside-touchable, lets a touch
        // outside the popup dismiss it; transparent keeps the layout's own look.
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();

        errorText = context.getResources().getString(R.string.error);
    }

    private void showPopup() {
        String text = textView.getText().toString();
        if (text != null && !errorText.equals(text)) {
            // Aligns the popup's right edge with the display's right edge, e.g. a 1080 px display
            // and a 300 px popup give an x offset of 780.
            int xOffset = textView.getWidth() -
                    context.getResources()
                            .getDimensionPixelSize(R.dimen.copy_window_width);
            popupWindow.showAsDropDown(textView, xOffset, 0);
        }
    }

    public boolean isShowing() {
        // The null check lets callers ask before a window exists.
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    private void bindTextView(TextView textView) {
        if (textView != null) {
            this.textView = textView;
            this.textView.setOnClickListener(this);
            this.textView.setOnLongClickListener(this);
            this.textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false below leaves the event unconsumed, so the click and
                    // long-click listeners still fire after the tint.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            savedColor = CopyPastePopup.this.textView.getCurrentTextColor();
                            CopyPastePopup.this.textView.setTextColor(
                                    context.getResources().getColor(R.color.accent_color));
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            CopyPastePopup.this.textView.setTextColor(savedColor);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the display open the popup; any other clicked view is one of the popup's two
        // buttons.
        if (v == textView) {
            showPopup();
        } else {
            switch (v.getId()) {
                case R.id.copy:
                    copyToClipboard();
                    dismiss();
                    StatsLogger.logFunction("copy_button");
                    break;
                case R.id.paste:
                    pasteFromClipboard();
                    dismiss();
                    StatsLogger.logFunction("paste_button");
                    break;
            }
        }

    }

    private void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name is only the clip label; the copied content is the full display text.
        ClipData clipData = ClipData.newPlainText(context.getString(R.string.app_name), textView.getText().toString());
        clipboard.setPrimaryClip(clipData);
        Toast.makeText(context, R.string.copy_toast, Toast.LENGTH_SHORT).show();
    }

    private void pasteFromClipboard() {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no primary clip nothing happens, not even the error toast.
        if (clipboard.hasPrimaryClip()) {
            String content = "";
            ClipData clip = clipboard.getPrimaryClip();
            // Each check guards a null or empty level; when any fails, content stays empty and is
            // still passed to isNumeric.
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0) != null
                    && clip.getItemAt(0).getText() != null
                    && !TextUtils.isEmpty(clip.getItemAt(0).getText().toString())) {
                content = clip.getItemAt(0).getText().toString();
            }
            if (!isNumeric(content)) {
                Toast.makeText(context, R.string.paste_error_toast, Toast.LENGTH_SHORT).show();
            } else {
                if (listener != null) {
                    listener.onPaste(content);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showPopup();
        // Returning true consumes the long press so no click follows it.
        return true;
    }

    public interface PasteListener {
        void onPaste(String text);
    }

    /**
     * Examples that pass: "12", "-3e5", "1.5", "2.5E10", "3.3E-6", "1,000,000" (and "0,5" with the comma mark).
     */
    private boolean isNumeric(String str) {
        // Group separators are removed and the text is converted to standard notation before
        // lowercasing, so "E" exponents match too; the text is accepted when any one of the four
        // patterns matches.
        str = TextUtil.toStandardNotation(TextUtil.stripGroupSeparator(str)).toLowerCase();
        return integerPattern.matcher(str).matches()
                || exponentPattern.matcher(str).matches()
                || scientificPattern.matcher(str).matches()
                || decimalPattern.matcher(str).matches();
    }
}
