/*
 * Forwards any delivered string response to a CallApi.MessageCallback as true, passing the body
 * unchanged as the message without inspecting it.
 */
package api;

import com.android.volley.Response;

public final class CallToSuccessListener implements Response.Listener<String> {
    final CallApi callApi;
    final CallApi.MessageCallback callback;

    public CallToSuccessListener(CallApi callApi, CallApi.MessageCallback callback) {
        this.callApi = callApi;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        callback.onResult(true, response);
    }
}
