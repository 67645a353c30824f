/*
 * Reports a failed call request to a CallApi.MessageCallback as false with a null message; the
 * Volley error itself is not passed on.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class CallToErrorListener implements Response.ErrorListener {
    final CallApi callApi;
    final CallApi.MessageCallback callback;

    public CallToErrorListener(CallApi callApi, CallApi.MessageCallback callback) {
        this.callApi = callApi;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onResult(false, null);
    }
}
