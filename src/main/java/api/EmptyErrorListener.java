/*
 * Swallows every error for requests made with SubscriberApi.EmptyCallback, which declares no
 * methods, so a failure leaves no trace.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class EmptyErrorListener implements Response.ErrorListener {
    final SubscriberApi subscriberApi;
    final SubscriberApi.EmptyCallback callback;

    public EmptyErrorListener(SubscriberApi subscriberApi, SubscriberApi.EmptyCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
