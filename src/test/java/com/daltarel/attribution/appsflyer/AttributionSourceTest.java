/*
 * Feeds install conversion data straight into AppsFlyerListener and checks what AttributionManager
 * and AppConfig report afterwards. Empty data gives "unknown", an organic status gives "Organic",
 * and a paid media source gives its mapped name and marks a buy user. It then waits for the
 * StatisticsUtils reports in the log and checks that the device identifier is masked in them.
 */
package com.daltarel.attribution.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calculator.calculatorplus.StartedScreens.await;

import com.daltarel.attribution.AttributionManager;
import com.daltarel.core.AppConfig;
import com.ox.component.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AttributionSourceTest {

    private static Map<String, String> data(String key, String value) {
        // Returns a mutable HashMap, so a test can add more keys to it.
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void theInstallSourceIsWhatStatisticsCarryAndAPaidInstallKeepsItsUtmSource() throws Exception {
        AppsFlyerListener listener = new AppsFlyerListener(AppContext.getContext());

        // With no status and no media source, the source is "unknown".
        listener.onInstallConversionDataLoaded(new HashMap<>());
        assertEquals("unknown", AttributionManager.getInstance().getSource());

        listener.onInstallConversionDataLoaded(data("af_status", "Organic"));
        assertEquals("Organic", AttributionManager.getInstance().getSource());
        assertFalse(AttributionManager.getInstance().isBuyUser());

        Map<String, String> paid = data("media_source", "adwords");
        paid.put("android_id", "a1b2c3d4e5f6");
        listener.onInstallConversionDataLoaded(paid);
        // The media source "adwords" is reported as "googleadwords_int", and any paid source marks
        // a buy user.
        assertEquals("googleadwords_int", AttributionManager.getInstance().getSource());
        assertTrue(AttributionManager.getInstance().isBuyUser());
        // Kept by the strategy SDK in the app's one preferences store, and read back for strategy targeting.
        assertEquals("googleadwords_int", AppConfig.getInstance().getUtmSource());
        assertTrue(AppConfig.getInstance().isBuyUser());

        // Both reports of the install data mask the device's identifiers.
        await(() -> reports("af_info_new").stream().anyMatch(r -> r.contains("android_id")));
        assertTrue(reports("af_info_new").contains("/af_info_new [android_id, XXX]"));
        // An empty event id matches every report that contains "/", so no report at all may carry
        // the raw identifier.
        assertTrue(reports("").stream().noneMatch(report -> report.contains("a1b2c3d4e5f6")));
    }

    private static List<String> reports(String eventId) {
        // A report belongs to an event when its message contains "/" followed by the event id.
        return ShadowLog.getLogsForTag("StatisticsUtils").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("/" + eventId)).collect(Collectors.toList());
    }
}
