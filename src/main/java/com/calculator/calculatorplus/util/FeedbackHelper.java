/*
 * Opens the user's mail app with a feedback subject and a body that starts with blank lines
 * followed by a device summary. DeviceInfo gathers that summary once and caches it in a static
 * field; building it calls DeviceUtil.getDeviceId, which may create and store a device id as a
 * side effect.
 */
package com.calculator.calculatorplus.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calculator.calculatorplus.R;
import com.ox.component.log.Logger;
import com.ox.component.utils.AppInfo;
import com.ox.component.utils.SystemInfo;

public class FeedbackHelper {
    private static String FEEDBACK_TAG = "Feedback";
    private static String FEEDBACK_EMAIL = "feedback@mail.example";

    public static void sendFeedback(Context context) {
        String deviceInfo = DeviceInfo.getInstance(context).toString();
        Logger.d(FEEDBACK_TAG, deviceInfo);

        String content = context.getString(R.string.feedback_for_app);
        // The leading newlines leave room for the user to type above the device details.
        String body = "\n\n\n\n\n\n\n\n" + deviceInfo;
        String url = "mailto:" + FEEDBACK_EMAIL;
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, content);
        Uri emailAdrTo = Uri.parse(url);
        // The action is switched to SENDTO with a mailto Uri; setData also clears the
        // "message/rfc822" type set above, so the final intent targets mail-to handlers with the
        // subject and text extras.
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(emailAdrTo);
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context launch this; if no app handles
            // the intent, the exception is printed and nothing is shown.
            context.startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class DeviceInfo {
        String deviceKey;
        String country;
        String locale;
        String model;
        String androidVersion;
        String brand;
        String deviceId;
        int versionCode;
        String versionName;

        private static DeviceInfo instance;

        /**
         * Not synchronized, and the first caller's context fixes the cached values for the rest of
         * the process.
         */
        public static DeviceInfo getInstance(Context context) {
            if (instance == null) {
                instance = new DeviceInfo(context);
            }
            return instance;
        }

        private DeviceInfo(Context context) {
            deviceKey = SystemInfo.getDeviceKey(context);
            country = SystemInfo.getCountry(context);
            // Holds the SIM country (or the locale-language fallback) from getSimCountry, which
            // toString prints under "Locale".
            locale = DeviceUtil.getSimCountry(context);
            model = DeviceUtil.getModel();
            androidVersion = DeviceUtil.getOsVersion();
            brand = DeviceUtil.getBrand();
            deviceId = DeviceUtil.getDeviceId(context);
            versionCode = AppInfo.getVersionCode(context);
            versionName = AppInfo.getVersionName(context);
        }

        @Override
        public String toString() {
            return "Country: " + country + "\n" +
                    "Brand: " + brand + "\n" +
                    "Model: " + model + "\n" +
                    "Version: " + versionCode + "\n" +
                    "Locale: " + locale + "\n" +
                    "Android version: " + androidVersion;
        }
    }
}
