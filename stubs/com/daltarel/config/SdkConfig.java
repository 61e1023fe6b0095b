// Stand-in for the SDK's build settings (com.daltarel.config), which cannot be had here: this build of the SDK is not
// a debug build.
package com.daltarel.config;

public class SdkConfig {

    public static class Debug {
        public static boolean isEnabled() {
            return false;
        }
    }
}
