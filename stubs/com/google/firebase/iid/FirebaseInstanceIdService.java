// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (the push service is not
// available here): a Service told when the registration token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /** Called when a new registration token has been issued. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
