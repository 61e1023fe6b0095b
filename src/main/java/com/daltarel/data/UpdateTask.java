/*
 * Adapts a provider's updateIfNeed to Runnable so that it can be handed to a thread or scheduler.
 */
package com.daltarel.data;

/**
 * Runs a provider's update check: a remote request when its interval has passed, and the first local load.
 */
class UpdateTask implements Runnable {
    private final DataProvider provider;

    UpdateTask(DataProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.updateIfNeed();
    }
}
