/*
 * Callback pair for a strategy request; an answer goes to one method or the other.
 */
package com.dorbetor.sdk;

import org.json.JSONObject;

/**
 * Answer to a strategy request: the strategies keyed "service_<id>", or the reason there are none.
 */
public interface StrategyListener {
    void onStrategySuccess(JSONObject json);

    void onStrategyError(StrategyError error);
}
