package com.ixrivik.taxi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixrivik.shared.R;
import com.ixrivik.taxi.model.Constants;
import com.ixrivik.taxi.service.TaxiService;
import com.mobility.taxi.data.TaxiPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivityAdMob;

/**
 * Asks the taxi backend for a taxi at the point given by the extras dLat / dLon, keeps the request
 * in TaxiPreferences and starts TaxiService to follow it. Shows the request's state from the
 * service's "career-service" broadcasts: searching, taxi coming (its driver and plate), taxi
 * arrived (with the key the rider gives the driver), cancelled, finished. Opened again while a
 * request is followed (from the service's notification), it shows that request instead of asking
 * for another. Cancel asks the backend to cancel; once nothing is followed the same button closes
 * the screen.
 */
public class BaseIxrivikTaxiRequest extends BaseActivityAdMob {
    private TaxiPreferences preferences;
    private TextView txtState;
    private Button btnCancel;

    private final BroadcastReceiver careerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                showEvent(new JSONObject(intent.getStringExtra("strJson")).optInt("code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_request);
        sendScreenView("Taxi request");
        txtState = (TextView) findViewById(R.id.txtTaxiState);
        btnCancel = (Button) findViewById(R.id.btnCancelTaxi);
        preferences = new TaxiPreferences(getApplicationContext());
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(careerReceiver, new IntentFilter("career-service"));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getServiceId().isEmpty()) {
                    finish();
                } else {
                    new TaxiCommandTask(false).execute(command("CANCEL_SERVICE",
                            "requestId", preferences.getRequestId()));
                }
            }
        });

        if (!preferences.getServiceId().isEmpty()) {
            showEvent(preferences.isArrived() ? 3 : preferences.isSearching() ? 0 : 1);
        } else {
            String idUser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("idUserTaxi", "");
            new TaxiCommandTask(true).execute(command("REQUEST_SERVICE", "idUser", idUser,
                    "lat", getIntent().getDoubleExtra("dLat", 0), "lon", getIntent().getDoubleExtra("dLon", 0)));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(careerReceiver);
        super.onDestroy();
    }

    /**
     * Shows the state an event code leaves the request in: 1 a taxi is coming, 3 the taxi has
     * arrived, 2, 4 and 5 cancelled, 6 finished, anything else still searching.
     */
    void showEvent(int code) {
        switch (code) {
            case 1:
                txtState.setText(getString(R.string.taxi_coming, preferences.getDriver(), preferences.getPlate()));
                break;
            case 3:
                String serviceCode = preferences.getServiceCode();
                txtState.setText(getString(R.string.taxi_arrived,
                        serviceCode.substring(Math.max(0, serviceCode.length() - 2))));
                break;
            case 2:
            case 4:
            case 5:
                txtState.setText(R.string.taxi_cancelled);
                btnCancel.setText(R.string.close);
                break;
            case 6:
                txtState.setText(R.string.taxi_finished);
                btnCancel.setText(R.string.close);
                break;
            default:
                txtState.setText(R.string.taxi_searching);
                break;
        }
    }

    /** A backend command: its name, then its fields as name, value pairs. */
    private static JSONObject command(String name, Object... fields) {
        try {
            JSONObject json = new JSONObject().put("detailsCommand", name);
            for (int i = 0; i < fields.length; i += 2) json.put((String) fields[i], fields[i + 1]);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a command to the taxi backend. A taxi request that the backend takes is kept and
     * followed by TaxiService; a cancellation comes back as the request's event 4.
     */
    private class TaxiCommandTask extends AsyncTask<JSONObject, Void, String> {
        private final boolean isRequest;

        TaxiCommandTask(boolean isRequest) {
            this.isRequest = isRequest;
        }

        @Override
        protected void onPreExecute() {
            if (isRequest) showEvent(0);
        }

        @Override
        protected String doInBackground(JSONObject... command) {
            try {
                return Constants.consultUrlTaxi(command[0].toString());
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                JSONObject json = new JSONObject(reply);
                if (!json.getString("error").equals("ok")) {
                    showFailure(json.getString("error"));
                } else if (isRequest) {
                    preferences.setService(json.getInt("requestId"), json.getString("serviceId"),
                            json.getString("serviceCode"));
                    startService(new Intent(getApplicationContext(), TaxiService.class));
                }
            } catch (JSONException e) {
                showFailure(reply);
            }
        }

        private void showFailure(String reason) {
            txtState.setText(getString(R.string.taxi_failed, reason));
            if (isRequest) btnCancel.setText(R.string.close);
        }
    }
}
