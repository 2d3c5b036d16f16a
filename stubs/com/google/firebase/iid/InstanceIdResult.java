// Stand-in for Firebase's InstanceIdResult (com.google.firebase:firebase-iid; the served versions are
// AndroidX-era): what a successful instance-id task would hold.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
