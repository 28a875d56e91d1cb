// Stand-in for the Facebook SDK's GraphRequest (facebook-core), which asks Facebook's servers (not
// reachable here): a /me request answers the requested fields from the account its token was
// granted for (id, name, first_name, email; fields it does not hold are left out, as Graph does for
// data it may not give), calling back on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = new JSONObject();
        String name = accessToken.name == null ? "" : accessToken.name.trim();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                switch (field.trim()) {
                    case "id": me.put("id", accessToken.userId); break;
                    case "name": me.put("name", name); break;
                    case "first_name": me.put("first_name", name.split("\\s+")[0]); break;
                    case "email": me.putOpt("email", accessToken.email); break;
                    default: break;
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse(me)));
    }
}
