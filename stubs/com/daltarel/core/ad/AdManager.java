// Stand-in for the ad SDK's ad manager (com.daltarel.core.ad), which cannot be had here: no ad network is reachable,
// so no ad is ever loaded or available.
package com.daltarel.core.ad;

import android.content.Context;

public class AdManager {

    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public boolean hasAd(String key) {
        return getAd(key) != null;
    }

    public Object getAd(String key) {
        return null;
    }

    public void releaseAd(String key) {
    }

    public RequestBuilder newRequestBuilder() {
        return new RequestBuilder();
    }

    /**
     * The ad formats one request offers for a placement; sizes are in dp.
     */
    public static class RequestBuilder {
        private String key;

        public RequestBuilder setPlacement(String placement) {
            key = placement;
            return this;
        }

        public String getKey() {
            return key;
        }

        public RequestBuilder addBannerAd(Context context, int width, int height) {
            return this;
        }

        public RequestBuilder addNativeAd(Context context) {
            return this;
        }

        public RequestBuilder addNativeBannerAd(Context context, int width, int height) {
            return this;
        }

        public RequestBuilder addExpressAd(Context context, int width, int height) {
            return this;
        }

        public RequestBuilder addContentAd(Context context) {
            return this;
        }

        public RequestBuilder addAppInstallAd(Context context) {
            return this;
        }

        public RequestBuilder addIconAd(Context context) {
            return this;
        }

        public RequestBuilder addMediaAd(Context context) {
            return this;
        }

        public RequestBuilder addVideoAd(Context context) {
            return this;
        }
    }
}
