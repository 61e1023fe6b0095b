/*
 * Broadcast receiver that forwards every intent it gets, together with itself, to the
 * DaemonManager singleton's handleReceive and does no other work.
 */
package com.calculator.calculatorplus.processdaemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltarel.daemon.DaemonManager;

public class PermanentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DaemonManager.getInstance().handleReceive(this, intent);

    }
}
