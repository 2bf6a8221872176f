// Stand-in for the Facebook SDK's GraphResponse (a sign-in service's Graph API): the JSON a
// request answered.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }
}
