package com.calculator.calculatorplus.ui.main;

import com.calculator.calculatorplus.R;

/**
 * Button id sets used by the calculator keyboards.
 */
public class ButtonIdGroups {

    /**
     * Ids of the calculator keyboard buttons.
     */
    public static int[] getCalculatorButtonIds() {
        // A new array is built on each call. Callers look every id up under a root view and skip
        // ids that view lacks, so one list can serve several layouts.
        return new int[]{
                R.id.digit_m_c, R.id.digit_m_plus, R.id.digit_m_minus, R.id.digit_m_r,
                R.id.digit_sin, R.id.digit_sinh, R.id.digit_pi, R.id.digit_log,
                R.id.digit_cos, R.id.digit_cosh, R.id.digit_e, R.id.digit_ln,
                R.id.digit_tan, R.id.digit_tanh, R.id.digit_times_square, R.id.digit_log2,
                R.id.digit_sin_1, R.id.digit_sinh_1, R.id.digit_square, R.id.digit_factorial,
                R.id.digit_cos_1, R.id.digit_cosh_1, R.id.digit_cube, R.id.digit_sqrt,
                R.id.digit_tan_1, R.id.digit_tanh_1, R.id.digit_x_1, R.id.digit_sqrt_3,
                R.id.digit_clear, R.id.digit_percent, R.id.digit_left, R.id.digit_right,
                R.id.digit_7, R.id.digit_4, R.id.digit_1, R.id.digit_0,
                R.id.digit_8, R.id.digit_5, R.id.digit_2, R.id.digit_dot,
                R.id.digit_9, R.id.digit_6, R.id.digit_3, R.id.digit_positive_negative,
                R.id.digit_mul, R.id.digit_minus, R.id.digit_plus, R.id.digit_delete,
                R.id.digit_divide, R.id.digit_equal};
    }

    /**
     * Ids of the equation keyboard buttons, including the x, y and solve keys.
     */
    public static int[] getEquationButtonIds() {
        // Also a fresh array per call. It adds the x, y, power, enter and solve ids that the
        // calculator set lacks.
        return new int[]{
                R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3,
                R.id.digit_4, R.id.digit_5, R.id.digit_6, R.id.digit_7,
                R.id.digit_8, R.id.digit_9, R.id.digit_x, R.id.digit_y,
                R.id.digit_power, R.id.digit_enter, R.id.digit_clear, R.id.digit_left,
                R.id.digit_right, R.id.digit_divide, R.id.digit_plus, R.id.digit_minus,
                R.id.digit_mul, R.id.digit_dot, R.id.digit_equal, R.id.digit_solve
        };
    }
}
