/*
 * Registers one broadcast receiver for three actions, each passed through ActionCodec.encode, and
 * only for intents whose data URI uses ActionCodec.DATA_SCHEME. register creates and registers the
 * receiver once; addListener appends to a static list that every caller shares. Listeners added
 * before or after registration are notified alike. onReceive decodes the action and, when it
 * decodes to ACTION_EDIT, passes the data URI's scheme-specific part to each non-null listener;
 * the other two matched actions do nothing.
 */
package com.b1.b2.b3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ox.component.log.Logger;
import com.daltarel.core.util.ActionCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver for encoded package actions; notifies the registered listeners.
 * <p/>
 */
public class PackageReceiver extends BroadcastReceiver {

    /**
     * Non-null after the first register call that has a context, which turns every later call into
     * a no-op.
     */
    private static PackageReceiver instance;
    private static final String TAG = PackageReceiver.class.getSimpleName();
    private static List<PackageDataListener> listeners = new ArrayList<PackageDataListener>();

    /**
     * Registers on the application context so the receiver does not depend on the calling
     * component. A null context registers nothing, and a later call can still succeed.
     */
    public static synchronized void register(Context context) {
        if (context != null && instance == null) {
            instance = new PackageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ActionCodec.encode(Intent.ACTION_EDIT));
            filter.addAction(ActionCodec.encode(Intent.ACTION_PICK));
            filter.addAction(ActionCodec.encode(Intent.ACTION_INSERT_OR_EDIT));
            // With a data scheme in the filter, only intents that carry a data URI with this
            // scheme match, which is why onReceive reads getData without a check.
            filter.addDataScheme(ActionCodec.DATA_SCHEME);
            context.getApplicationContext().registerReceiver(instance, filter);
        }
    }

    public static synchronized void addListener(PackageDataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String decodedAction = ActionCodec.decode(action);
        // The scheme-specific part is the URI text after "scheme:"; for a URI of the form
        // scheme:name it is name.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (Intent.ACTION_EDIT.equals(decodedAction)) {
            Logger.info(TAG, action);
            if (null != listeners && listeners.size() > 0) {
                for (PackageDataListener listener : listeners) {
                    if (listener != null) {
                        listener.onPackageData(packageName);
                    }
                }
            }
        } else if (Intent.ACTION_PICK.equals(decodedAction)) {

        } else if (Intent.ACTION_INSERT_OR_EDIT.equals(decodedAction)) {

        }
    }

    /**
     * Listener for the package data of a received action.
     */
    public interface PackageDataListener {

        /**
         * Runs on the main thread, since the receiver is registered without a handler.
         */
        void onPackageData(String packageName);
    }
}
