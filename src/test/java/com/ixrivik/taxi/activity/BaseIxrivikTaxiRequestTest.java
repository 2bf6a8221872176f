/*
 * Drives the taxi request screen end to end against the StandInServer backend, started before each
 * test with a signed-up taxi user. The screen posts the request and starts TaxiService, which the
 * test builds and runs itself. Events put on the backend with PUT_EVENT then move the screen's
 * state text, the service's foreground notification and the stored service id. The screen, the
 * service and the test all share TaxiPreferences and the "idUserTaxi" preference. waitFor lets the
 * main looper run until a state holds, since backend replies arrive asynchronously.
 */
package com.ixrivik.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixrivik.taxi.model.Constants;
import com.ixrivik.taxi.service.TaxiService;
import com.mobility.taxi.data.TaxiPreferences;
import com.pritemex.transmileniositp.R;
import com.pritemex.transmileniositp.RequestService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BaseIxrivikTaxiRequestTest {
    /**
     * Holds the request id, service code and service id that the screen and service store, read
     * here to address the backend.
     */
    private final TaxiPreferences taxi = new TaxiPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void signedUpTaxiUser() throws Exception {
        // The backend must be running before the user is created, because each test's request goes
        // to it.
        StandInServer.start();
        // The taxi login HomeFragment makes, which stores idUserTaxi.
        String id = backend("{\"keyCommand\": \"6\", \"detailsCommand\": \"CREATE_UPDATE_NEW_USER\", \"canal\": \"SITP\","
                + "\"email\": \"rider@example.com\", \"telefono\": \"3001234567\", \"nombre\": \"Ana\"}").getString("id");
        // The screen takes the taxi user from "idUserTaxi". The refusal test blanks it to "".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("idUserTaxi", id).commit();
    }

    @Test
    public void requestFollowedFromSearchToTaxiArrivedToFinish() throws Exception {
        BaseIxrivikTaxiRequest screen = openAsHomeFragmentDoes();
        TaxiService service = followedByService();
        int requestId = taxi.getRequestId();
        // The backend kept the request at the coordinates open() passed as dLat and dLon.
        JSONObject request = backend("{\"detailsCommand\": \"GET_REQUEST\", \"requestId\": " + requestId + "}");
        assertEquals(4.598056, request.getDouble("lat"), 1e-9);
        assertEquals(-74.075833, request.getDouble("lon"), 1e-9);
        assertEquals(screen.getString(R.string.taxi_searching), state(screen));
        assertEquals("Buscando conductores", title(service));

        // In these tests code 1 brings the coming state, 2 and 5 the cancelled state, 3 arrived
        // and 6 finished.
        putEvent(3);
        // The key shown on arrival is the service code minus its first two characters.
        String key = taxi.getServiceCode().substring(2);
        final String arrived = screen.getString(R.string.taxi_arrived, key);
        waitFor(() -> state(screen).equals(arrived));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("El taxi ha llegado", title(service));
        assertEquals("Tu taxi se encuentra esperando. Clave: " + key, notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification opens the request screen, which shows the same request.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RequestService.class.getName(), tap.getComponent().getClassName());
        // A new RequestService built from the tap intent must show the same state, so the state
        // comes from stored data and not from the first screen.
        assertEquals(arrived, state(Robolectric.buildActivity(RequestService.class, tap).setup().get()));

        putEvent(6);
        waitFor(() -> state(screen).equals(screen.getString(R.string.taxi_finished)));
        // A finished ride stops the service and clears the stored service id.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", taxi.getServiceId());
        // The backend records acknowledged codes in order. Only 3 and 6 were put in this test, so
        // the list is "[3,6]".
        waitFor(() -> acknowledged(requestId).equals("[3,6]"));
    }

    @Test
    public void assignedTaxiComesWithItsDriverAndPlateUntilTheDriverCancels() throws Exception {
        BaseIxrivikTaxiRequest screen = openAsHomeFragmentDoes();
        TaxiService service = followedByService();

        putEvent(1);
        final String coming = screen.getString(R.string.taxi_coming, "Pedro Rojas", "WXY123");
        waitFor(() -> state(screen).equals(coming));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Taxi en camino", title(service));
        assertEquals("Conductor: Pedro Rojas. Placa: WXY123", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(coming, state(Robolectric.buildActivity(RequestService.class, tap).setup().get()));

        putEvent(5);
        waitFor(() -> state(screen).equals(screen.getString(R.string.taxi_cancelled)));
        assertEquals("Servicio cancelado", title(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", taxi.getServiceId());
    }

    @Test
    public void finishedRideLeavesTheNextRequestToANewTaxi() throws Exception {
        BaseIxrivikTaxiRequest screen = openAsHomeFragmentDoes();
        followedByService();
        int ride = taxi.getRequestId();
        String key = taxi.getServiceCode().substring(2);

        putEvent(1);
        waitFor(() -> state(screen).equals(screen.getString(R.string.taxi_coming, "Pedro Rojas", "WXY123")));
        putEvent(3);
        waitFor(() -> state(screen).equals(screen.getString(R.string.taxi_arrived, key)));
        putEvent(6);
        waitFor(() -> state(screen).equals(screen.getString(R.string.taxi_finished)));
        assertEquals("", taxi.getServiceId());

        // "Pedir taxi" again asks the backend for a new request.
        BaseIxrivikTaxiRequest next = openAsHomeFragmentDoes();
        assertTrue(taxi.getRequestId() != ride);
        assertEquals(next.getString(R.string.taxi_searching), state(next));
    }

    @Test
    public void riderCancelsTheRequest() throws Exception {
        BaseIxrivikTaxiRequest screen = openAsHomeFragmentDoes();
        TaxiService service = followedByService();
        int requestId = taxi.getRequestId();
        Button cancel = (Button) screen.findViewById(R.id.btnCancelTaxi);

        cancel.performClick();
        waitFor(() -> state(screen).equals(screen.getString(R.string.taxi_cancelled)));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", taxi.getServiceId());
        // A rider's cancel shows up on the backend as an acknowledged code 4, although no event
        // was put.
        waitFor(() -> acknowledged(requestId).equals("[4]"));

        // Nothing is followed any more: the button now closes the screen.
        assertEquals(screen.getString(R.string.close), cancel.getText().toString());
        cancel.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchEndingWithoutTaxiCancelsTheService() throws Exception {
        BaseIxrivikTaxiRequest screen = openAsHomeFragmentDoes();
        TaxiService service = followedByService();

        putEvent(2);
        waitFor(() -> state(screen).equals(screen.getString(R.string.taxi_cancelled)));
        assertEquals("Servicio cancelado", title(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", taxi.getServiceId());
    }

    @Test
    public void requestOfAnUnknownTaxiUserIsRefused() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("idUserTaxi", "").commit();
        // open() is used instead of openAsHomeFragmentDoes, since with no user the service id
        // stays empty and that wait would time out.
        BaseIxrivikTaxiRequest screen = open();
        final String refused = screen.getString(R.string.taxi_failed, "unknown user");
        waitFor(() -> state(screen).equals(refused));
        assertEquals("", taxi.getServiceId());
        // No TaxiService was asked for, because the request never got a service id.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private BaseIxrivikTaxiRequest open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseIxrivikTaxiRequest.class);
        // The coordinates come from the latitude and longitude string resources, parsed to
        // doubles, as HomeFragment sends them.
        intent.putExtra("dLat", Double.valueOf(RuntimeEnvironment.getApplication().getString(R.string.latitude)));
        intent.putExtra("dLon", Double.valueOf(RuntimeEnvironment.getApplication().getString(R.string.longitude)));
        return Robolectric.buildActivity(BaseIxrivikTaxiRequest.class, intent).setup().get();
    }

    /** Opens the screen with the extras HomeFragment sends and waits for the backend to take the request. */
    private BaseIxrivikTaxiRequest openAsHomeFragmentDoes() throws Exception {
        BaseIxrivikTaxiRequest screen = open();
        // A non-empty service id means the backend has taken the request and the screen has stored
        // its reply.
        waitFor(() -> !taxi.getServiceId().isEmpty());
        return screen;
    }

    /** Runs the service the screen started. */
    private TaxiService followedByService() {
        // Robolectric only records startService calls, so the recorded intent is used to build and
        // run the service here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TaxiService.class.getName(), started.getComponent().getClassName());
        ServiceController<TaxiService> controller = Robolectric.buildService(TaxiService.class, started);
        // startCommand(0, 1) delivers the recorded intent with no flags and start id 1.
        return controller.create().startCommand(0, 1).get();
    }

    private void putEvent(int code) throws Exception {
        // Every event carries the same driver and plate, which the coming state and notification
        // show.
        backend("{\"detailsCommand\": \"PUT_EVENT\", \"requestId\": " + taxi.getRequestId()
                + ", \"event\": {\"code\": " + code + ", \"driver\": \"Pedro Rojas\", \"plate\": \"WXY123\"}}");
    }

    private static String acknowledged(int requestId) throws Exception {
        return backend("{\"detailsCommand\": \"GET_REQUEST\", \"requestId\": " + requestId + "}")
                .getJSONArray("acknowledged").toString();
    }

    private static JSONObject backend(String json) throws Exception {
        // Each backend reply must carry "error": "ok". Any other value fails the test at the call
        // that got it.
        JSONObject reply = new JSONObject(Constants.consultUrlTaxi(json));
        assertEquals("ok", reply.getString("error"));
        return reply;
    }

    private static String state(BaseIxrivikTaxiRequest screen) {
        return ((TextView) screen.findViewById(R.id.txtTaxiState)).getText().toString();
    }

    private static String title(TaxiService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    /** Lets the main thread run what the tracker, the backend calls and the broadcasts post, until it holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds. Each round drains the main looper so that posted
        // replies and broadcasts run, and the sleep gives background threads time to answer.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }
}
