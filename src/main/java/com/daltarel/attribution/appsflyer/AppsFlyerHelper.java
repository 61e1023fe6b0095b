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

    public static void init2(Application application,String appsflyerKey){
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

        if(TextUtils.isEmpty(srcName) && TextUtils.isEmpty(srcValue)){
            return;
        }
        AppConfig.TestAttribution.setMediaSource(AppContext.getContext(), srcName);

        ThreadPool.executeDelayed(new TestConversionTask(srcName, srcValue), 5000L);
    }

    static void reportInstallData(Map<String, String> data){
        String[] ignoreClazz = new String[]{"adgroup", "adset", "advertising_id", "", "af_adset_id", "", "af_click_lookback", "af_cost_model", "", "", "af_siteid", "af_sub_siteid", "af_sub1", "af_sub2", "af_sub3", "af_sub4", "af_sub5", "af_tranid", "", "android_id", "campaign", "campaignid", "click_url", "clickid", "cost_cents_USD", "idfa", "install_time", "loc_physical_ms", "mac", "orig_cost", "utm_campaign", "video_id", "click-timestamp", "click_time", "ad_event_id"};
        ArrayList info = new ArrayList();
        if (data != null && !data.isEmpty()) {
            Iterator localIterator = data.keySet().iterator();
            while(localIterator.hasNext()) {
                String key = (String)localIterator.next();
                if (!TextUtils.isEmpty(key)) {
                    String title = (String)data.get(key);
                    if (TextUtils.isEmpty(title)) {
                        title = "";
                    } else if (!ListMatcher.contains(ignoreClazz, key)) {
                    } else {
                        title = "XXX";
                    }

                    if (key.length() > 20) {
                        key = key.substring(0, 20) + "...";
                    }

                    info.add(key);
                    info.add(title);
                }
            }
        }

        String[] as = (String[])info.toArray(new String[info.size()]);
        StatisticsUtils.statisics("", "af_info", as);
        if (data != null && !data.isEmpty()) {
            Iterator localIterator1 = data.entrySet().iterator();
            while(localIterator1.hasNext()) {
                Map.Entry entry = (Map.Entry)localIterator1.next();
                String key = (String)entry.getKey();
                String title1 = (String)entry.getValue();
                if (ListMatcher.contains(ignoreClazz, key)) {
                    title1 = "XXX";
                }
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(title1)) {
                    StatisticsUtils.statisics("", "af_info_new", new String[] { key, title1 });
                }
            }
        }
    }

}
