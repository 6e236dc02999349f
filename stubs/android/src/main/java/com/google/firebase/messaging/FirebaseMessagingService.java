// Stand-in for Firebase's FirebaseMessagingService (not served here): a Service that does nothing by itself; no push
// arrives, so onMessageReceived is only called by a subclass or a test.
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
