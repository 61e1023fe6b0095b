/*
 * A lazily created singleton that connects Flurry messaging events to app callbacks. Flurry
 * receives the listener from getFlurryMessagingListener. Incoming messages go to the
 * PushMessageCallback, and clicks are routed by appData keys to the NotificationClickListener,
 * each wrapped as a PushMessage. Both callbacks are plain fields that stay null until their
 * setters are called. The enabled switch is saved under isPushEnable, read back in the
 * constructor, and only changes the result of the received path.
 */
package com.umeng.umengsdk.flurry;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.firebase.messaging.RemoteMessage;
import com.ox.component.AppContext;
import com.ox.component.log.Logger;
import com.umeng.umengsdk.NotificationClickListener;
import com.umeng.umengsdk.Push;
import com.umeng.utils.SpUtils;

import java.util.HashMap;

public class FlurryPushManager {
    static final String TAG = FlurryPushManager.class.getSimpleName();

    /**
     * Keys looked up in a click's appData; onNotificationClicked tests them in the order url, app,
     * activity.
     */
    public static final String MESSAGE_OPEN_URL = "url";
    public static final String MESSAGE_LAUNCHER_APP = "app";
    public static final String MESSAGE_OPEN_ACTIVITY = "activity";
    public static final String MESSAGE_ID = "msgid";

    private boolean enabled = true;

    private static FlurryPushManager instance;

    private NotificationClickListener notificationClickListener;
    private Push.PushMessageCallback pushMessageCallback;

    private final String enableKey = "isPushEnable";

    /**
     * Each boolean these callbacks return goes back to Flurry.
     */
    private FlurryMessagingListener flurryMessagingListener = new FlurryMessagingListener() {

        @Override
        public void onNonFlurryNotificationReceived(Object notification) {
            if (notification instanceof RemoteMessage) {
                Logger.info(TAG, "A non-flurry message was received from firebase.");
            }
        }

        @Override
        public void onNotificationCancelled(FlurryMessage flurryMessage) {
            PushMessage msg = new PushMessage(flurryMessage);
            if (notificationClickListener != null) {
                notificationClickListener.onNotificationCancelled(msg);
            }
        }

        @Override
        public boolean onNotificationClicked(FlurryMessage flurryMessage) {
            PushMessage msg = new PushMessage(flurryMessage);
            HashMap<String, String> appData = flurryMessage.getAppData();
            for (String key : appData.keySet()) {
                Logger.debug(TAG, "onNotificationClicked: key=" + key + " and value=" + appData.get(key));
            }

            // The result is true whenever a click listener is set, whichever branch runs, and
            // false when none is set.
            boolean needDoDefaultAction = false;
            if (notificationClickListener != null) {
                needDoDefaultAction = true;
                // The order decides conflicts: a message carrying both url and app keys only opens
                // the URL.
                if (appData.containsKey(MESSAGE_OPEN_URL)) {
                    notificationClickListener.openUrl(AppContext.getContext(), msg);
                } else if (appData.containsKey(MESSAGE_LAUNCHER_APP)) {
                    notificationClickListener.launchApp(AppContext.getContext(), msg);
                } else if (appData.containsKey(MESSAGE_OPEN_ACTIVITY)) {
                    notificationClickListener.openActivity(AppContext.getContext(), msg);
                } else {
                    notificationClickListener.dealWithCustomAction(AppContext.getContext(), msg);
                }
            }

            return needDoDefaultAction;
        }

        @Override
        public boolean onNotificationReceived(FlurryMessage flurryMessage) {
            PushMessage msg = new PushMessage(flurryMessage);
            boolean needDoDefaultAction = false;
            if (pushMessageCallback != null) {
                // Only a callback result of exactly 1 sets the flag; any other value leaves it
                // false.
                needDoDefaultAction = pushMessageCallback.dealWithCustomMessage(AppContext.getContext(), msg, flurryMessage.getBody(), msg.extra) == 1;
            }
            // With push disabled the result is always true. With push enabled it is the callback's
            // result, or false with no callback. Example: a callback returning 0 while enabled
            // gives false.
            return enabled ? needDoDefaultAction : true;
        }

        @Override
        public void onTokenRefresh(String token) {
            Logger.info(TAG, "Token refreshed -"+ token );
        }
    };

    public FlurryPushManager() {
        // The saved switch defaults to true when nothing has been stored yet.
        enabled = SpUtils.obtain().get(enableKey, true);
    }

    public static FlurryPushManager getInstance() {
        // The lock ensures only one instance is created even when threads race on the first call.
        synchronized (FlurryPushManager.class) {
            if (null == instance) {
                instance = new FlurryPushManager();
            }
        }
        return instance;
    }

    public FlurryMessagingListener getFlurryMessagingListener() {
        return flurryMessagingListener;
    }

    public NotificationClickListener getNotificationClickListener() {
        return notificationClickListener;
    }

    public Push.PushMessageCallback getPushMessageCallback() {
        return pushMessageCallback;
    }

    public boolean isEnable() {
        return enabled;
    }

    /**
     * Saving the value means a new instance after a restart starts with the same setting.
     */
    public void setEnable(boolean enable) {
        enabled = enable;
        SpUtils.obtain().save(enableKey, enabled);
    }

    public void setNotificationClickListener(NotificationClickListener clickListener) {
        this.notificationClickListener = clickListener;
    }

    public void setPushMessageCallback(Push.PushMessageCallback callback) {
        this.pushMessageCallback = callback;
    }

}
