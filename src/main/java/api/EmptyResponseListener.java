/*
 * Inspects a JSON response for SubscriberApi.EmptyCallback requests. On a code other than 200 it
 * reads "msg", so a missing "code", or a non-200 response without "msg", only prints a stack
 * trace.
 */
package api;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmptyResponseListener implements Response.Listener<JSONObject> {
    final SubscriberApi subscriberApi;
    final SubscriberApi.EmptyCallback callback;

    public EmptyResponseListener(SubscriberApi subscriberApi, SubscriberApi.EmptyCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code != 200) {
                response.getString("msg");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
