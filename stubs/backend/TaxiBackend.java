// Stand-in for the taxi dispatch backend (Constants.consultUrlTaxi, TaxiTracker), which can't be
// had here. It takes a JSON command by POST on /taxi and keeps taxi users, their requests and the
// events of each request. It dispatches no taxi: a request's events are the ones put into it
// (PUT_EVENT, by a test or the start command), plus the cancellation it confirms when the rider
// cancels (CANCEL_SERVICE).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TaxiBackend implements HttpHandler {
    /** Taxi user ids by email. */
    private final Map<String, String> users = new HashMap<>();
    private final Map<Integer, Request> requests = new HashMap<>();
    private final Random random = new Random();

    /** One request for a taxi: where, for whom, the code the rider gives the driver, its events. */
    static class Request {
        String userId, serviceId, serviceCode;
        double lat, lon;
        final List<JSONObject> events = new ArrayList<>();
        final List<Integer> acknowledged = new ArrayList<>();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            reply = command(new JSONObject(StandInServer.body(exchange)));
        } catch (JSONException e) {
            reply = error(e.getMessage());
        }
        StandInServer.reply(exchange, 200, "application/json", reply.toString());
    }

    JSONObject command(JSONObject in) throws JSONException {
        String command = in.optString("detailsCommand");
        if (command.equals("CREATE_UPDATE_NEW_USER")) {
            String email = in.optString("email");
            if (email.isEmpty()) return error("email required");
            String id = users.get(email);
            if (id == null) users.put(email, id = String.valueOf(users.size() + 1));
            return ok().put("id", id);
        }
        if (command.equals("REQUEST_SERVICE")) {
            if (!users.containsValue(in.optString("idUser"))) return error("unknown user");
            Request r = new Request();
            int id = requests.size() + 1;
            r.userId = in.getString("idUser");
            r.lat = in.getDouble("lat");
            r.lon = in.getDouble("lon");
            r.serviceId = "S" + id;
            r.serviceCode = String.format("%04d", random.nextInt(10000));
            requests.put(id, r);
            return ok().put("requestId", id).put("serviceId", r.serviceId).put("serviceCode", r.serviceCode);
        }
        Request r = requests.get(in.optInt("requestId"));
        if (r == null) return error("unknown request");
        switch (command) {
            case "PUT_EVENT":
                JSONObject event = in.getJSONObject("event");
                if (!event.has("code")) return error("event without code");
                r.events.add(event);
                return ok();
            case "TRACK":
                JSONArray events = new JSONArray();
                for (int i = in.optInt("from"); i < r.events.size(); i++) events.put(r.events.get(i));
                return ok().put("events", events);
            case "ACK_EVENT":
                r.acknowledged.add(in.getInt("code"));
                return ok();
            case "CANCEL_SERVICE":
                // The dispatcher confirms the rider's cancellation to the tracker.
                r.events.add(new JSONObject().put("code", 4));
                return ok();
            case "GET_REQUEST":
                return ok().put("idUser", r.userId).put("lat", r.lat).put("lon", r.lon)
                        .put("events", new JSONArray(r.events)).put("acknowledged", new JSONArray(r.acknowledged));
            default:
                return error("unknown command " + command);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", "ok");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
