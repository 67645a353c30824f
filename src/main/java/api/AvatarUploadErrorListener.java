/*
 * Volley error listener that reports any failed request to its ServerCheckCallback as false; the
 * VolleyError itself is neither inspected nor passed on.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class AvatarUploadErrorListener implements Response.ErrorListener {
    final ServerCheck serverCheck;
    final ServerCheck.ServerCheckCallback callback;

    public AvatarUploadErrorListener(ServerCheck serverCheck, ServerCheck.ServerCheckCallback callback) {
        this.serverCheck = serverCheck;
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        this.callback.onResult(false);
    }
}
