/*
 * Volley error listener that reports any failed request to a SubscriberApi.BoolCallback as false,
 * whatever the error.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class BoolErrorListener implements Response.ErrorListener {
    final SubscriberApi subscriberApi;
    final SubscriberApi.BoolCallback callback;

    public BoolErrorListener(SubscriberApi subscriberApi, SubscriberApi.BoolCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The VolleyError is dropped, so the caller cannot tell a network failure from a server
        // error.
        callback.onResult(false);
    }
}
