/*
 * Starts AppsFlyer install tracking with a listener that classifies conversion data, and reports
 * that data to StatisticsUtils. init may first schedule a test conversion. It then passes the
 * Android ID when one is available, disables IMEI collection, registers the listener and starts
 * tracking. reportInstallData is called off the main thread by ConversionReportTask with a copy of
 * the conversion map. It masks the values of listed keys before sending them.
 */
package com.daltarel.attribution.appsflyer;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.ox.component.AppContext;
import com.ox.component.utils.DebugUtil;
import com.ox.component.utils.DeviceUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.daltarel.core.AppConfig;
import com.daltarel.data.ListMatcher;
import com.umeng.statistics.StatisticsUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class AppsFlyerHelper {

    private static boolean debugEnabled = DebugUtil.isDebug();

    public static void init(Application application,String appsflyerKey){
        // The test conversion is scheduled before the SDK starts; it runs 5 seconds later and is
        // skipped if a bought channel is already recorded by then.
        if(AppConfig.TestAttribution.isEnabled()){
            AppsFlyerHelper.scheduleSourceReport();
        }
        String androidId = DeviceUtils.getAndroidId(application);

        if(!TextUtils.isEmpty(androidId)){
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        }

        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().init(appsflyerKey, createListener(application), application);
        AppsFlyerLib.getInstance().startTracking(application);


    }

    static AppsFlyerConversionListener createListener(Context context){
        return new AppsFlyerListener(context);
    }

    private static void scheduleSourceReport(){
        String srcName = AppConfig.TestAttribution.getMediaSource();
        String srcValue = AppConfig.TestAttribution.getExtraValue();

        // There is nothing to simulate when both are empty; otherwise the media source is stored
        // and the fake conversion runs after 5000 ms.
        if(TextUtils.isEmpty(srcName) && TextUtils.isEmpty(srcValue)){
            return;
        }
        AppConfig.TestAttribution.setMediaSource(AppContext.getContext(), srcName);

        ThreadPool.executeDelayed(new TestConversionTask(srcName, srcValue), 5000L);
    }

    static void reportInstallData(Map<String, String> data){
        // Values of keys found in this list are replaced with "XXX" in both events below.
        String[] maskedKeys = new String[]{"adgroup", "adset", "advertising_id", "", "af_adset_id", "", "af_click_lookback", "af_cost_model", "", "", "af_siteid", "af_sub_siteid", "af_sub1", "af_sub2", "af_sub3", "af_sub4", "af_sub5", "af_tranid", "", "android_id", "campaign", "campaignid", "click_url", "clickid", "cost_cents_USD", "idfa", "install_time", "loc_physical_ms", "mac", "orig_cost", "utm_campaign", "video_id", "click-timestamp", "click_time", "ad_event_id"};
        ArrayList<String> info = new ArrayList<>();
        // The first pass flattens the map into one alternating key, value array for a single
        // "af_info" event; null or empty data still sends the event, with no pairs.
        if (data != null && !data.isEmpty()) {
            Iterator<String> keyIterator = data.keySet().iterator();
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (!TextUtils.isEmpty(key)) {
                    String value = data.get(key);
                    // Empty values stay empty even for listed keys, because the emptiness check
                    // comes first; non-empty values of listed keys become "XXX", and all others
                    // are kept.
                    if (TextUtils.isEmpty(value)) {
                        value = "";
                    } else if (!ListMatcher.contains(maskedKeys, key)) {
                    } else {
                        value = "XXX";
                    }

                    // Long keys are cut to 20 characters plus "...", so a 25-character key becomes
                    // 23 characters; this shortening applies only to "af_info".
                    if (key.length() > 20) {
                        key = key.substring(0, 20) + "...";
                    }

                    info.add(key);
                    info.add(value);
                }
            }
        }

        String[] keyValues = info.toArray(new String[info.size()]);
        StatisticsUtils.statisics("", "af_info", keyValues);
        // The second pass sends one "af_info_new" event per entry and does not shorten keys.
        // Masking happens before the emptiness check, so a listed key with an empty value is still
        // sent as "XXX". Unlisted empty values and empty keys are skipped.
        if (data != null && !data.isEmpty()) {
            Iterator<Map.Entry<String, String>> entryIterator = data.entrySet().iterator();
            while(entryIterator.hasNext()) {
                Map.Entry<String, String> entry = entryIterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (ListMatcher.contains(maskedKeys, key)) {
                    value = "XXX";
                }
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    StatisticsUtils.statisics("", "af_info_new", new String[] { key, value });
                }
            }
        }
    }

}
