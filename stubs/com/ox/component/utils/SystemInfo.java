// Stand-in for the in-house base library's system facts (com.ox.component.utils), which is not served: a random
// numeric id, the device key and the country, read from the device.
package com.ox.component.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Locale;

public class SystemInfo {

    public static String getRandomId(Context context) {
        return String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
    }

    public static String getDeviceKey(Context context) {
        return DeviceUtils.getAndroidId(context);
    }

    /**
     * The SIM's country, else the locale's, as an upper-case ISO code.
     */
    public static String getCountry(Context context) {
        String country = null;
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            country = phone.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ENGLISH);
    }
}
