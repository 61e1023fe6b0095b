// Stand-in for Firebase's instance-id service (com.google.firebase.iid), which is not served: without Google's
// services no token is ever refreshed, so onTokenRefresh is not called by itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase's, this service never calls onTokenRefresh itself, so only a direct call reaches
 * a subclass's override.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
