// Stand-in for Firebase's FirebaseInstanceIdService (not served here): a Service that does nothing by itself; nothing
// refreshes the token, so onTokenRefresh is only called by a subclass or a test.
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
