/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast routed to it is accepted and
 * dropped.
 */
package com.calculator.calculatorplus.processdaemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 保持空实现，不要修改
 *
 */
public class AuxiliaryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
