/*
 * Foreground service that follows one taxi request from search to finish. onStartCommand posts a
 * "searching" notification, reads three web service strings from resources, sets up TaxiTracker
 * and loads TaxiPreferences; without a stored service id it stops at once, otherwise it starts
 * tracking with a TaxiServiceCallback. handleEvent turns numeric event codes into preference
 * changes, new notification text, a local broadcast on the "career-service" action, or stopping
 * tracking and the service. The searching flag in TaxiPreferences decides how codes 2, 5 and 6
 * end. Every notification is posted as foreground id 1, replacing the last.
 */
package com.ixrivik.taxi.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.mobility.res.R;
import com.mobility.taxi.data.TaxiPreferences;
import com.mobility.taxi.data.TaxiTracker;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TaxiService extends Service {
    private String wsUrl;
    private String wsNamespace;
    private String soapAction;

    public TaxiService() {
    }

    int state = 0;
    boolean finished = false;
    int requestId;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    TaxiPreferences preferences;

    /**
     * Throws on any bind attempt, so the service is used by starting it, not binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    /**
     * The foreground notification is posted before any setup, including when the service then
     * stops itself for lack of a service id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification("Buscando conductores", "Un momento por favor...");

        wsUrl = this.getString(this.getResources().getIdentifier("urlWS", "string", this.getPackageName()));
        wsNamespace = this.getString(this.getResources().getIdentifier("urlNamespace", "string", this.getPackageName()));
        soapAction = this.getString(this.getResources().getIdentifier("soapActionWS", "string", this.getPackageName()));

        TaxiTracker.init(this.getApplicationContext());

        TaxiTracker.setNotificationManager(this.getNotificationManager());
        preferences = new TaxiPreferences(this.getApplicationContext());
        requestId = preferences.getRequestId();

        // broadcastManager is assigned only here; sendResultAndStop and code 6 check it for null
        // before broadcasting.
        if (!preferences.getServiceId().isEmpty()) {
            if(LocalBroadcastManager.getInstance(this.getApplicationContext()) != null) {
                broadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
            }

            // A stored request id of 0 is sent as 1; any other value passes through unchanged.
            TaxiTracker.startTracking(requestId == 0 ? 1 : requestId, new TaxiServiceCallback(this));
        } else {
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Looks up the system NotificationManager on first use and reuses the cached one afterwards.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationManager;
    }

    /**
     * isFinishService starts true, and only two paths leave it so: code 2 while still searching,
     * and code 5 with a stored service id and no search running; both then stop tracking and the
     * service again after their own stop calls. Every other code, including unknown ones, sets it
     * false.
     */
    public void handleEvent(JSONObject data, int code) {
        String serviceToken;
        String key;
        boolean isFinishService = true;

        switch (code) {
            case 1:
                // A taxi is assigned: the search ends, so a later 2 no longer ends the service and
                // the driver's cancellation (5) is taken.
                preferences.setSearching(false);
                preferences.setTaxi(data.optString("driver"), data.optString("plate"));
                startForegroundNotification("Taxi en camino", "Conductor: " + data.optString("driver")
                        + ". Placa: " + data.optString("plate"));
                isFinishService = false;
                break;

            // While searching, code 2 ends the request: the flag is cleared, the result broadcast
            // and the stored service cleared, then cancelService runs. After assignment the code
            // is ignored.
            case 2:
                if (preferences.isSearching()) {
                    preferences.setSearching(false);
                    sendResultAndStop(data.toString());
                    cancelService();
                } else {
                    isFinishService = false;
                }
                break;

            case 3:
                serviceToken = preferences.getServiceCode();
                // The key is the last two characters of the service code; for "SRV4821" it is
                // "21".
                key = serviceToken.substring(serviceToken.length() - 2, serviceToken.length());
                TaxiTracker.acknowledgeEvent(code);
                startForegroundNotification("El taxi ha llegado", "Tu taxi se encuentra esperando."
                        + (!key.equals("") ? " Clave: " + key : ""));
                isFinishService = false;
                break;

            // Code 4 clears the stored service and marks it cancelled without broadcasting
            // anything.
            case 4:
                TaxiTracker.stopTracking();
                TaxiTracker.acknowledgeEvent(code);
                preferences.clearService();
                preferences.setCancelled(true);
                cancelNotification(0);
                this.stopSelf();
                isFinishService = false;
                break;

            case 5:
                // A driver cancellation counts only for a request that has a service id and is
                // past the search stage; otherwise it is ignored.
                if (preferences.getServiceId().isEmpty() || preferences.isSearching()) {
                    isFinishService = false;
                    break;
                }

                sendResultAndStop(data.toString());
                this.cancelService();
                break;

            case 6:
                if (preferences.isSearching()) {
                    preferences.setSearching(false);
                    sendResultAndStop(data.toString());
                }

                // A finished ride is cleared either way, so the next request asks for a new taxi.
                preferences.clearService();
                TaxiTracker.stopTracking();
                TaxiTracker.acknowledgeEvent(code);
                this.stopSelf();

                // This broadcast goes out after stopSelf; stopSelf only asks the system to stop
                // the service, so the code below still runs.
                if (broadcastManager != null) {
                    Intent intent = new Intent("career-service");
                    intent.putExtra("code", 1);
                    intent.putExtra("strJson", data.toString());
                    broadcastManager.sendBroadcast(intent);
                }
                isFinishService = false;
                break;

            default:
                isFinishService = false;
                break;
        }

        if (isFinishService) {
            TaxiTracker.stopTracking();
            this.stopSelf();
        }
    }

    /**
     * Broadcasts the JSON with code 1 on "career-service" when a broadcast manager exists, then
     * stops tracking, clears the stored service and stops the service; callers may still change
     * the notification afterwards.
     */
    private void sendResultAndStop(String data) {
        if (broadcastManager != null) {
            Intent intent = new Intent("career-service");
            intent.putExtra("strJson", data);
            intent.putExtra("code", 1);
            broadcastManager.sendBroadcast(intent);
        }

        TaxiTracker.stopTracking();
        preferences.clearService();
        this.stopSelf();
    }

    /**
     * The "cancelled" notification appears only when no search is running; tracking is stopped and
     * the service asked to stop in both cases.
     */
    public void cancelService() {
        if (!preferences.isSearching())
            this.startForegroundNotification("Servicio cancelado",
                    "El servicio ha sido cancelado!");

        TaxiTracker.stopTracking();
        this.stopSelf();
    }

    /**
     * The tap target is looked up by name as <package>.RequestService; id 1 is the same for every
     * call, so new text replaces the notification already shown.
     */
    private void startForegroundNotification(String title, String message) {
        Class<?> classObject = null;
        try {
            classObject = Class.forName(this.getPackageName() + ".RequestService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        startForeground(1, buildNotification(classObject, title, message));
    }

    public Notification buildNotification(Class<?> classObject, String title, String message) {
        Intent intent = new Intent(this, classObject);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // Request code 0 with an equal intent lets Android hand back the existing PendingIntent
        // rather than create another.
        int iRequestId = 0;

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, iRequestId, intent, PendingIntent.FLAG_IMMUTABLE
        );

        int icon = this.getResources().getIdentifier("ic_launcher", "mipmap", this.getPackageName());
        Resources res = this.getResources();

        // Creamos la notificacion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //O > = Build VERSION_CODES.OREO.
            NotificationChannel mChannel = new NotificationChannel(
                    "default",
                    "TransmiSitp",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Configuramos el color de luz
            mChannel.setLightColor(Color.GREEN);
            // configuramos el color de visivilidad (Ajustes cuando se bloquea el telefono)
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            //Creamos el canal
            getNotificationManager().createNotificationChannel(mChannel);

            // The builder names the "default" channel created just above;
            // MyFirebaseMessagingService registers the same channel id.
            Notification.Builder notificationBuilder = new Notification.Builder(
                    this,
                    "default")
                    .setSmallIcon(R.drawable.ic_launcher_small_taxi)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(res, icon))
                    .setTicker("TransmiSitp")
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setOngoing(true);
            return notificationBuilder.build();
        } else {
            // Before Android 8 there are no channels, so the channel-less compat builder is used
            // with the same settings.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small_taxi);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(res, icon));
            notificationBuilder.setTicker("TransmiSitp");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setOngoing(true);
            return notificationBuilder.build();
        }
    }

    /**
     * Fetches the manager afresh from the application context instead of using the cached one.
     */
    private void cancelNotification(int notification_id) {
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notification_id);
    }
}
