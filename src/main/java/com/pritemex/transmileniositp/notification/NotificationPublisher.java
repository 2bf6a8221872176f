/*
 * Schedules a one-shot wake-up alarm that broadcasts back to this receiver after a given number of
 * minutes, and on that broadcast posts a high-priority notification that opens Home when tapped.
 * The notification vibrates, uses the default notification sound and also starts a bundled audio
 * clip. scheduleNotification keeps the AlarmManager and PendingIntent in fields, and
 * cancelNotification reuses them when called on the same instance; otherwise it rebuilds an equal
 * PendingIntent. onReceive uses the channel builder from Android O on and the compat builder below
 * it, posting under id 1. Cancelling also resets two stored preference entries.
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
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.pritemex.transmileniositp.Home;
import com.pritemex.transmileniositp.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import theme.ThemeColors;

/**
 * The system creates a new receiver object for each broadcast, so these fields start empty in
 * onReceive and in any instance that never scheduled.
 */
public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Filled lazily by getNotificationManager and reused for both channel creation and posting
     * within one onReceive.
     */
    private NotificationManager notificationManager;

    private AlarmManager alarmManager;

    /**
     * Request code 0 and the explicit component make every broadcast PendingIntent built here
     * equal, so one rebuilt later still cancels the registered alarm.
     */
    private PendingIntent pendingIntent;

    /**
     * Only minutes > 0 arms the alarm and exactly -1 cancels; 0 and other negatives do nothing.
     * Example: minutes = 15 called at 10:00 fires at 10:15 wall-clock time.
     */
    public void scheduleNotification(final Context context, int minutes) {
        if (minutes > 0) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, NotificationPublisher.class);
            // FLAG_UPDATE_CURRENT returns the existing matching PendingIntent, so scheduling again
            // replaces the earlier alarm instead of adding a second one.
            pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MINUTE, minutes);
            // RTC_WAKEUP measures against wall-clock time and wakes the device when the alarm
            // fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else if (minutes == -1) {
            cancelNotification(context);
        }
    }

    public NotificationManager getNotificationManager(final Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Used below Android O, where no channel exists. Building also starts the audio clip, so every
     * call plays sound whether or not the result is posted.
     */
    public Notification buildLegacyNotification(final Context context) {
        Intent intent = new Intent(context, Home.class);
        // With NEW_TASK, CLEAR_TASK removes any existing Home task so a tap starts Home in a fresh
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_launcher_small);

        builder.setContentIntent(contentIntent);

        // Values alternate off and on durations in milliseconds, beginning with no delay before
        // the first pulse.
        long[] mVibratePattern = { 0, 200, 800, 200, 600, 200, 400, 200, 200, 200, 100, 200, 50, 200, 50, 200, 50, 200, 50, 200 };
        builder.setVibrate(mVibratePattern);

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        builder.setAutoCancel(true);

        builder.setContentTitle(context.getString(R.string.notification_title));

        builder.setContentText(context.getString(R.string.notification_subject));

        /*Reproducir un audio para la notificacion*/
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.destino_transmisitp);
        mp.setVolume(100,100);
        // Releases each player once its clip finishes, since nothing else keeps a reference to it.
        mp.setOnCompletionListener(player -> player.release());
        mp.start();

        // Priority only affects pre-O devices; from O on the channel importance decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return builder.build();
    }

    /**
     * Used from Android O on; the builder must name the channel that onReceive creates before it
     * posts.
     */
    public Notification buildChannelNotification(final Context context) {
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
        notBuilder.setContentTitle(context.getString(R.string.notification_title));
        notBuilder.setContentText(context.getString(R.string.notification_subject));

        /*Reproducir un audio para la notificacion*/
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.destino_transmisitp);
        mp.setVolume(100,100);
        mp.setOnCompletionListener(player -> player.release());
        mp.start();

        notBuilder.setChannelId("my_channel_transfer");

        return notBuilder.build();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Notification notification = null;

        // From 26 on the channel is registered before posting, and re-creating an existing channel
        // does not duplicate it. NotificationPublisherLastTen uses the same id, so both classes
        // post through one channel named from notification_title_ten.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "my_channel_transfer";

            CharSequence name = context.getString(R.string.notification_title_ten);

            NotificationChannel notificationChannel = new
                    NotificationChannel(id, name,NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setLightColor(ThemeColors.getColor(context));

            getNotificationManager(context).createNotificationChannel(notificationChannel);

            notification = buildChannelNotification(context);

            // Id 1 keeps this apart from NotificationPublisherLastTen's id 2, so both can show at
            // once, while posting again replaces an earlier id 1 still on screen.
            getNotificationManager(context).notify(1, notification);
        } else {
            notification = buildLegacyNotification(context);
            getNotificationManager(context).notify(1, notification);
        }
    }

    /**
     * When this instance never scheduled, the else branch builds an equal PendingIntent so the
     * alarm set elsewhere is still cancelled.
     */
    public void cancelNotification(final Context context){

        if (alarmManager!=null) {
            alarmManager.cancel(pendingIntent);
        } else {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, NotificationPublisher.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }

        SharedPreferences.Editor myPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Clears the stored alarm flag and time so code reading these keys sees no active alarm.
        myPrefsEditor.putBoolean("tuLlaveAlarm", false);
        myPrefsEditor.putLong("currentTimeMill",0);
        myPrefsEditor.commit();
    }
}
