// Stand-in for the ad SDK's loader (com.calculator.calculatorplus.giftbox), which cannot be had here: with no ad
// network every load fails, so no ad key is ever loaded.
package com.calculator.calculatorplus.giftbox;

import com.daltarel.core.ad.AdManager;

public class AdLoader {

    public interface AdLoaderListener {
        void onAdLoaded(String key);

        void onAdFailed(String key);

        void onAdClosed(String key);

        void onAdClicked(String key);
    }

    private AdLoaderListener listener;

    public AdLoader(String name, String placementId, int flags) {
    }

    public void setListener(AdLoaderListener listener) {
        this.listener = listener;
    }

    public String getAdKey() {
        return null;
    }

    public void load(AdManager.RequestBuilder builder) {
        if (listener != null) {
            listener.onAdFailed(builder.getKey());
        }
    }

    public void destroy() {
        listener = null;
    }
}
