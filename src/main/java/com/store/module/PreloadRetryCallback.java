/*
 * Re-requests the config once a server URL result arrives: it zeroes the owner's last request
 * time, then calls refresh.
 */
package com.store.module;

class PreloadRetryCallback implements ServerUrlUpdater.ServerUrlListener {
    final StoreManager owner;

    PreloadRetryCallback(StoreManager owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(String url) {
        // Cleared before refresh, so that no throttling based on the last request time keeps the
        // new URL from being used.
        this.owner.lastRequestTime = 0L;
        this.owner.refresh();
    }
}
