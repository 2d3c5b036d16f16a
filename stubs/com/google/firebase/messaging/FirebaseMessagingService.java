// Stand-in for FirebaseMessagingService (com.google.firebase:firebase-messaging; the served versions are
// AndroidX-era): the service handed each cloud message. With no Google services no message arrives
// by itself; a test hands one to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
