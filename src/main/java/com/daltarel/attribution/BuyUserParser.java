/*
 * Parses the strategy config that AttributionManager.isBuyUser casts to BuyUserInfo, reducing it
 * to one "buyuser" flag.
 */
package com.daltarel.attribution;

import com.daltarel.core.module.strategy.config.ServiceConfig;

import org.json.JSONObject;

public class BuyUserParser extends ServiceConfig {

    @Override
    protected BaseConfig createConfig(JSONObject jsonObject) {
        return parseBuyUser(jsonObject);
    }

    protected BuyUserInfo parseBuyUser(JSONObject jsonObject) {
        return BuyUserInfo.fromJson(jsonObject);
    }

    public static class BuyUserInfo extends BaseConfig {

        private boolean buyUser = false;

        public boolean getBuyUser() {
            return buyUser;
        }

        @Override
        protected void parseFields(JSONObject jsonObject) {
            super.parseFields(jsonObject);
            // A missing "buyuser" field yields false, which isBuyUser treats the same as having no
            // config at all.
            buyUser = jsonObject.optBoolean("buyuser", false);
        }

        /**
         * Goes through parseFields so the base class fields are read as well, via
         * super.parseFields.
         */
        public static BuyUserInfo fromJson(JSONObject jsonObject) {
            BuyUserInfo info = new BuyUserInfo();
            info.parseFields(jsonObject);
            return info;
        }
    }
}
