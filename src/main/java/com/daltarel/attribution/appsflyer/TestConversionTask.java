/*
 * Simulates an AppsFlyer install conversion from a configured media source and extra value. It
 * feeds a built map through a new AppsFlyerListener, so the test path gets the same
 * classification, setChannel call and reporting as real data.
 */
package com.daltarel.attribution.appsflyer;

import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.ox.component.AppContext;
import com.daltarel.attribution.AttributionManager;

import java.util.HashMap;

final class TestConversionTask implements Runnable {

    final String mediaSource;
    final String extraValue;

    TestConversionTask(String source, String extra){
        mediaSource = source;
        extraValue = extra;

    }

    @Override
    public void run(){
        // Skipped when a bought channel is already recorded, so the simulated data does not
        // replace it.
        boolean buyUser = AttributionManager.getInstance().isBuyUser();
        if(buyUser){
            return;
        }

        AppsFlyerConversionListener listener = AppsFlyerHelper.createListener(AppContext.getContext());

        HashMap<String,String> dataMap = new HashMap<>();
        if(!TextUtils.isEmpty(mediaSource)){
            dataMap.put("media_source", mediaSource);
        }

        if(!TextUtils.isEmpty(extraValue)){
            dataMap.put("", extraValue);
        }

        // Adds af_test0 through af_test8, so the map is never empty and the listener never takes
        // its "unknown" branch.
        int idx = 0;
        while(idx < 9){
            dataMap.put("af_test" + idx, "test");

            ++idx;
        }


        listener.onInstallConversionDataLoaded(dataMap);
    }

}
