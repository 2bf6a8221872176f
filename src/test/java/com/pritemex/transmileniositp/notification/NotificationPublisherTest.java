package com.pritemex.transmileniositp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pritemex.transmileniositp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;
    private SharedPreferences prefs;
    private int transferTime;
    private int alertTime;
    private long start;
    private long stop;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        transferTime = app.getResources().getInteger(R.integer.transferTime);
        alertTime = app.getResources().getInteger(R.integer.transferAlertTime);
        // The bundled clips play on a media player that knows them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** What HomeFragment's "Si" does: stores the flag and the start, then sets both alarms. */
    private void setAlarms() {
        start = System.currentTimeMillis();
        prefs.edit().putBoolean("tuLlaveAlarm", true).putLong("currentTimeMill", start).commit();
        new NotificationPublisher().scheduleNotification(app, transferTime);
        new NotificationPublisherLastTen().scheduleNotification(app, transferTime - alertTime);
        stop = System.currentTimeMillis();
    }

    private ScheduledAlarm alarmOf(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    @Test
    public void transferAlarmsAreSetAndCancelled() {
        setAlarms();
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm end = alarmOf(NotificationPublisher.class);
        assertEquals(AlarmManager.RTC_WAKEUP, end.type);
        // The publishers read the wall clock while they are set, between start and stop.
        assertEquals(start + transferTime * 60000L, end.triggerAtTime, stop - start);
        assertEquals(start + (transferTime - alertTime) * 60000L, alarmOf(NotificationPublisherLastTen.class).triggerAtTime, stop - start);

        // Asked again, HomeFragment cancels both through new publishers.
        new NotificationPublisher().cancelNotification(app);
        new NotificationPublisherLastTen().cancelNotification(app);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(prefs.getBoolean("tuLlaveAlarm", true));
        assertEquals(0, prefs.getLong("currentTimeMill", -1));
    }

    @Test
    public void firedAlarmsPostTheirNotificationsThatOpenHome() {
        setAlarms();
        shadowOf(alarms).fireAlarm(alarmOf(NotificationPublisherLastTen.class));
        shadowOf(Looper.getMainLooper()).idle();
        Notification early = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.notification_title_ten), early.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_subject_ten), early.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("my_channel_transfer", early.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("my_channel_transfer").getImportance());
        assertEquals("com.pritemex.transmileniositp.Home", shadowOf(early.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(alarms).fireAlarm(alarmOf(NotificationPublisher.class));
        shadowOf(Looper.getMainLooper()).idle();
        Notification end = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.notification_title), end.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_subject), end.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.pritemex.transmileniositp.Home", shadowOf(end.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onAndroid8BothAlarmsPostOnTheirChannel() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            setAlarms();
            shadowOf(alarms).fireAlarm(alarmOf(NotificationPublisherLastTen.class));
            shadowOf(alarms).fireAlarm(alarmOf(NotificationPublisher.class));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("my_channel_transfer", shadowOf(notifications).getNotification(2).getChannelId());
            assertEquals("my_channel_transfer", shadowOf(notifications).getNotification(1).getChannelId());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
