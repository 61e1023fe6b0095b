/*
 * Work item posted to the preload handler thread: it refreshes the loader and, only on the first
 * run, forces one rebuild as if new data had arrived.
 */
package com.store.module;

class PreloadTask implements Runnable {
    final PreloadManager manager;
    PreloadTask (PreloadManager manager) {
        this.manager = manager;
    }

    @Override
    public synchronized void run() {
        // Runs before the forced rebuild below, on the handler thread.
        this.manager.loader.refresh();

        if (this.manager.needsRefresh) {
            // Cleared before the call, so only the first task ever forces a rebuild.
            this.manager.needsRefresh = false;
            this.manager.onConfigChanged(true);
        }
    }
}
