package com.ixrivik.taxi.service;

import android.content.Intent;

import com.mobility.taxi.data.TaxiTracker;

import org.json.JSONObject;

/**
 * Hands the tracker's events to TaxiService. The service tells the request screen only of the
 * ends of a search (2, 6) and of the driver's cancellation (5); this also tells it, by the same
 * "career-service" broadcast, of the taxi assigned (1), of its arrival (3, also kept in the
 * preferences for a screen opened later) and of the cancellation (4).
 */
public class TaxiServiceCallback implements TaxiTracker.EventListener {
    private final TaxiService service;

    public TaxiServiceCallback(TaxiService service) {
        this.service = service;
    }

    @Override
    public void onEvent(JSONObject data, int code) {
        service.handleEvent(data, code);
        if (code == 3) service.preferences.setArrived(true);
        if ((code == 1 || code == 3 || code == 4) && service.broadcastManager != null) {
            Intent intent = new Intent("career-service");
            intent.putExtra("code", 1);
            intent.putExtra("strJson", data.toString());
            service.broadcastManager.sendBroadcast(intent);
        }
    }
}
