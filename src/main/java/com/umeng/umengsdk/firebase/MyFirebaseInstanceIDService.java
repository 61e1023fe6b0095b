/*
 * On each Firebase token refresh, reads the current instance ID token, logs it and hands it to
 * Flurry messaging, so Flurry pushes follow the new token.
 */
package com.umeng.umengsdk.firebase;

import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ox.component.log.Logger;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.info(TAG, "Refreshed token: " + refreshedToken);
        FlurryMessaging.setToken(refreshedToken);
    }
}
