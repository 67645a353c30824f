/*
 * Turns a JSON response into a yes/no result: the callback receives true only when the top-level
 * "code" field is exactly 200, and false for any other code.
 */
package api;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class BoolResponseListener implements Response.Listener<JSONObject> {
    final SubscriberApi subscriberApi;
    final SubscriberApi.BoolCallback callback;

    public BoolResponseListener(SubscriberApi subscriberApi, SubscriberApi.BoolCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code == 200) {
                callback.onResult(true);
            } else {
                callback.onResult(false);
            }

        } catch (JSONException e) {
            // A missing or non-integer "code" field lands here and is still reported as false, so
            // the caller always gets an answer for a delivered response.
            e.printStackTrace();
            callback.onResult(false);
        }
    }
}
