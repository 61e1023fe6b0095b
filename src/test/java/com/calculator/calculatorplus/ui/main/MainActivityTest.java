package com.calculator.calculatorplus.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.calculator.calculatorplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheCalculatorPageAndComputes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.base), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        for (int id : new int[]{R.id.digit_2, R.id.digit_plus, R.id.digit_3, R.id.digit_equal}) {
            activity.findViewById(R.id.basic_view).findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("5", ((TextView) activity.findViewById(R.id.basic_view).findViewById(R.id.et_input)).getText().toString());
    }
}
