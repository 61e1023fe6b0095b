// Stand-in for the ad SDK's debug panel (com.daltarel.core.ads.debug), which cannot be had here: with no ad network
// there is nothing to show, so it is only noted in the log.
package com.daltarel.core.ads.debug;

import com.ox.component.log.Logger;

public class AdDebugger {

    public static void show() {
        Logger.debug("AdDebugger", "no ad network to debug");
    }
}
