/*
 * Error listener for ContextHolder requests that ignores every error: nothing is logged, and
 * EmptyCallback has no methods to call.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ContextHolderErrorListener implements Response.ErrorListener {
    final ContextHolder contextHolder;
    final ContextHolder.EmptyCallback callback;

    public ContextHolderErrorListener(ContextHolder contextHolder, ContextHolder.EmptyCallback callback) {
        this.contextHolder = contextHolder;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
