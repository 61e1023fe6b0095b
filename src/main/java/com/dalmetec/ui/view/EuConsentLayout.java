/*
 * A consent panel with a title, a body and two option buttons that act as a radio pair. The body
 * joins two resource strings, each formatted with the app name; the second part is styled as an
 * underlined, accent-colored link that opens the privacy policy URL from AppConfig. consentGiven
 * starts true, and each button click sets it and repaints the color and left icon of both buttons.
 * openUrl is a static helper that launches a view intent and shows a toast if the launch fails.
 */
package com.dalmetec.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b1.b2.b3.R;
import com.daltarel.core.AppConfig;

public class EuConsentLayout extends RelativeLayout implements View.OnClickListener {

    private SpannableStringBuilder consentText;
    private String contentText;
    private String privacyText;
    private int selectedColor;
    private Drawable checkedIcon;
    private Drawable uncheckedIcon;
    private int unselectedColor;
    /**
     * The selected option; true marks the positive button, false the negative one.
     */
    private boolean consentGiven;

    private TextView titleView;
    private TextView contentView;
    private TextView positiveButton;
    private TextView negativeButton;
    private PrivacyLinkSpan privacySpan;

    public EuConsentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EuConsentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_eu_consent, this);

        titleView = findViewById(R.id.tv_eu_consent_title);
        contentView = findViewById(R.id.tv_eu_consent_content );
        // A transparent highlight hides the colored box normally drawn while the link is pressed;
        // LinkMovementMethod is what lets ClickableSpan receive taps.
        contentView.setHighlightColor(Color.TRANSPARENT);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        positiveButton = findViewById(R.id.tv_eu_consent_positive_btn);
        negativeButton = findViewById(R.id.tv_eu_consent_negative_btn);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        consentText = new SpannableStringBuilder();
        contentText = getResources().getString(R.string.eu_consent_content, getResources().getString(R.string.app_name));
        privacyText = getResources().getString(R.string.eu_consent_privacy, getResources().getString(R.string.app_name));
        consentText.append(contentText);
        consentText.append(privacyText);
        // The first range is the body in muted gray; the rest gets the accent color, an underline
        // and the click span. With a 120-char body and a 20-char privacy text, the link covers 120
        // to 140.
        consentText.setSpan(new ForegroundColorSpan(Color.parseColor("#9a2a2a2a")), 0, contentText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        consentText.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7B95")), contentText.length(), consentText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        consentText.setSpan(new UnderlineSpan(), contentText.length(), consentText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        privacySpan = new PrivacyLinkSpan();
        consentText.setSpan(privacySpan, contentText.length(), consentText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        contentView.setText(consentText);


        unselectedColor = 0x9a666666;
        selectedColor = Color.parseColor("#ff8985");

        uncheckedIcon = getResources().getDrawable(R.drawable.icon_radio_off);
        // setCompoundDrawables draws with the bounds it is given, so they must be set here, unlike
        // with the WithIntrinsicBounds variant.
        uncheckedIcon.setBounds(0, 0, uncheckedIcon.getMinimumWidth(), uncheckedIcon.getMinimumHeight());
        checkedIcon = getResources().getDrawable(R.drawable.icon_radio_on);
        checkedIcon.setBounds(0, 0, checkedIcon.getMinimumWidth(), checkedIcon.getMinimumHeight());
        consentGiven = true;
        // Paints the initial state, with the positive option selected.
        updateButtons();
    }

    public void setTitleColor(int color) {
        this.titleView.setTextColor(color);
    }

    /**
     * Gives the selected button the selected color and checked icon and the other the unselected
     * ones, so exactly one appears chosen.
     */
    private void updateButtons() {
        if(consentGiven) {
            positiveButton.setTextColor(selectedColor);
            positiveButton.setCompoundDrawables(checkedIcon, null, null, null);
            negativeButton.setTextColor(unselectedColor);
            negativeButton.setCompoundDrawables(uncheckedIcon, null, null, null);
        } else {
            negativeButton.setTextColor(selectedColor);
            negativeButton.setCompoundDrawables(checkedIcon, null, null, null);
            positiveButton.setTextColor(unselectedColor);
            positiveButton.setCompoundDrawables(uncheckedIcon, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_eu_consent_positive_btn) {
            consentGiven = true;
            updateButtons();
        } else if(v.getId() == R.id.tv_eu_consent_negative_btn) {
            consentGiven = false;
            updateButtons();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private class PrivacyLinkSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            // Does not call super, so ClickableSpan's default link color is not applied; the
            // ForegroundColorSpan set earlier supplies the color.
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {
            // Opens with the view's context: an activity starts the viewer without a new-task flag.
            openUrl(widget.getContext(), AppConfig.getInstance().getPrivacyPolicyUrl());
        }
    }

    /**
     * Opens the given url in an external viewer.
     * @param context context used to start the activity
     * @param url url to open; empty urls are ignored
     */
    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // From API 21, FLAG_ACTIVITY_NEW_DOCUMENT replaces the older clear-when-task-reset flag,
        // so each API level gets its own constant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        // Also catches the case where no installed app can open the URL
        // (ActivityNotFoundException), which shows the toast instead of crashing.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "sorry,your mobile can't be supported",Toast.LENGTH_LONG).show();
        }
    }
}
