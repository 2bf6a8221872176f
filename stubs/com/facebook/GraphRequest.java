// Stand-in for the Facebook SDK's GraphRequest (a sign-in service's Graph API). It answers from
// the token's user: "me" gives the fields asked for (parameter "fields"; id and name by default)
// of that user's profile, and DELETE "/me/permissions/" takes back the app's permissions. The
// answer comes on the main thread, as the SDK delivers it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private Callback callback;
    private GraphJSONObjectCallback meCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest(accessToken, "me", null, HttpMethod.GET, null);
        request.meCallback = callback;
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Answers from the profile held in the token, with no network call, unlike the
                // SDK, which sends the request to the Graph API and hands the result back on the
                // main thread.
                JSONObject object = answer();
                GraphResponse response = new GraphResponse(object);
                if (meCallback != null) meCallback.onCompleted(object, response);
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private JSONObject answer() {
        String path = graphPath.replaceAll("^/+|/+$", "");
        JSONObject object = new JSONObject();
        try {
            if (path.equals("me") && httpMethod == HttpMethod.GET) {
                String fields = parameters.getString("fields", "id,name");
                for (String field : fields.split(","))
                    if (accessToken.getProfile().has(field.trim()))
                        object.put(field.trim(), accessToken.getProfile().get(field.trim()));
            } else if (path.equals("me/permissions") && httpMethod == HttpMethod.DELETE) {
                object.put("success", true);
            } else {
                // Any other path or method gives a null object and a response with no error,
                // whereas the SDK reports a failed request through the response's error.
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}
