package com.daltarel.attribution.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltarel.attribution.AttributionManager;
import com.daltarel.core.AppConfig;
import com.ox.component.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttributionSourceTest {

    private static Map<String, String> data(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void theInstallSourceIsWhatStatisticsCarryAndAPaidInstallKeepsItsUtmSource() {
        AppsFlyerListener listener = new AppsFlyerListener(AppContext.getContext());

        listener.onInstallConversionDataLoaded(new HashMap<>());
        assertEquals("unknown", AttributionManager.getInstance().getSource());

        listener.onInstallConversionDataLoaded(data("af_status", "Organic"));
        assertEquals("Organic", AttributionManager.getInstance().getSource());
        assertFalse(AttributionManager.getInstance().isBuyUser());

        listener.onInstallConversionDataLoaded(data("media_source", "adwords"));
        assertEquals("googleadwords_int", AttributionManager.getInstance().getSource());
        assertTrue(AttributionManager.getInstance().isBuyUser());
        // Kept by the strategy SDK in the app's one preferences store, and read back for strategy targeting.
        assertEquals("googleadwords_int", AppConfig.getInstance().getUtmSource());
        assertTrue(AppConfig.getInstance().isBuyUser());
    }
}
