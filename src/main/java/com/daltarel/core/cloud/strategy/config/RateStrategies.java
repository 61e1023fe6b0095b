/*
 * Plugs into ServiceConfig by turning each entry of the strategy's configs array into a
 * RateConfig. The fields are read with optString and optInt, so missing keys give empty strings or
 * the default threshold rather than errors.
 */
package com.daltarel.core.cloud.strategy.config;

import com.daltarel.core.module.strategy.config.ServiceConfig;

import org.json.JSONObject;

/**
 * The remote rules of the rate prompt (function 23).
 */
public class RateStrategies extends ServiceConfig<RateStrategies.RateConfig> {

    @Override
    protected RateConfig createConfig(JSONObject jsonObject) {
        RateConfig config = new RateConfig();
        config.parseFields(jsonObject);
        return config;
    }

    public static class RateConfig extends ServiceConfig.BaseConfig {
        private String rateMode;
        private String rateSwitch;
        private int rateThreshold;

        @Override
        protected void parseFields(JSONObject jsonObject) {
            // Keeps the base class's parsing in the chain before the rate-specific keys are read.
            super.parseFields(jsonObject);
            rateMode = jsonObject.optString("rate_mode");
            rateSwitch = jsonObject.optString("rate_switch");
            // A missing or non-numeric rate_threshold gives 5.
            rateThreshold = jsonObject.optInt("rate_threshold", 5);
        }

        /**
         * "1" lets the prompt show (its local rules still apply).
         */
        public String getRateMode() {
            return rateMode;
        }

        /**
         * "1" shows the star dialog after the user says they like the app.
         */
        public String getRateSwitch() {
            return rateSwitch;
        }

        /**
         * The fewest stars that lead to the store.
         */
        public int getRateThreshold() {
            return rateThreshold;
        }
    }
}
