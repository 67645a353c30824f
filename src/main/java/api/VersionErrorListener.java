/*
 * Volley error handler for the version request: any network or server error is reported to the
 * VersionCallback as failure with a null version code.
 */
package api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class VersionErrorListener implements Response.ErrorListener {
    final SettingsLoader loader;
    final SettingsLoader.VersionCallback callback;

    public VersionErrorListener(SettingsLoader loader, SettingsLoader.VersionCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onVersionResult(false, null);
    }
}
