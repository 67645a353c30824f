/*
 * Maps a password-reset JSON reply onto a SubscriberApi.MessageCallback. Code 200 passes the
 * server's confirmation text with true; any other code passes the top-level "msg" with false; a
 * JSON error passes false and null.
 */
package api;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResetPasswordSuccessListener implements Response.Listener<JSONObject> {
    final SubscriberApi subscriberApi;
    final SubscriberApi.MessageCallback callback;

    public ResetPasswordSuccessListener(SubscriberApi subscriberApi, SubscriberApi.MessageCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code == 200) {
                JSONObject result = response.getJSONObject("result");
                // Success text sits under "result" then "mesg", while failure text is the
                // top-level "msg"; the two key spellings differ.
                String msg = result.getString("mesg");
                callback.onResult(true, msg);

            } else {
                String msg = response.getString("msg");
                callback.onResult(false, msg);
            }

        } catch (JSONException e) {
            // Reached when a key is missing on either branch, so a 200 reply without "result"
            // still reports false.
            e.printStackTrace();
            callback.onResult(false, null);
        }

    }
}
