package com.calculator.calculatorplus;

import static org.junit.Assert.assertEquals;

import com.ox.component.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationSetsAppContext() {
        assertEquals("Calculator Plus", AppContext.getContext().getString(R.string.app_name));
    }
}
