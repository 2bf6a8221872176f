/*
 * Turns incoming Firebase messages into local notifications. Only messages that carry a
 * notification payload are shown; the title falls back to the app_name string resource and the
 * body to an empty string. showNotification builds a tap intent to the activity named
 * <package>.Home, carrying TITLE_MSG and MESSAGE extras. It registers the "default" channel on
 * Android 8+ and posts under id 0, so each new message replaces the previous one.
 */
package com.ixrivik.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getData();

        // Get message body
        if (remoteMessage.getNotification() != null) {
            // getIdentifier looks up app_name in the package the service runs in, so the fallback
            // title comes from that app's own resources.
            showNotification(remoteMessage.getNotification().getTitle() != null ? remoteMessage.getNotification().getTitle() : getString(getResources().getIdentifier("app_name", "string", getPackageName())),
                    remoteMessage.getNotification().getBody() != null ? remoteMessage.getNotification().getBody() : "");
        }

    }

    private void showNotification(String sTitleMsg, String sMessageMsg) {

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Class<?> classObject = null;
        try {
            // The home activity is found by name at run time, from the package name plus ".Home",
            // so the app must declare an activity with exactly that class name.
            classObject = Class.forName(getPackageName() + ".Home");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, classObject);//instancia del intent y la clase a la q lleva
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//si esta ya abierto no vuelve a colocarlo

        Bundle bundle = new Bundle();
        bundle.putString("TITLE_MSG", sTitleMsg);
        bundle.putString("MESSAGE", sMessageMsg);
        intent.putExtras(bundle);

        // FLAG_ONE_SHOT lets the tap fire only once; FLAG_IMMUTABLE keeps the intent's extras from
        // being filled in by whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on a notification is shown only through a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("default", getString(getResources().getIdentifier("app_name", "string", getPackageName())), NotificationManager.IMPORTANCE_DEFAULT));

        // Both icons resolve to the same ic_launcher mipmap, looked up by name in the app's own
        // package.
        int iconSmall = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        int icon = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(iconSmall)//logo cuando esta la carita feliz
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))//por defecto es el mismo que el SmallIcon
                        .setContentTitle(sTitleMsg)
                        .setContentText(sMessageMsg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(sMessageMsg))
                        .setAutoCancel(true)
                        .setSound(sound)
                        .setContentIntent(pendingIntent);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
