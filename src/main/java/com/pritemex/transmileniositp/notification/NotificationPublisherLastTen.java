/*
 * Schedules a one-shot wake-up alarm that, after a given number of minutes, broadcasts back to
 * this receiver, which then posts a high-priority notification with its own title, text and audio
 * clip. The scheduling and cancel logic matches NotificationPublisher except that cancelling
 * leaves preferences untouched. onReceive registers the shared channel from Android O on and
 * builds with the platform builder, or uses the compat builder on older versions, and always posts
 * under id 2. The alarm and PendingIntent fields link scheduleNotification to cancelNotification
 * only within one instance.
 */
package com.pritemex.transmileniositp.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pritemex.transmileniositp.Home;
import com.pritemex.transmileniositp.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import theme.ThemeColors;

/**
 * Each broadcast arrives on a new receiver object, so fields set while scheduling are not visible
 * in onReceive.
 */
public class NotificationPublisherLastTen extends BroadcastReceiver {

    private NotificationManager notificationManager;

    private AlarmManager alarmManager;

    /**
     * Targets this class with request code 0, so it differs from NotificationPublisher's alarm and
     * the two can be pending together.
     */
    private PendingIntent pendingIntent;

    /**
     * minutes > 0 arms, -1 cancels, and any other value is ignored. Example: minutes = 10 at 08:50
     * fires at 09:00 wall-clock time, waking the device.
     */
    public void scheduleNotification(final Context context, int minutes){
        if (minutes > 0) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, NotificationPublisherLastTen.class);
            // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so a new schedule replaces
            // any pending one for this class.
            pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MINUTE, minutes);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else if (minutes == -1) {
            cancelNotification(context);
        }
    }

    /**
     * Caches the system service on first use; later calls on the same instance return the stored
     * manager.
     */
    public NotificationManager getNotificationManager(final Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Pre-O path with no channel; building starts the clip immediately, so calling it plays audio
     * even without posting.
     */
    public Notification buildLegacyNotification(final Context context){
        Intent intent = new Intent(context, Home.class);
        // NEW_TASK with CLEAR_TASK discards any existing Home task, so tapping opens Home fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_launcher_small);

        builder.setContentIntent(contentIntent);

        // Millisecond durations alternating off and on, with a zero initial delay.
        long[] mVibratePattern = { 0, 200, 800, 200, 600, 200, 400, 200, 200, 200, 100, 200, 50, 200, 50, 200, 50, 200, 50, 200 };
        builder.setVibrate(mVibratePattern);

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        builder.setAutoCancel(true);

        builder.setContentTitle(context.getString(R.string.notification_title_ten));

        builder.setContentText(context.getString(R.string.notification_subject_ten));

        /*Reproducir un audio para la notificacion*/
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.transbordo_transmisitp);
        mp.setVolume(100,100);
        // Frees the player after playback ends, as no field keeps a reference to it.
        mp.setOnCompletionListener(player -> player.release());
        mp.start();



        // Only pre-O devices honour this priority; newer ones use the channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return builder.build();
    }

    /**
     * Android O and later; the channel id must match the one onReceive registers before posting.
     */
    public Notification buildChannelNotification(final Context context){
        Intent intent = new Intent(context, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notBuilder = new Notification.Builder(context, "my_channel_transfer")
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentIntent(contentIntent);

        long[] mVibratePattern = { 0, 200, 800, 200, 600, 200, 400, 200, 200, 200, 100, 200, 50, 200, 50, 200, 50, 200, 50, 200 };
        notBuilder.setVibrate(mVibratePattern);
        notBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notBuilder.setAutoCancel(true);
        notBuilder.setContentTitle(context.getString(R.string.notification_title_ten));
        notBuilder.setContentText(context.getString(R.string.notification_subject_ten));

        /*Reproducir un audio para la notificacion*/
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.transbordo_transmisitp);
        mp.setVolume(100,100);
        mp.setOnCompletionListener(player -> player.release());
        mp.start();

        notBuilder.setChannelId("my_channel_transfer");

        return notBuilder.build();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Notification notification=null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "my_channel_transfer";

            // The channel name is set the same way in NotificationPublisher, so whichever class
            // posts first, the channel shows the same name.
            CharSequence name = context.getString(R.string.notification_title_ten);

            NotificationChannel notificationChannel = new
                    NotificationChannel(id, name,NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setLightColor(ThemeColors.getColor(context));

            getNotificationManager(context).createNotificationChannel(notificationChannel);

            notification = buildChannelNotification(context);

            // Id 2 lets this sit beside NotificationPublisher's id 1, and a repeat replaces any id
            // 2 notification still shown.
            getNotificationManager(context).notify(2, notification);
        } else {
            notification = buildLegacyNotification(context);
            getNotificationManager(context).notify(2, notification);
        }
    }

    /**
     * Without a stored alarm manager, rebuilds an equal PendingIntent so an alarm scheduled from
     * another instance is still removed.
     */
    public void cancelNotification(final Context context){

        if (alarmManager!=null) {
            alarmManager.cancel(pendingIntent);
        } else {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, NotificationPublisherLastTen.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
