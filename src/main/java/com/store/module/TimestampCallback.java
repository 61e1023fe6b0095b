/*
 * Handles the reply to a last-update timestamp request. When the server's time is at least the
 * stored one, the config itself is fetched from storeUrl with the wrapped callback. Otherwise
 * listeners are told there is nothing new.
 */
package com.store.module;

class TimestampCallback implements TaskExecutor.Callback {
    final StoreManager owner;
    final String storeUrl;
    final TaskExecutor.Callback callback;

    TimestampCallback(StoreManager owner, String storeUrl, TaskExecutor.Callback callback) {
        this.owner = owner;
        this.storeUrl = storeUrl;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String result) {
        long lastUpdateTime;

        try {
            // An unparsable reply counts as 0, which leads to a fetch only when the stored time is
            // 0 or less.
            lastUpdateTime = Long.parseLong(result);
        } catch (NumberFormatException e) {
            lastUpdateTime = 0;
        }

        if (lastUpdateTime >= this.owner.lastUpdateTime) {
            // 有更新
            TaskExecutor.getInstance().fetchUrl(this.owner.context, this.storeUrl, this.callback);
        } else {
            // 无更新
            this.owner.notifyListeners(false);
        }
        // Runs after both branches, so the server value replaces the stored one even when it is
        // lower.
        this.owner.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public void onError() {
        this.owner.notifyListeners(false);
    }
}
