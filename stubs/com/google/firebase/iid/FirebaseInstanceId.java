// Stand-in for Firebase's instance id (com.google.firebase.iid), which is not served: without Google's services there
// is no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Always null here, where Firebase's gives the token once one has been generated.
     */
    public String getToken() {
        return null;
    }
}
