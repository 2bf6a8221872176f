/*
 * Receives refreshed Firebase instance ID tokens and passes each one to a TokenDataAccess for
 * storage; the log line notes the refresh without printing the token.
 */
package com.ixrivik.notification;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixrivik.objects.TokenDataAccess;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token received");

        saveToken(refreshedToken, getApplicationContext());

    }

    /**
     * A new TokenDataAccess is created on each call, built on the application context.
     */
    private void saveToken(String sToken, Context context) {
        TokenDataAccess _tokenDA = new TokenDataAccess(context);
        _tokenDA.saveToken(sToken);
    }
}
