/*
 * Device facts for reporting, taken from Build, TelephonyManager, the default locale, and an id
 * persisted in the private "device_id" SharedPreferences file. getDeviceId reads the stored id
 * and, when only the default is present, generates one through SystemInfo.getRandomId and stores
 * it if it parses as a long.
 */
package com.calculator.calculatorplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ox.component.utils.SystemInfo;

import java.util.Locale;

public class DeviceUtil {
    /**
     * 获取手机系统版本
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get device model
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Get device brand
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 获取手机国家代码
     */
    public static String getSimCountry(Context context) {
        String country = null;
        try {
            TelephonyManager phone = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (phone != null) {
                // Any failure here, including a null ISO string, is swallowed by the catch,
                // leaving country null for the fallback below.
                country = phone.getSimCountryIso().toUpperCase();
            }
        } catch (Throwable t) {
        }

        if (country == null || country.equals("")) {
            // The fallback is a language code such as "en", not a country code, and keeps the
            // locale's lowercase form.
            country = Locale.getDefault().getLanguage();
        }
        return country;
    }

    public static String getDeviceId(Context context) {
        String deviceId = getStoredDeviceId(context);
        // do-while(false) serves as a block that break can leave early. A null context yields
        // null, and a stored id other than the default is returned untouched.
        do {
            if (context == null) {
                break;
            }

            if (deviceId != null &&
                    !deviceId.equals("0000000000000000")) {
                break;
            }

            try {
                deviceId = SystemInfo.getRandomId(context);
                // Parsing doubles as validation: an id that is not numeric throws before
                // storeDeviceId, so it is returned for this call but not saved, and the next call
                // generates a fresh one.
                long randomId = Long.parseLong(deviceId);
                storeDeviceId(context, randomId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);
        return deviceId;
    }

    private static String getStoredDeviceId(Context context) {
        String ret = null;
        if (context == null) {
            return ret;
        }
        SharedPreferences sharedPt = context.
                getSharedPreferences("device_id", Context.MODE_PRIVATE);
        // The same default string that getDeviceId compares against to decide whether to generate
        // an id.
        ret = sharedPt.getString("random_id", "0000000000000000");
        return ret;
    }

    private static void storeDeviceId(Context context, long deviceId) {
        String sDeviceId = null;
        do {
            if (context == null) {
                break;
            }

            SharedPreferences sharedPt = context.
                    getSharedPreferences("device_id", Context.MODE_PRIVATE);
            sDeviceId = String.valueOf(deviceId);
            // apply() writes asynchronously, so the value is visible at once to later reads in
            // this process but may not yet be on disk.
            sharedPt.edit().putString("random_id", sDeviceId).apply();
        } while (false);
    }
}
