/*
 * Returns the country code that SystemInfo reports for the application context, read fresh on
 * every call with no caching. It also keeps a registry of callbacks that only addCallback and
 * removeCallback change.
 */
package com.daltarel.data;

import com.ox.component.AppContext;
import com.ox.component.utils.SystemInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's country as an upper-case ISO code. Callbacks hear when a country lookup by IP answers; this build
 * starts no such lookup, so the device's own country is the answer.
 */
public class CountryCodes {

    public interface CountryCodeCallback {
        void onCountryQueried();
    }

    /**
     * A copy-on-write list lets callbacks be added or removed from any thread, and an iteration
     * over it sees a snapshot that later changes don't affect. Adding the same callback twice
     * stores it twice, and one remove takes out only the first copy.
     */
    private static final List<CountryCodeCallback> callbacks = new CopyOnWriteArrayList<>();

    public static String getCountryCode() {
        return SystemInfo.getCountry(AppContext.getContext());
    }

    public static void addCallback(CountryCodeCallback callback) {
        callbacks.add(callback);
    }

    public static void removeCallback(CountryCodeCallback callback) {
        callbacks.remove(callback);
    }
}
