/*
 * Sets up the Umeng statistics and push SDKs and supplies the push callbacks. In both init
 * methods, debug logging is on if either DebugUtil or AppConfig reports debug. Every
 * notification-click hook returns false, dismissNotification does nothing, and getNotification
 * returns null. The one custom behavior is in dealWithCustomMessage: a message whose custom data
 * has type "update" is stored through UpdateUtil under a key from getMessageKey, and a
 * notification id of 1 is returned; any other message returns 0.
 */
package com.calculator.calculatorplus.umeng;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.util.update.UpdateUtil;
import com.ox.component.utils.DebugUtil;
import com.daltarel.core.AppConfig;
import com.umeng.umengsdk.Push;
import com.umeng.umengsdk.UmengStatistics;
import com.umeng.umengsdk.flurry.PushMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UmengHelper {
    private static final String TAG = UmengHelper.class.getName();
    /**
     * Never reassigned here, so initPush always passes true.
     */
    private static boolean pushEnabled = true;

    public static void initStatistics(Context context, int channelCode) {
        boolean debug = DebugUtil.isDebug() || AppConfig.getInstance().isDebug();
        UmengStatistics.init(context, "YOUR_STATISTICS_APP_KEY", debug, channelCode, R.mipmap.ic_launcher);
    }

    public static void initPush(Context context) {
        boolean logEnabled = DebugUtil.isDebug() || AppConfig.getInstance().isDebug();
        Push.init(context, pushEnabled, notificationClickCallback, pushMessageCallback, logEnabled);
    }

    static Push.NotificationClickCallback notificationClickCallback = new Push.NotificationClickCallback(){
        @Override
        public boolean autoUpdate(Context context) {
            return false;
        }

        @Override
        public boolean openUrl(Context context, PushMessage pushMessage, String url, Map<String, String> customData) {
            return false;
        }

        @Override
        public boolean openActivity(Context context, PushMessage pushMessage,
                                    String activityName, Map<String, String> customData) {
            return false;
        }

        @Override
        public boolean launchApp(Context context, PushMessage pushMessage,
                                 Map<String, String> customData) {
            return false;
        }

        @Override
        public boolean dealWithCustomAction(Context context, PushMessage pushMessage) {
            return false;
        }

        @Override
        public void dismissNotification(Context context, PushMessage pushMessage) {

        }
    };

    static Push.PushMessageCallback pushMessageCallback = new Push.PushMessageCallback(){
        @Override
        public Notification getNotification(Context context, PushMessage pushMessage,
                                            String ticker, String contentTitle, Bitmap icon,
                                            int largeLogoId, String contentText,
                                            int smallLogoId, Map<String, String> customData) {
            return null;
        }

        @Override
        public int dealWithCustomMessage(Context context, PushMessage pushMessage,
                                         String defaultMsg, Map<String, String> customData) {
            // Stays 0 unless the custom data's "type" equals "update"; a null map reads as a null
            // type.
            int notificationId = 0;
            String type = customData != null ? customData.get("type") : null;
            if (TextUtils.equals(type, "update")) {
                notificationId = saveUpdateInfo(context, getMessageKey(pushMessage), defaultMsg, customData);
            }
            return notificationId;
        }

        // customData is put first and content and msgid after, so those two keys override
        // same-named entries from the payload.
        private int saveUpdateInfo(Context context, String msgid, String defaultMsg, Map<String, String> customData) {
            int notificationId = 1;
            UpdateUtil.saveUpdateInfo(new UpdateUtil.UpdateInfo.UpdateInfoBuilder()
                    .putAll(customData)
                    .put("content", defaultMsg)
                    .put("msgid", msgid).build());
            return notificationId;
        }
    };

    /**
     * Returns a key of at most 16 characters. An explicit "msgid" extra wins; otherwise a message
     * id of up to 16 characters is returned as is. A longer id becomes "u" plus its last 15
     * characters; for example, a 20-character id yields "u" + substring(5, 20).
     */
    static String getMessageKey(PushMessage pushMessage) {
        if (pushMessage.extra != null && pushMessage.extra.containsKey("msgid")) {
            return pushMessage.extra.get("msgid");
        } else {
            if (!TextUtils.isEmpty(pushMessage.getMessageId())) {
                if (pushMessage.getMessageId().length() <= 16) {
                    return pushMessage.getMessageId();
                } else {
                    int length = pushMessage.getMessageId().length();
                    return "u" + pushMessage.getMessageId().substring(length - 15, length);
                }
            }
        }
        // Fallback when neither id is present: the current local time as a 14-digit yyyyMMddHHmmss
        // string, so two messages within the same second get the same key.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
    }
}
