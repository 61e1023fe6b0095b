/*
 * Builds MainActivity with Robolectric and checks it at start. The calculator page must be the one
 * shown and must compute 2+3. The manifest must declare PermanentReceiver and AuxiliaryReceiver
 * once each, not exported. Each test builds its own activity, so nothing is shared between them.
 */
package com.calculator.calculatorplus.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.processdaemon.AuxiliaryReceiver;
import com.calculator.calculatorplus.processdaemon.PermanentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheCalculatorPageAndComputes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.base), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        for (int id : new int[]{R.id.digit_2, R.id.digit_plus, R.id.digit_3, R.id.digit_equal}) {
            // Keys are looked up inside basic_view because other pages reuse the same ids; idling
            // after each click lets the input update before the next one.
            activity.findViewById(R.id.basic_view).findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("5", ((TextView) activity.findViewById(R.id.basic_view).findViewById(R.id.et_input)).getText().toString());
    }

    @Test
    public void daemonReceiversAreDeclaredForTheAppsOwnBroadcasts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (Class<?> receiver : new Class<?>[]{PermanentReceiver.class, AuxiliaryReceiver.class}) {
            // An intent naming the receiver class matches only through the manifest declaration,
            // so a single result means exactly one declaration.
            List<ResolveInfo> found = activity.getPackageManager().queryBroadcastReceivers(new Intent(activity, receiver), 0);
            assertEquals(1, found.size());
            // Not exported means broadcasts from other apps cannot reach the receiver.
            assertFalse(found.get(0).activityInfo.exported);
        }
    }
}
