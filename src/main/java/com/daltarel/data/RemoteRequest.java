/*
 * A prioritised task that, once submitted, calls the provider's network request in a loop and
 * hands the first non-empty answer to saveData2Local.
 */
package com.daltarel.data;

import android.text.TextUtils;

/**
 * Fetches a provider's remote data, trying up to the given number of times, and saves and parses the first answer.
 */
class RemoteRequest extends PriorityTask {
    private final DataProvider provider;
    private final int attempts;
    private final String url;

    /**
     * @param first kept for the caller's bookkeeping; a first request is fetched like any other
     */
    RemoteRequest(DataProvider provider, int attempts, boolean first, String url, int priority) {
        super(priority);
        this.provider = provider;
        this.attempts = attempts;
        this.url = url;
    }

    void submit() {
        // No delay, so the request starts as soon as its thread picks it up.
        schedule(this, 0L, priority);
    }

    @Override
    public void run() {
        // Retries come back to back with no pause between them. An attempts value of 0 or less
        // fetches nothing, and when every attempt fails nothing is saved or reported.
        for (int i = 0; i < attempts; i++) {
            String result = provider.requestNetwork(url);
            // A null and an empty answer both count as a failed attempt.
            if (!TextUtils.isEmpty(result)) {
                provider.saveData2Local(result, true);
                return;
            }
        }
    }
}
