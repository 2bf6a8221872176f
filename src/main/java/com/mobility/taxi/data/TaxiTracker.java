package com.mobility.taxi.data;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixrivik.taxi.model.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Follows one taxi request at the taxi backend: asks it every POLL_MILLIS for the request's new
 * events and hands each one (its JSON and its code) to the listener on the main thread, in order,
 * until tracking stops. Tells the backend which events were handled.
 */
public class TaxiTracker {
    /** Told of each event of the request being followed. */
    public interface EventListener {
        void onEvent(JSONObject data, int code);
    }

    static final long POLL_MILLIS = 1000;
    private static final String TAG = "TaxiTracker";

    private static Handler mainHandler;
    private static NotificationManager notificationManager;
    private static int requestId;
    /** The running poll loop; null while not tracking. */
    private static volatile Thread poller;

    public static void init(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /** The manager of the service's notifications. */
    public static void setNotificationManager(NotificationManager manager) {
        notificationManager = manager;
    }

    /** Starts following the request (and stops following any other). */
    public static synchronized void startTracking(final int request, final EventListener listener) {
        stopTracking();
        requestId = request;
        poller = new Thread("TaxiTracker") {
            @Override
            public void run() {
                int from = 0;
                while (poller == this) {
                    try {
                        JSONObject reply = new JSONObject(Constants.consultUrlTaxi(new JSONObject()
                                .put("detailsCommand", "TRACK").put("requestId", request).put("from", from).toString()));
                        JSONArray events = reply.optJSONArray("events");
                        for (int i = 0; events != null && i < events.length(); i++, from++) {
                            deliver(this, listener, events.getJSONObject(i));
                        }
                    } catch (IOException | JSONException e) {
                        Log.w(TAG, "Taxi backend: " + e);
                    }
                    try {
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        poller.start();
    }

    /** Hands the event over on the main thread, unless tracking stopped before it gets there. */
    private static void deliver(final Thread from, final EventListener listener, final JSONObject event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (poller == from) listener.onEvent(event, event.optInt("code"));
            }
        });
    }

    public static synchronized void stopTracking() {
        Thread running = poller;
        poller = null;
        if (running != null) running.interrupt();
    }

    /** Tells the backend that the last followed request's event with this code was handled. */
    public static void acknowledgeEvent(final int code) {
        final int request = requestId;
        new Thread("TaxiTracker-ack") {
            @Override
            public void run() {
                try {
                    Constants.consultUrlTaxi(new JSONObject().put("detailsCommand", "ACK_EVENT")
                            .put("requestId", request).put("code", code).toString());
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Taxi backend: " + e);
                }
            }
        }.start();
    }
}
