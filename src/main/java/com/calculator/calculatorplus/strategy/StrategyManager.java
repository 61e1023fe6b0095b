/*
 * Links the external strategy service to the app's own config. The private constructor registers
 * one receiver for the remote-config function; each response is parsed, its first config object is
 * stored in RemoteConfig, and then every registered callback is told. The singleton is created
 * lazily, so the receiver is registered only on the first getInstance call.
 */
package com.calculator.calculatorplus.strategy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calculator.calculatorplus.config.FeatureConfig;
import com.calculator.calculatorplus.config.RemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of the remote strategies: when the strategy of the app's remote values arrives, it goes into
 * RemoteConfig and the callbacks hear that the feature switches may have changed.
 */
public class StrategyManager {

    public interface ForceUpdateCallback {
        void onStrategyUpdated();
    }

    /**
     * The strategy function that carries the app's remote values. The tree does not name it; this is this build's.
     */
    static final int FUN_REMOTE_CONFIG = 1000;

    private static StrategyManager instance;
    /**
     * Copy-on-write, so a callback may add or remove callbacks while onStrategy is iterating
     * without a ConcurrentModificationException.
     */
    private final List<ForceUpdateCallback> callbacks = new CopyOnWriteArrayList<>();

    private StrategyManager() {
        // Named in full because this class has the same simple name as the service's manager.
        com.daltarel.strategy.StrategyManager.getInstance().registerRespondReceiver(FUN_REMOTE_CONFIG,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The response JSON arrives as a string extra of the broadcast; a missing
                        // extra gives null, which onStrategy ignores.
                        onStrategy(intent.getStringExtra("STRATEGY_RESPOND_JSONSTR_KEY"));
                    }
                });
    }

    /**
     * Synchronized so that two threads calling it first cannot build two instances and register
     * the receiver twice.
     */
    public static synchronized StrategyManager getInstance() {
        if (instance == null) {
            instance = new StrategyManager();
        }
        return instance;
    }

    private void onStrategy(String json) {
        if (json == null) {
            return;
        }
        try {
            // Only the first element of configs is used; e.g. {"configs":[{"photo_switch":"0"}]}
            // stores photo_switch as "0", which turns the photo feature off.
            JSONArray configs = new JSONObject(json).optJSONArray("configs");
            if (configs != null && configs.optJSONObject(0) != null) {
                RemoteConfig.getInstance().update(configs.optJSONObject(0));
            }
        } catch (JSONException e) {
            // Malformed JSON returns before the callbacks, so they are told only after a
            // successful parse; a response without configs still notifies them.
            return;
        }
        for (ForceUpdateCallback callback : callbacks) {
            callback.onStrategyUpdated();
        }
    }

    public void addCallback(ForceUpdateCallback callback) {
        // Duplicates are allowed, so a callback added twice is called twice per update; remove
        // drops only the first copy.
        callbacks.add(callback);
    }

    public void removeCallback(ForceUpdateCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The photo feature's switch, the same one the sidebar reads through FeatureConfig.
     */
    public boolean isFeatureEnabled() {
        return FeatureConfig.getInstance().isPhotoEnabled();
    }
}
