// Stand-in for FirebaseInstanceIdService (gone from com.google.firebase:firebase-iid before the versions
// that registries serve): the service told of a new token. With no Google services no token comes, so
// onTokenRefresh is only called by whoever calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
