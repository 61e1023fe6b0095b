/*
 * Runs on a worker thread and reads its inputs from the ServerUrlUpdater it was given: the debug
 * flag, the config list, checkUrl, the current serverUrl and the listeners. It tests candidate
 * addresses in order, saves the winner and the time of the check in PrefsManager, then tells
 * listeners. Its one duty to the manager is to clear the updating flag, however the run ends.
 */
package com.store.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.store.util.prefs.PrefsManager;

import java.util.List;

/**
 * Picks the first reachable server address, stores it with a timestamp, and tells listeners if it
 * differs from manager.serverUrl.
 */
class ServerUrlUpdateTask implements Runnable {

    final ServerUrlUpdater manager;
    final Context context;

    ServerUrlUpdateTask(ServerUrlUpdater manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // The flag is set by ServerUrlUpdater before this starts. It is cleared in finally, so a
        // listener or network call that throws does not block later updates.
        try {
            if (manager.debugLogging) {
                Log.d("ServerUrlUpdater", "updateUrlAsync");
            }
            // The returned list must be mutable, because defaults are added to it when it is empty.
            List<String> serverUrls = manager.fetchConfigList();
            // fetchConfigList must not return null; a null list would throw here, and the finally
            // block would still clear the flag.
            if (serverUrls.size() == 0) {
                if (manager.debugLogging) {
                    Log.d("ServerUrlUpdater", "serverUrls.size() == 0");
                }
                // Two built-in addresses are tried in this order when the config gives none. The
                // second is also the fallback below, so it is stored even when it fails its own
                // check.
                serverUrls.add("http://203.0.113.10:8080/");
                serverUrls.add("https://s3-us-west-1.amazonaws.com/");
            } else {
                if (manager.debugLogging) {
                    Log.d("ServerUrlUpdater", "serverUrls:" + serverUrls.toString());
                }
            }

            // Used when no address in the list passes checkUrl.
            String finalUrl = "https://s3-us-west-1.amazonaws.com/";

            // List order is priority order. The first address that checks out wins.
            for (String url : serverUrls) {
                // checkUrl is called one address at a time, so the run lasts as long as all the
                // failed checks before the winner put together.
                if (manager.checkUrl(url)) {
                    if (manager.debugLogging) {
                        Log.d("ServerUrlUpdater", "finalUrl:" + url);
                    }
                    finalUrl = url;
                    break;
                }

            }

            // 保存结果
            PrefsManager.getInstance(context).putString("newest_server_url", finalUrl);

            // The timestamp is wall-clock milliseconds, written even when the fallback was stored
            // because nothing checked out.
            PrefsManager.getInstance(context)
                    .putLong("last_server_url_update_time", System.currentTimeMillis());

            // Listeners hear only about a changed address, not a re-check of the same one.
            if (!TextUtils.equals(finalUrl, manager.serverUrl)
                    && manager.listeners != null && manager.listeners.size() > 0) {
                for (ServerUrlUpdater.ServerUrlListener listener : manager.listeners) {
                    listener.onResult(finalUrl);
                }
            }
        } finally {
            manager.updating = false;
        }
    }
}
