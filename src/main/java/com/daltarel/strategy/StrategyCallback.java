/*
 * Handles the strategy SDK's answer for one batch of function ids. On success it hands the JSON to
 * the manager, which records per id whether at least one config came back, and then reports one
 * statistics event per requested id. On error it logs the details and reports each id as failed.
 */
package com.daltarel.strategy;

import android.util.SparseBooleanArray;

import com.ox.component.log.Logger;
import com.dorbetor.sdk.StrategyError;
import com.dorbetor.sdk.StrategyListener;
import com.daltarel.core.AppConfig;
import com.umeng.statistics.StatisticsUtils;

import org.json.JSONObject;

class StrategyCallback implements StrategyListener {
    final StrategyManager manager;
    final int[] funIds;

    StrategyCallback(StrategyManager manager, int[] funIds) {
        this.manager = manager;
        this.funIds = funIds;
    }

    @Override
    public void onStrategySuccess(JSONObject json) {
        Logger.log(StrategyManager.TAG, "" + (json != null ? json.toString() : "json is null..."));
        if (AppConfig.getInstance().isDebug()) {
            Logger.log(StrategyManager.TAG, "strategy:" + (json != null ? json.toString() : "json is null..."));
        }

        // Ids the manager never sets read back as false, so a null json, a missing "service_7" key
        // or a service that threw reports "7_ok_false".
        SparseBooleanArray result = new SparseBooleanArray(funIds.length);
        if (json != null) {
            manager.saveStrategies(json, result);
        }

        // Report the result of each requested function
        for (int funid : funIds) {
            StatisticsUtils.statisics("fun", "strategy", new String[]{"state", funid + "_ok_" + result.get(funid)});
        }
    }

    @Override
    public void onStrategyError(StrategyError error) {
        Logger.log(StrategyManager.TAG, error.getErrorDetails());

        for (int funid : funIds) {
            StatisticsUtils.statisics("fun", "strategy", new String[]{"state", funid + "_error", "error", error.getErrorDetails()});
        }
    }
}
