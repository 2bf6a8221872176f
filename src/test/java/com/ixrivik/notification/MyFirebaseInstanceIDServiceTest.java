/*
 * Checks that a token refresh stores the current Firebase instance token under "token" in the
 * default shared preferences.
 */
package com.ixrivik.notification;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {
    @Test
    public void refreshedTokenIsStored() {
        // setupService creates the service; onTokenRefresh is then called directly, as Firebase
        // would call it.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", null));
    }
}
