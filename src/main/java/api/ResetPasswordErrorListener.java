/*
 * Reports a failed password-reset request as false with a null message, so the caller has no
 * server text to show.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ResetPasswordErrorListener implements Response.ErrorListener {
    final SubscriberApi subscriberApi;
    final SubscriberApi.MessageCallback callback;

    public ResetPasswordErrorListener(SubscriberApi subscriberApi, SubscriberApi.MessageCallback callback) {
        this.subscriberApi = subscriberApi;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onResult(false, null);
    }
}
