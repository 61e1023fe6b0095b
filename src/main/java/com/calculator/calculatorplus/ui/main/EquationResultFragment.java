/*
 * Presents a solved equation and its roots in a full-screen dialog, with the roots typeset as
 * LaTeX and switchable between a fraction and a decimal form. showResult packs the equation lines
 * and both result strings into arguments; onCreate reads them, drops any result that carries a
 * no-root message, tidies the LaTeX and starts an ad request. onCreateDialog builds the views and
 * starts a fade-in: its start fills in the equation lines, and its end slides the result panel up,
 * renders the result after 500 ms and shows the ad. The animationFinished flag lets an ad that
 * loads later be shown from the loader callback. The rendering flag blocks a new render until the
 * previous page has finished.
 */
package com.calculator.calculatorplus.ui.main;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b1.b2.b3.ui.view.AdViewHolder;
import com.b1.b2.b3.ui.view.BaseNativeAdView;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.giftbox.AdLoader;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.FontHelper;
import com.calculator.calculatorplus.util.ScreenUtil;
import com.calculator.calculatorplus.util.text.TextUtil;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.daltarel.core.ad.AdIntentFactory;
import com.daltarel.core.ad.AdManager;
import com.daltarel.core.ad.thirdparty.ThirdPartyNativeAd;
import com.daltarel.core.util.CubicBezierInterpolator;
import com.daltarel.data.PriorityTask;

import io.github.kexanie.library.MathView;

public class EquationResultFragment extends DialogFragment {

    private static final String ARGS_EQUATION_HEIGHT = "ARGS_EQUATION_HEIGHT";
    private static final String ARGS_EQUATION = "ARGS_EQUATION";
    private static final String ARGS_RESULT_FRACTION = "ARGS_RESULT_FRACTION";
    private static final String ARGS_RESULT_DECIMAL = "ARGS_RESULT_DECIMAL";
    /**
     * Saved-state key for the display mode; the restored value is applied after prepareResults and
     * so overrides the mode it picked.
     */
    private static final String STATE_SHOWS_FRACTION_RESULT = "FractionMode";

    /**
     * Becomes true when the fade-in ends; until then a freshly loaded ad is left for the
     * animation's end to show.
     */
    private boolean animationFinished = false;

    /**
     * Read from the arguments, but updateLayoutForConfiguration recomputes it from the screen each
     * time the layout is sized.
     */
    private float equationHeight;
    private String[] equationParts;
    private String fractionResult;
    private String decimalResult;

    /**
     * True shows fractionResult, false shows decimalResult; prepareResults forces it when only one
     * result is usable.
     */
    private boolean fractionMode = true;

    // layouts
    private View changeModeButton;
    private ImageView closeButton;

    private View equationContainer;
    private View braceView;

    private TextView firstEquationView;
    private TextView secondEquationView;

    private View middleLayout;
    private MathView resultView;

    /**
     * Each is false when its result text contains a no-root message; the mode toggle is shown only
     * when both are true.
     */
    private boolean hasFraction;
    private boolean hasDecimal;

    private View titleLayout;

    private ViewGroup adContainer;
    /**
     * Key of the loaded ad taken from AdLoader; null until an ad arrives and again after it is
     * closed or released.
     */
    private String adKey;
    private AdLoader adLoader;
    private AdViewHolder adView;

    /**
     * Set while the MathView loads new text and until 500 ms after that page finishes;
     * renderResult does nothing meanwhile.
     */
    private boolean rendering;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            equationHeight = args.getFloat(ARGS_EQUATION_HEIGHT, DensityUtils.dpToPx(200.0F));
            equationParts = args.getStringArray(ARGS_EQUATION);
            fractionResult = args.getString(ARGS_RESULT_FRACTION, "");
            decimalResult = args.getString(ARGS_RESULT_DECIMAL, "");
            // Runs before loadAd and may dismiss the dialog at once when neither result has a
            // root.
            prepareResults();
        }
        StatsLogger.logFunction("equation_result_page");
        loadAd();
        if (savedInstanceState != null) {
            fractionMode = savedInstanceState.getBoolean(STATE_SHOWS_FRACTION_RESULT, true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Views are built here on a plain Dialog, so initViews and the fade-in start while the
        // dialog is created.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_ActivityDialogStyle);
        View parent = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_equation_result, null);
        dialog.setContentView(parent);
        initViews(parent);
        animateIn(parent);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            // A transparent window background and full-screen size let the layout's own background
            // view and its fade-in fill the screen.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOWS_FRACTION_RESULT, fractionMode);
    }

    private void initViews(View parent) {
        titleLayout = parent.findViewById(R.id.layout_title);
        changeModeButton = parent.findViewById(R.id.iv_change_mode);
        changeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fractionMode = !fractionMode;
                renderResult();
            }
        });
        // The toggle only applies when both forms exist; otherwise prepareResults has already
        // fixed the mode.
        if (!(hasFraction && hasDecimal)) {
            changeModeButton.setVisibility(View.GONE);
        }
        closeButton = parent.findViewById(R.id.iv_return);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State loss is allowed so closing still works after the host has saved its state.
                dismissAllowingStateLoss();
            }
        });

        equationContainer = parent.findViewById(R.id.rl_equation_container);
        braceView = parent.findViewById(R.id.img_brace);
        firstEquationView = parent.findViewById(R.id.tv_first_equation);
        secondEquationView = parent.findViewById(R.id.tv_second_equation);

        middleLayout = parent.findViewById(R.id.rl_middle);

        resultView = parent.findViewById(R.id.mv_result);
        adContainer = parent.findViewById(R.id.ad_content_layout);

        resultView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The view stays invisible for a further 500 ms after the page loads, then it is
                // revealed and rendering is cleared.
                PriorityTask.schedule(new Runnable() {
                    @Override
                    public void run() {
                        rendering = false;
                        resultView.setVisibility(View.VISIBLE);
                    }
                }, 500L, 1);
            }
        });
        resultView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // While a finger is down the parent may not intercept, so drags reach the
                        // result view instead of its container; the lock is lifted on touch up.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // The event is forwarded to the view itself and always reported as consumed.
                v.onTouchEvent(event);
                return true;
            }
        });

        // Sizes the equation area once the views exist; onConfigurationChanged repeats this on
        // rotation.
        updateLayoutForConfiguration(getContext().getResources().getConfiguration());

        FontHelper.applyLcdFont(firstEquationView, secondEquationView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForConfiguration(newConfig);
    }

    public void updateLayoutForConfiguration(Configuration config) {
        final ViewGroup.LayoutParams layoutParams = equationContainer.getLayoutParams();
        // Portrait takes this height minus 30 dp and minus 62.6% or 67.4% of it, also minus its
        // difference from the display height when a navigation bar takes space. E.g. 2000 px with
        // a 1880 px display and 30 dp = 90 px gives 2000 - 90 - 1252 - 120 = 538; equal heights or
        // no bar give 2000 - 90 - 1348 = 562. Landscape subtracts MainActivity.drawerWidth and
        // adds 6 dp.
        int statusHeight = ScreenUtil.getRealHeight(getActivity());
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (ScreenUtil.hasNavigationBar(getContext())) {
                if (heightPixels != statusHeight) {
                    equationHeight = statusHeight - DensityUtils.dpToPx(30.0F) -
                            (int) (statusHeight * 0.626) - (statusHeight - heightPixels);
                } else {
                    equationHeight = statusHeight - DensityUtils.dpToPx(30.0F) -
                            (int) (statusHeight * 0.674);
                }
            } else {
                equationHeight = statusHeight - DensityUtils.dpToPx(30.0F) -
                        (int) (statusHeight * 0.674);
            }
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            equationHeight = statusHeight - MainActivity.drawerWidth + DensityUtils.dpToPx(6.0F);
            // The title bar is shown only in portrait.
            titleLayout.setVisibility(View.GONE);
        }
        // The float height is truncated to whole pixels.
        layoutParams.height = (int) (equationHeight);
        equationContainer.setLayoutParams(layoutParams);
    }

    private void animateIn(View rootView) {
        final View backgroundView = rootView.findViewById(R.id.bg_equation_result);
        // The background starts fully transparent; the 600 ms accelerating fade drives the rest of
        // the entry sequence through its listener.
        backgroundView.setAlpha(0);
        backgroundView.animate()
                .alpha(1)
                .setDuration(600)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animationFinished = false;
                        // Equation lines are filled in as the fade begins, so they appear with the
                        // background.
                        showEquations();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animationFinished = true;
                        // The close icon changes to the back icon once the dialog is fully in.
                        closeButton.setImageResource(R.drawable.icon_back);
                        middleLayout.setVisibility(View.VISIBLE);
                        int srcHeight = DensityUtils.getScreenHeight();
                        // Puts the panel one screen height below its final spot, measured from its
                        // current Y, then slides it back over 500 ms.
                        middleLayout.setTranslationY(srcHeight - middleLayout.getY());
                        middleLayout.animate().translationY(0).setDuration(500).start();
                        // The result is typeset after 500 ms, matching the slide, so the MathView
                        // loads once the panel has settled.
                        ThreadPool.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                renderResult();
                            }
                        }, 500);
                        // Shows an ad that loaded during the fade; an ad that arrives later is
                        // shown by the loader callback instead.
                        showAd();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    private void showEquations() {
        // One part fills only the first line; a second part also reveals the brace and second
        // line, and any further parts are ignored.
        if (equationParts != null) {
            if (equationParts.length > 0) {
                firstEquationView.setText(equationParts[0]);
            }
            if (equationParts.length > 1) {
                braceView.setVisibility(View.VISIBLE);
                secondEquationView.setVisibility(View.VISIBLE);
                secondEquationView.setText(equationParts[1]);
            }
        }
    }

    private void renderResult() {
        if (rendering) {
            return ;
        }
        rendering = true;
        // Hidden before the new text is set so the loading page is never seen; the WebViewClient
        // reveals it later.
        resultView.setVisibility(View.INVISIBLE);
        if (fractionMode) {
            resultView.setText(fractionResult);
        } else {
            resultView.setText(decimalResult);
        }
    }

    private void prepareResults() {
        this.hasFraction = !hasNoRootMessage(fractionResult);
        this.hasDecimal = !hasNoRootMessage(decimalResult);

        if (hasDecimal) {
            decimalResult = TextUtil.formatPowerNumbers(decimalResult);
            decimalResult = normalizeLatex(decimalResult);
        }

        if (hasFraction) {
            fractionResult = TextUtil.formatPowerNumbers(fractionResult);
            fractionResult = normalizeLatex(fractionResult);
        }

        // With only one usable form, the mode is forced to it; with both, the default or saved
        // mode stands.
        if (!hasFraction || !hasDecimal) {
            if (hasDecimal) {
                fractionMode = false;
            }
            if (hasFraction) {
                fractionMode = true;
            }
        }

        // With nothing to show, the dialog closes at once and a no-root toast appears; any
        // Throwable here is swallowed so onCreate goes on to loadAd.
        if (!hasFraction && !hasDecimal) {
            try {
                dismissAllowingStateLoss();
                Toast.makeText(getContext(), R.string.no_root, Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
            }
        }
    }

    // Drops repeated lines and removes the "\\" right before \end{array}
    private String normalizeLatex(String src) {
        // The first line seeds the builder, so the loop skips it; any later line already present
        // anywhere in the text, even inside a longer line, is also skipped.
        final String[] lines = src.split("\n");
        StringBuilder sb = new StringBuilder(lines[0]);
        for (String str : lines) {
            if (sb.indexOf(str) != -1) {
                continue;
            }
            sb.append("\n").append(str);
        }

        final int index = sb.indexOf("\\end{array}");
        // For "x \\" followed by a newline and "\end{array}", positions index-3 and index-2 hold
        // the two backslashes and index-1 holds the newline; only the backslashes are deleted.
        if (index != -1 && "\\\\".equals(sb.subSequence(index - 3, index - 1))) {
            sb.delete(index - 3, index - 1);
        }

        return sb.toString();
    }

    private boolean hasNoRootMessage(String result) {
        // Both messages are matched as substrings of localized strings, so the check follows the
        // app's current language.
        return result.contains(getString(R.string.no_root)) ||
                result.contains(getString(R.string.not_find_root));
    }

    /**
     * Each vararg equation string becomes one displayed line, and a null manager shows nothing.
     */
    public static void showResult(FragmentManager fragmentManager, float equationHeight,
                                  String fractionResult, String decimalResult, String... equation) {
        if (fragmentManager != null) {
            EquationResultFragment fragment = new EquationResultFragment();
            Bundle bundle = new Bundle();
            bundle.putFloat(ARGS_EQUATION_HEIGHT, equationHeight);
            bundle.putStringArray(ARGS_EQUATION, equation);
            bundle.putString(ARGS_RESULT_FRACTION, fractionResult);
            bundle.putString(ARGS_RESULT_DECIMAL, decimalResult);
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, "EquationResultFragment");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ad is released together with the view.
        releaseAd();
    }

    private void loadAd() {
        // Skipped when the ad manager already holds an ad for the current adKey.
        if (!AdManager.getInstance().hasAd(adKey)) {
            final Context context = AppContext.getContext();
            // The loader is created once and reused by later loads.
            if (adLoader == null) {
                adLoader = new AdLoader("equation_result", "YOUR_AD_PLACEMENT_ID", 0);
            }
            final AdManager.RequestBuilder builder = AdManager.getInstance().newRequestBuilder();
            // One request under the "equation_result" placement lists every format it may fill,
            // with sizes passed for the banner, native banner and express ads.
            builder.setPlacement("equation_result")
                    .addBannerAd(context, 300, 50)
                    .addNativeAd(context)
                    .addNativeBannerAd(context, 300, 80)
                    .addExpressAd(context, 300, 80)
                    .addContentAd(context)
                    .addAppInstallAd(context)
                    .addIconAd(context)
                    .addMediaAd(context)
                    .addVideoAd(context);
            adLoader.setListener(new AdLoader.AdLoaderListener() {
                @Override
                public void onAdLoaded(String key) {
                    if (adLoader != null) {
                        // The key comes from the loader, not the callback argument; a null key
                        // releases the request's own key, and a usable one is shown right away
                        // only if the fade-in has ended.
                        adKey = adLoader.getAdKey();
                        if (adKey == null) {
                            AdManager.getInstance().releaseAd(builder.getKey());
                        } else if (animationFinished && adContainer != null) {
                            showAd();
                        }
                    }
                }

                @Override
                public void onAdFailed(String key) {

                }

                @Override
                public void onAdClosed(String key) {
                    // Closing clears the key so a later showAd does nothing.
                    adKey = null;
                }

                @Override
                public void onAdClicked(String key) {

                }
            });
            adLoader.load(builder);
        }
    }

    private void releaseAd() {
        // Releases by key and destroys the loader, so the next loadAd builds a fresh one.
        AdManager.getInstance().releaseAd(adKey);
        adKey = null;
        if (adLoader != null) {
            adLoader.destroy();
            adLoader = null;
        }
    }

    private void showAd() {
        // Without a key or a stored ad object, nothing is shown.
        if (!TextUtils.isEmpty(adKey)) {
            final Object adObject = AdManager.getInstance().getAd(adKey);
            if (adObject != null) {
                Intent intent = AdIntentFactory.createIntent(adKey, adObject);
                if (adView == null) {
                    // The holder is created once; later calls rebind it to the new ad.
                    adView = AdViewHolder.create(R.layout.ad_banner_view, null);
                }
                adView.bind(intent);
                // The bound view is added to the container on each call.
                adContainer.addView(adView.createView(true, true));
                BaseNativeAdView bannerContainer = adView.getAdView();
                if (bannerContainer.getThirdPartyAd() instanceof ThirdPartyNativeAd) {
                    // Native ads get a transparent background (color 0).
                    bannerContainer.setBackgroundColor(0);
                }
                CubicBezierInterpolator interpolator = new CubicBezierInterpolator(0d, 1.06d, 0.73d, 1d);
                // Slides the whole container in from one full width to the right back to its place
                // over 800 ms, eased by the cubic Bézier curve.
                TranslateAnimation translateAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF,
                        1.0f, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                translateAnimation.setDuration(800);
                translateAnimation.setInterpolator(interpolator);
                adContainer.startAnimation(translateAnimation);
            }
        }
    }
}
