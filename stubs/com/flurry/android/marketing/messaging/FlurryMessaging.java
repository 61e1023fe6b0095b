// Stand-in for Flurry's messaging (com.flurry.android.marketing.messaging; the marketing AAR is not served): it keeps
// the push token it is given.
package com.flurry.android.marketing.messaging;

public class FlurryMessaging {

    private static String token;

    /**
     * Only kept in a field here, where Flurry's call registers the token for its push messaging.
     */
    public static void setToken(String pushToken) {
        token = pushToken;
    }
}
