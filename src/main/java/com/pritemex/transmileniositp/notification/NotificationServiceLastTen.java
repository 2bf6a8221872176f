/*
 * Builds the notification like NotificationService, but with the _ten title and subject strings
 * and without touching preferences. IntentService queues each start and runs onHandleIntent on a
 * worker thread. That method builds a Home intent with TITLE_MSG and MESSAGE extras, wraps it in
 * an immutable PendingIntent and posts the notification under id 2.
 */
package com.pritemex.transmileniositp.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.pritemex.transmileniositp.Home;
import com.pritemex.transmileniositp.R;

/**
 * Posts the "last ten" card alarm notification.
 */
public class NotificationServiceLastTen extends IntentService {

    private static final String TAG = "TuLlave Alarm Ten";

    private NotificationManager mNotificationManager;
    private PendingIntent pendingIntent;

    // An ID used to post the notification.
    private static final int NOTIFICATION_ID = 2;

    public NotificationServiceLastTen() {
        super("NotificationServiceLastTen");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        Resources res = getResources();
        //Create Notify
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The PendingIntent to launch our activity if the user selects this notification
        Intent mIntent = new Intent(this, Home.class);

        Bundle bun = new Bundle();
        bun.putString("TITLE_MSG", res.getString(R.string.notification_title_ten));
        bun.putString("MESSAGE", res.getString(R.string.notification_subject_ten));

        mIntent.putExtras(bun);

        // Using the notification id as request code keeps this PendingIntent distinct from
        // NotificationService's, which uses code 0. Extras alone do not tell PendingIntents apart,
        // so a shared code would let FLAG_UPDATE_CURRENT overwrite the other's title and message.
        pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this);

        // Uses the same vibration as the other alarm: ten 200 ms pulses with pauses shrinking from
        // 800 ms to 50 ms, about 4.3 seconds.
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                .setTicker(res.getString(R.string.notification_title_ten))
                .setAutoCancel(true)
                .setContentTitle(res.getString(R.string.notification_title_ten))
                .setContentText(res.getString(R.string.notification_subject_ten))
                .setVibrate(new long[] {0, 200, 800, 200, 600, 200, 400, 200, 200, 200, 100, 200, 50, 200, 50, 200, 50, 200, 50, 200})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

}
