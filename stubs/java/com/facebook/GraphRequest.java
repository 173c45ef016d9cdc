/*
 * Stand-in for GraphRequest of the Facebook SDK, whose Graph service is not rebuilt here: the "me"
 * request answers from the signed-in device account (id, name = the e-mail's part before "@", and
 * the e-mail when the login asked for the "email" permission), with the fields the "fields"
 * parameter names (id and name by default), on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String email = accessToken.getEmail();
                JSONObject me = new JSONObject();
                try {
                    for (String field : parameters.getString("fields", "id,name").split(",")) {
                        if (field.equals("id")) {
                            me.put("id", accessToken.getUserId());
                        } else if (field.equals("name")) {
                            me.put("name", email.contains("@") ? email.substring(0, email.indexOf('@')) : email);
                        } else if (field.equals("email") && accessToken.getPermissions().contains("email")) {
                            me.put("email", email);
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
