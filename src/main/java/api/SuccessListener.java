/*
 * Maps a JSON reply onto a SubscriberApi.MessageCallback: code 200 gives true with a null message,
 * any other code gives false with the server's "msg", and a parse error gives false with null.
 */
package api;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class SuccessListener implements Response.Listener<JSONObject> {
    final SubscriberApi subscriberApi;
    final SubscriberApi.MessageCallback callback;

    public SuccessListener(SubscriberApi subscriberApi, SubscriberApi.MessageCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code == 200) {
                callback.onResult(true, null);
            } else {
                // A non-200 reply without "msg" throws here and ends as false with a null message.
                String msg = response.getString("msg");
                callback.onResult(false, msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(false, null);
        }

    }
}
