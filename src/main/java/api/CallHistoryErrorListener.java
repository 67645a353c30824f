/*
 * Reports any failed call-history request as false with a null list, so callers must check the
 * flag before touching the list.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class CallHistoryErrorListener implements Response.ErrorListener {
    final SubscriberApi subscriberApi;
    final SubscriberApi.CallHistoryCallback callback;

    public CallHistoryErrorListener(SubscriberApi subscriberApi, SubscriberApi.CallHistoryCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onResult(false, null);
    }
}
