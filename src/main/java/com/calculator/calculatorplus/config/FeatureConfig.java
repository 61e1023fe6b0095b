/*
 * Reads feature switches from the stored remote values; the single shared instance holds no state
 * of its own.
 */
package com.calculator.calculatorplus.config;

/**
 * The remote switches of the app's features. The photo (formula scan) feature is on unless a remote answer turns it
 * off with "0".
 */
public class FeatureConfig {
    private static final FeatureConfig instance = new FeatureConfig();

    public static FeatureConfig getInstance() {
        return instance;
    }

    public boolean isPhotoEnabled() {
        // A missing key gives null, which is not "0", so the feature stays on until a remote
        // answer sets it to "0".
        return !"0".equals(RemoteConfig.getInstance().getString("photo_switch"));
    }
}
