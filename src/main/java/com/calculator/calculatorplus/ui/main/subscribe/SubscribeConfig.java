/*
 * Reads each setting from RemoteConfig anew on every call; getList is the package-private parser
 * that ProductIds also uses.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import android.text.TextUtils;

import com.calculator.calculatorplus.config.RemoteConfig;

import java.util.ArrayList;

/**
 * The subscription pages' remote settings. A list is one remote entry with its items separated by
 * '|'; an entry the remote config lacks gives an empty list.
 */
public class SubscribeConfig {

    /** Banner sets: "4001" default, "4002" remove-ad entrance, "4003" history entrance, "4004" old users. */
    public static ArrayList<String> getBannerImages(String key) {
        return getList(key);
    }

    /** Whether a subscription also removes the ads. */
    public static boolean isAdRemovalEnabled() {
        // Only the exact string "1" turns this on; a missing entry or any other value leaves it
        // off.
        return "1".equals(RemoteConfig.getInstance().getString("svip_remove_ad"));
    }

    static ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        String value = RemoteConfig.getInstance().getString(key);
        if (!TextUtils.isEmpty(value)) {
            // split takes a regex, so the bar is escaped; empty items, such as the middle one in
            // "a||b", are dropped, giving [a, b].
            for (String item : value.split("\\|")) {
                if (!item.isEmpty()) {
                    list.add(item);
                }
            }
        }
        return list;
    }
}
