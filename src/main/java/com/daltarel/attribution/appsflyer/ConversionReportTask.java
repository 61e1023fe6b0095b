/*
 * Runnable that sends a copied conversion map through AppsFlyerHelper.reportInstallData on a pool
 * thread.
 */
package com.daltarel.attribution.appsflyer;

import java.util.Map;

class ConversionReportTask implements Runnable {

    final AppsFlyerListener listener;
    final Map data;

    ConversionReportTask(AppsFlyerListener listener, Map data){
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run(){
        // Exceptions are caught so that a reporting error ends quietly instead of escaping run.
        try {
            AppsFlyerHelper.reportInstallData(data);
        } catch(Exception exception){
        }
    }

}
