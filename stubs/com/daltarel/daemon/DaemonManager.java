// Stand-in for the keep-alive daemon SDK (com.daltarel.daemon), which cannot be had here: there is no daemon process
// to hand broadcasts to, so they are only noted in the log.
package com.daltarel.daemon;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.ox.component.log.Logger;

public class DaemonManager {

    private static final DaemonManager instance = new DaemonManager();

    public static DaemonManager getInstance() {
        return instance;
    }

    public void handleReceive(BroadcastReceiver receiver, Intent intent) {
        Logger.debug("DaemonManager", "no daemon for " + intent.getAction());
    }
}
