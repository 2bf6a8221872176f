// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the push service is not
// available here): a Service that the push service hands each received message to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called with each message the push service delivers. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
