// Stand-in for the Facebook SDK: the Graph "me" request answers, on the main looper, the id, name
// and email of the account signed in on this device (system properties facebook.*).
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

    private final String accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(String accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(String accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * The parameters are ignored in this stub, unlike the Facebook SDK, where they shape the
     * request, such as which fields come back; here the answer takes id, name and email from
     * system properties whatever is asked.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || !accessToken.equals(System.getProperty("facebook.id"))) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Not signed in")));
                    return;
                }
                try {
                    JSONObject me = new JSONObject()
                            .put("id", accessToken)
                            .put("name", System.getProperty("facebook.name"))
                            .put("email", System.getProperty("facebook.email"));
                    callback.onCompleted(me, new GraphResponse(null));
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
                }
            }
        });
    }
}
