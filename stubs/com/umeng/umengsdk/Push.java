// Stand-in for the push SDK (com.umeng.umengsdk), which cannot be had here: init keeps the app's handlers; no push
// server reaches this machine, so no message arrives by itself.
package com.umeng.umengsdk;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

import com.umeng.umengsdk.flurry.PushMessage;

import java.util.Map;

public class Push {

    public interface NotificationClickCallback {
        boolean autoUpdate(Context context);

        boolean openUrl(Context context, PushMessage pushMessage, String url, Map<String, String> customData);

        boolean openActivity(Context context, PushMessage pushMessage, String activityName, Map<String, String> customData);

        boolean launchApp(Context context, PushMessage pushMessage, Map<String, String> customData);

        boolean dealWithCustomAction(Context context, PushMessage pushMessage);

        void dismissNotification(Context context, PushMessage pushMessage);
    }

    public interface PushMessageCallback {
        Notification getNotification(Context context, PushMessage pushMessage, String ticker, String contentTitle,
                                     Bitmap icon, int largeLogoId, String contentText, int smallLogoId,
                                     Map<String, String> customData);

        int dealWithCustomMessage(Context context, PushMessage pushMessage, String defaultMsg,
                                  Map<String, String> customData);
    }

    static NotificationClickCallback clickCallback;
    static PushMessageCallback messageCallback;

    public static void init(Context context, boolean enabled, NotificationClickCallback clickCallback,
                            PushMessageCallback messageCallback, boolean logEnabled) {
        Push.clickCallback = enabled ? clickCallback : null;
        Push.messageCallback = enabled ? messageCallback : null;
    }
}
