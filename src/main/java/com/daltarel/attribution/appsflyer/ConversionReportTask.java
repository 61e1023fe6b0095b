package com.daltarel.attribution.appsflyer;

import java.util.Map;

class ConversionReportTask implements Runnable {

    final AppsFlyerListener listener;
    final Map data;

    ConversionReportTask(AppsFlyerListener lis, Map map){
        listener = lis;
        data = map;
    }

    @Override
    public void run(){
        try {
            AppsFlyerHelper.reportInstallData(data);
        } catch(Exception exception){
        }
    }

}
