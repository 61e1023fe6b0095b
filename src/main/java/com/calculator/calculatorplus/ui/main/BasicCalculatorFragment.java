/*
 * Hosts the calculator view inflated from fragment_basic_calculator and keeps it in step with app
 * settings. onCreateView finds the view, hands it to MainActivity when that is the host, sizes its
 * keyboard area from screen height and orientation, and restores a saved text colour. setBasicMode
 * and setScientificMode switch keyboard modes 1 and 2, and onResume reloads memory, vibration and
 * the degree button from AppSettings. onPause asks the same view, held as a Refreshable, to
 * refresh. The static adjustButtonTextSize maps specific button text sizes to smaller ones per
 * mode and orientation.
 */
package com.calculator.calculatorplus.ui.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.app.BaseFragment;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.util.ScreenUtil;
import com.calculator.calculatorplus.widget.Calculator.CalcButton;

public class BasicCalculatorFragment extends BaseFragment {

    private BaseCalculatorView calculatorView;
    /**
     * Same object as the inflated view, seen through its Refreshable interface; setCalculatorView
     * does not change it, so onPause keeps refreshing the view found in onCreateView.
     */
    private Refreshable controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_basic_calculator, container, false);

        calculatorView = view.findViewById(R.id.basic_view);
        controller = calculatorView;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).applyCalculatorView(calculatorView);
        }
        // The keyboard height is set once here from the configuration current at creation;
        // adjustKeyboardHeight holds the ratios.
        adjustKeyboardHeight(getContext().getResources().getConfiguration(),
                calculatorView.getKeyboadrLayout(), getContext());
        if (savedInstanceState != null) {
            // This runs only on recreation; Bundle.getInt gives 0 when "CURRENTCOLOR" was never
            // saved.
            int color = savedInstanceState.getInt("CURRENTCOLOR");
            calculatorView.getInputEditText().setTextColor(color);
            calculatorView.getResultEditText().setTextColor(color);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Mode 1 is basic and mode 2 scientific, the same numbers adjustButtonTextSize tests. Both
     * mode setters do nothing until onCreateView has found the view, and both re-apply memory
     * visibility from settings after the switch.
     */
    public void setBasicMode() {
        if (calculatorView != null) {
            calculatorView.setKeyboardMode(1);
            calculatorView.setMemoryVisible(AppSettings.isShowMemoryButton());
        }
    }

    public void setScientificMode() {
        if (calculatorView != null) {
            calculatorView.setKeyboardMode(2);
            calculatorView.setMemoryVisible(AppSettings.isShowMemoryButton());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (calculatorView != null) {
            // Settings are reread on every resume, so changes made while paused, such as the
            // sidebar's memory or vibration checkboxes, show up here.
            calculatorView.restoreMemory(AppSettings.getMemoryCount(),
                    AppSettings.getGestureGuidanceCount());
            calculatorView.setMemoryVisible(AppSettings.isShowMemoryButton());
            calculatorView.setVibration(AppSettings.isVibrate());
            calculatorView.updateDegButton();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller != null) {
            controller.onRefresh();
        }
    }

    public void setCalculatorView(BaseCalculatorView calculatorView) {
        this.calculatorView = calculatorView;
    }

    public BaseCalculatorView getCalculatorView() {
        return calculatorView;
    }

    public Refreshable getController() {
        return controller;
    }

    /**
     * Sets view's height to a fraction of ScreenUtil.getRealHeight in portrait, or to
     * MainActivity.drawerWidth in landscape. With a navigation bar present and the display-metrics
     * height differing from the real height, the smaller ratio 0.626 is used, otherwise 0.674.
     * Example: real 2000, metrics 1880, bar present gives 2000 × 0.626 = 1252; with no bar or
     * equal heights it gives 1348. The int cast truncates the fraction.
     */
    public void adjustKeyboardHeight(Configuration configuration, View view, Context context) {
        int heightRealPixelsRatio = ScreenUtil.getRealHeight(getActivity());
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        double height;
        boolean heightNotFull = heightPixels != heightRealPixelsRatio;
        // 根据屏幕方向和导航栏选择对应的高度
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (ScreenUtil.hasNavigationBar(context)) {
                if (heightNotFull) {
                    height = heightRealPixelsRatio * 0.626;
                } else {
                    height = heightRealPixelsRatio * 0.674;
                }
            } else {
                height = heightRealPixelsRatio * 0.674;
            }
        } else {
            height = MainActivity.drawerWidth;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Text sizes are matched exactly against a fixed table and replaced by smaller values; any
     * size not in the table is left as it is. Example: in basic portrait a button reporting 84.0
     * is set to 24, and in basic landscape 72.0 becomes 28.
     */
    public static void adjustButtonTextSize(boolean isLandScape, View rootView, int mode) {
        for (int id : ButtonIdGroups.getCalculatorButtonIds()) {
            try {
                // The delete button is never resized, and ids that find no button in this layout
                // are skipped.
                if (id == R.id.digit_delete) {
                    continue;
                }
                CalcButton calcButton = rootView.findViewById(id);
                if (calcButton == null) {
                    continue;

                }
                // In scientific mode the button labelled AC keeps its size in both orientations;
                // any mode other than 2 uses the basic table.
                if (mode == 2) {
                    // scientific
                    if (!isLandScape) {
                        if (calcButton.getTextSize() == 66.0f && !calcButton.getText().toString().equals("AC")) {
                            calcButton.setTextSize(20);
                        }
                    } else {
                        if (calcButton.getTextSize() == 60.0f && !calcButton.getText().toString().equals("AC")) {
                            calcButton.setTextSize(22);
                        }
                    }
                } else {
                    // basic
                    if (!isLandScape) {
                        if (calcButton.getTextSize() == 72.0f) {
                            calcButton.setTextSize(20);
                        } else if (calcButton.getTextSize() == 84.0f) {
                            calcButton.setTextSize(24);
                        } else if (calcButton.getTextSize() == 93.0f) {
                            calcButton.setTextSize(27);
                        } else if (calcButton.getTextSize() == 42.0f) {
                            calcButton.setTextSize(12);
                        }
                    } else {
                        if (calcButton.getTextSize() == 60.0f) {
                            calcButton.setTextSize(24);
                        } else if (calcButton.getTextSize() == 72.0f) {
                            calcButton.setTextSize(28);
                        } else if (calcButton.getTextSize() == 81.0f) {
                            calcButton.setTextSize(31);
                        } else if (calcButton.getTextSize() == 36.0f) {
                            calcButton.setTextSize(14);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one button is printed and the loop moves on to the next id.
                e.printStackTrace();
            }
        }
    }

}
