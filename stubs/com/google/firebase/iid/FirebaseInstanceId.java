// Stand-in for FirebaseInstanceId (com.google.firebase:firebase-iid; the served versions are
// AndroidX-era). It behaves as on a device without Google services: there is no token, and the
// instance-id task fails.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new Exception("no Google services"));
    }

    /** No token without Google services. */
    public String getToken() {
        return null;
    }
}
