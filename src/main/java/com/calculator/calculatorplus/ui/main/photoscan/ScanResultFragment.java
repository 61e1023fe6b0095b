/*
 * Shows a full-screen dialog with the cropped scan image, the recognized formula and its result,
 * with both texts rendered in MathViews. showScanResult packs the three strings into arguments,
 * and onCreate reads them back. onCreateDialog then inflates the layout, binds the views through
 * initViews and fades the panel in. Each formula view is made visible only 500 ms after its page
 * finishes loading. The answer label and the confirm button appear together with the result. When
 * the fragment detaches, it posts a ScanResultCloseEvent on the default EventBus so other code can
 * react to the dialog closing.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.animation.Animator;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.event.ScanResultCloseEvent;
import com.ox.component.log.Logger;
import com.daltarel.data.PriorityTask;

import org.greenrobot.eventbus.EventBus;

import io.github.kexanie.library.MathView;

public class ScanResultFragment extends DialogFragment {

    private MathView inputView;
    private MathView resultView;
    private ImageView scanImage;

    private String cropPicPath;
    private String inputText;
    private String resultText;
    private Button confirmButton;
    private ImageView backButton;
    private TextView answerText;

    private boolean animationDone = false;
    private final String tag = ScanResultFragment.class.getSimpleName();

    /**
     * A null FragmentManager makes this a silent no-op. Otherwise, each call creates and shows a
     * new instance under the tag "ScanResultFragment".
     */
    public static void showScanResult(FragmentManager fragmentManager, String cropPicPath, String inputText, String resultText) {
        if (fragmentManager != null) {
            ScanResultFragment scanResultFragment = new ScanResultFragment();
            Bundle args = new Bundle();
            args.putString("ARGS_SCAN_CROP_PIC_PATH", cropPicPath);
            args.putString("ARGS_SCAN_INPUT", inputText);
            args.putString("ARGS_SCAN_RESULT", resultText);
            scanResultFragment.setArguments(args);
            scanResultFragment.show(fragmentManager, "ScanResultFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the three fields stay null. A missing key yields an empty string
        // instead. initViews uses TextUtils.isEmpty, which treats both cases the same and skips
        // that view.
        Bundle args = getArguments();
        if (args != null) {
            cropPicPath = args.getString("ARGS_SCAN_CROP_PIC_PATH", "");
            inputText = args.getString("ARGS_SCAN_INPUT", "");
            resultText = args.getString("ARGS_SCAN_RESULT", "");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_ActivityDialogStyle);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scan_result, null);
        dialog.setContentView(view);
        // onCreate has already run at this point, so initViews sees the parsed arguments.
        // initViews must also come before animateIn, because the animation's end callback uses
        // backButton, which initViews assigns.
        initViews(view);
        animateIn(view);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog is set by now because onCreateDialog has run. The transparent background and
        // MATCH_PARENT layout make the dialog fill the screen with no default frame.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    private void initViews(View view) {
        scanImage = view.findViewById(R.id.img_scan_result);
        inputView = view.findViewById(R.id.mv_input);
        resultView = view.findViewById(R.id.mv_result);
        backButton = view.findViewById(R.id.iv_return);
        answerText = view.findViewById(R.id.tv_answer);
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss avoids an exception if the tap arrives after the
                // activity has saved its state.
                dismissAllowingStateLoss();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        inputView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The half-second delay runs on the PriorityTask UI priority. It shows the
                // rendered formula only after its page has finished loading.
                PriorityTask.schedule(new Runnable() {
                    @Override
                    public void run() {
                        inputView.setVisibility(View.VISIBLE);
                    }
                }, 500, PriorityTask.PRIORITY_UI);
            }
        });
        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keep the parent from intercepting while the formula is being touched.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events again.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // The event is passed to the WebView itself so it can still scroll or zoom.
                // Returning true consumes every event so nothing else handles it.
                v.onTouchEvent(event);
                return true;
            }
        });

        resultView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The answer label, result formula and confirm button become visible together,
                // once the result page has loaded.
                PriorityTask.schedule(new Runnable() {
                    @Override
                    public void run() {
                        answerText.setVisibility(View.VISIBLE);
                        resultView.setVisibility(View.VISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);
                    }
                }, 500, PriorityTask.PRIORITY_UI);
            }
        });
        resultView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keep the parent from intercepting while the formula is being touched.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events again.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                v.onTouchEvent(event);
                return true;
            }
        });
        if (!TextUtils.isEmpty(cropPicPath)) {
            // decodeFile reads the whole file at full size on the calling thread. If decoding
            // fails it returns null, and the image view is then cleared.
            scanImage.setImageBitmap(BitmapFactory.decodeFile(cropPicPath));
        }
        if (!TextUtils.isEmpty(inputText)) {
            inputView.setText(inputText);
        }
        if (!TextUtils.isEmpty(resultText)) {
            resultView.setText(resultText);
        }
    }

    private void animateIn(View dialogView) {
        final View panelView = dialogView.findViewById(R.id.bg_equation_result);
        // The panel starts fully transparent so the fade below begins from invisible.
        panelView.setAlpha(0f);

        // Fades the panel to opaque over 600 ms. AccelerateInterpolator starts slowly and speeds
        // up.
        panelView.animate()
                .alpha(1f)
                .setDuration(600)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animationDone = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The back icon is swapped only when the fade ends normally. A cancelled
                        // fade leaves the icon as inflated.
                        animationDone = true;
                        backButton.setImageResource(R.drawable.icon_back);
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

    @Override
    public void onDetach() {
        Logger.debug(tag, "onDetach");
        // Posted on every detach, whichever button or path closed the dialog, before the
        // superclass finishes detaching.
        EventBus.getDefault().post(new ScanResultCloseEvent());
        super.onDetach();
    }

}
