/*
 * Feeds one server answer for services 23 and 1000 through StrategyCallback, then checks that
 * service 23's rate config went from absent to filled, the calculatorplus manager's flag from on
 * to off, and its callback ran.
 */
package com.daltarel.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltarel.core.cloud.strategy.config.RateStrategies;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrategyAnswerTest {

    @Test
    public void withoutAnAnswerTheRateDialogKeepsItsLocalRulesAndPhotoIsOnAnAnswerSetsBoth() throws Exception {
        // Written out in full because the plain StrategyManager used below is the class of that
        // name in this test's own package.
        com.calculator.calculatorplus.strategy.StrategyManager app =
                com.calculator.calculatorplus.strategy.StrategyManager.getInstance();
        // A one-element array, since the lambda may only capture an effectively final local and
        // still has to record the call.
        boolean[] told = {false};
        app.addCallback(() -> told[0] = true);

        assertNull(StrategyManager.getInstance().getConfig(23, RateStrategies.class));
        assertTrue(app.isFeatureEnabled());

        // The base config, then an entry for every country but ZZ that turns the star dialog on.
        new StrategyCallback(StrategyManager.getInstance(), new int[]{23, 1000}).onStrategySuccess(new JSONObject(
                "{service_23: {configs: [{rate_mode: '1', rate_switch: '0', rate_threshold: 4},"
                        + " {country: '~ZZ', rate_switch: '1'}]},"
                        + " service_1000: {configs: [{photo_switch: '0'}]}}"));
        // Runs any work the answer left queued on Robolectric's main looper, so the checks below
        // see its result.
        shadowOf(Looper.getMainLooper()).idle();

        RateStrategies.RateConfig rate = StrategyManager.getInstance().getConfig(23, RateStrategies.class);
        assertEquals("1", rate.getRateMode());
        // The base entry gives '0' and the country entry '1', so reading '1' shows the country
        // entry was applied over the base.
        assertEquals("1", rate.getRateSwitch());
        assertEquals(4, rate.getRateThreshold());
        assertFalse(app.isFeatureEnabled());
        assertTrue(told[0]);
    }
}
