/*
 * Feeds messages to the Firebase messaging service and inspects what it posts through the shadowed
 * NotificationManager. A message with a notification part is shown with its title and body on an
 * existing channel. Its tap intent opens Home with the same title and text as extras. A missing
 * title falls back to the app name, and a data-only message posts nothing.
 */
package com.ixrivik.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pritemex.transmileniositp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void startService() {
        // A fresh service is set up for every test, and the notification manager is taken from it.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * RemoteMessage reads the "gcm.notification." keys as the notification's title and body. A
     * null argument leaves its key out.
     */
    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        if (title != null) bundle.putString("gcm.notification.title", title);
        if (body != null) bundle.putString("gcm.notification.body", body);
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageIsShownAndItsTapOpensHome() {
        service.onMessageReceived(message("Estación cerrada", "La estación Calle 26 cierra hoy a las 10 p.m."));

        // The shadow returns the notification posted with id 0 and no tag.
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Estación cerrada", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("La estación Calle 26 cierra hoy a las 10 p.m.", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel id must name a channel that was created, not just be set.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        // The shadow keeps the intent the PendingIntent wraps, so the tap's target and extras can
        // be checked without firing it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.pritemex.transmileniositp.Home", tap.getComponent().getClassName());
        assertEquals("Estación cerrada", tap.getStringExtra("TITLE_MSG"));
        assertEquals("La estación Calle 26 cierra hoy a las 10 p.m.", tap.getStringExtra("MESSAGE"));
    }

    @Test
    public void untitledMessageTakesTheAppNameAndDataOnlyMessageShowsNothing() {
        service.onMessageReceived(message(null, "Nuevas rutas zonales"));
        assertEquals(service.getString(R.string.app_name),
                shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        // Clearing first makes the emptiness check below see only what the data-only message
        // posts.
        notifications.cancelAll();
        Bundle data = new Bundle();
        data.putString("route", "1");
        // This bundle has no gcm.notification keys, so the message has data but no notification
        // part.
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
